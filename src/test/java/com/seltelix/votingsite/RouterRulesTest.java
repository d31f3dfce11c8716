package com.seltelix.votingsite;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SelteLixCommand: which aliases are taken, and what a player without a permission gets. */
class RouterRulesTest {

    @Test
    void aliasesAndPermissions(@TempDir Path dir) throws Exception {
        String aliases = "command:\n  aliases: [' Vote ', 'votingsite', 'sl']";
        try (Harness h = new Harness(dir, Harness.config(aliases))) {
            h.await("Refusing to register '/vote'");
            h.await("Not registering '/votingsite': something on this server already provides it");
            h.await("Registered '/sl' as an alias");
            h.run("join Steve");
            h.run("Steve: /vote").await("\\[server\\] Unknown command");
            h.run("Steve: /sl").await("\\[Steve\\] /sl vote - ");
            h.await("\\[Steve\\] /sl browse - ");

            h.run("perm Steve votingsite.vote false").run("perm Steve votingsite.explorer false");
            h.run("Steve: /seltelix vote").await("\\[Steve\\] You do not have permission to do that\\.");
            h.run("Steve: /seltelix browse").await("\\[Steve\\] You do not have permission to do that\\.");
            h.run("Steve: /seltelix").await("\\[Steve\\] /seltelix claim <code>");
            h.await("\\[Steve\\] /seltelix top - ");
            assertFalse(h.printed("/seltelix (vote|browse) |/votingsite"), "help lists only permitted lines");
        }
    }
}
