/*
 * Starts one server, joins a player and takes away his vote and explorer permissions. It then
 * checks that the vote and browse subcommands refuse him with the permission message, while top
 * still prints its list.
 */
package com.seltelix.votingsite;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SelteLixCommand: each subcommand checks its own permission, since the router calls it directly. */
class RouterRulesTest {

    @Test
    void subcommandsDenyWithoutTheirPermission(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir, Harness.config())) {
            h.run("join Steve");
            // Each run returns the harness, so the two permission changes chain on one line.
            h.run("perm Steve votingsite.vote false").run("perm Steve votingsite.explorer false");
            h.run("Steve: /seltelix vote").await("\\[Steve\\] You do not have permission to do that\\.");
            h.run("Steve: /seltelix browse").await("\\[Steve\\] You do not have permission to do that\\.");
            h.run("Steve: /seltelix top").await("\\[Steve\\] -+ Top voters");
        }
    }
}
