/*
 * Checks two things. SiteUrl reduces a configured site address to scheme, host and port.
 * VoteLink.prefill appends the player name to a vote link as a u query parameter.
 */
package com.seltelix.votingsite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** site.url clean-up and the ?u= prefill of vote links. */
class SiteUrlTest {

    @Test
    void normalizesToOrigin() {
        assertEquals(SiteUrl.DEFAULT, SiteUrl.normalize("  "));
        // A bare host gets https in front, and everything after the host is dropped.
        assertEquals("https://vote.example", SiteUrl.normalize("vote.example/server/6"));
        assertEquals("http://127.0.0.1:8080", SiteUrl.normalize("HTTP://127.0.0.1:8080/"));
        // hadPath is true when a path or query follows the host; a lone trailing slash does not
        // count.
        assertTrue(SiteUrl.hadPath("https://vote.example/server/6?x=1"));
        assertFalse(SiteUrl.hadPath("https://vote.example/"));
        assertFalse(SiteUrl.hadPath("vote.example"));
    }

    @Test
    void prefillsTheName() {
        assertEquals("https://s.example/vote?u=Steve", VoteLink.prefill(" https://s.example/vote ", "Steve"));
        assertEquals("https://s.example/vote?id=6&u=Steve", VoteLink.prefill("https://s.example/vote?id=6", "Steve"));
        // A link that already carries U= is returned without a second name added.
        assertEquals("https://s.example/vote?U=x", VoteLink.prefill("https://s.example/vote?U=x", "Steve"));
        // An empty name, or one containing &, leaves the link unchanged, and a null link gives an
        // empty string.
        assertEquals("https://s.example/vote", VoteLink.prefill("https://s.example/vote", ""));
        assertEquals("https://s.example/vote", VoteLink.prefill("https://s.example/vote", "a&u=b"));
        assertEquals("", VoteLink.prefill(null, "Steve"));
    }
}
