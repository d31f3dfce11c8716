/*
 * Tests the explorer's rules without a server. VotingSitePlugin and ExplorerConfig are allocated
 * without running constructors, and only the fields these rules need are injected, so the config
 * reads straight from the in-memory yaml. FilterState covers facet cycling, pinned games and
 * saved-search replay; ServerEntry covers parsing; TransferService covers the order of its
 * refusals; Joinability covers the kind of join. The Player is a proxy that reads permitted,
 * protocol and emptyHanded when it is called, so changing those fields between calls changes what
 * TransferService sees.
 */
package com.seltelix.votingsite.explorer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seltelix.votingsite.Json;
import com.seltelix.votingsite.VotingSitePlugin;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

/** The browser's pure rules: filters and the query they send, listings, and why a transfer is refused. */
class ExplorerRulesTest {

    /**
     * Stands for explorer.yml. Tests load or set keys on it even after TransferService is built,
     * and the next call sees the change, so settings are read on each call.
     */
    private final YamlConfiguration yaml = new YamlConfiguration();
    private final ExplorerConfig config;
    private final VotingSitePlugin plugin;
    private boolean permitted;
    private boolean emptyHanded;
    /**
     * Starts below TransferService.MIN_PROTOCOL, as the older-client refusal shows until the test
     * raises it.
     */
    private int protocol = 765;

    /** The config classes need a loaded plug-in; built bare here, with explorer.yml as {@link #yaml}. */
    ExplorerRulesTest() throws Exception {
        // JavaPlugin's own config field gets an empty YamlConfiguration, so reads through the
        // plug-in find a config and do not load one.
        plugin = bare(VotingSitePlugin.class);
        set(plugin, JavaPlugin.class, "newConfig", new YamlConfiguration());
        // Only plugin and yaml are set; every other field stays at its default value, since no
        // constructor or field initialiser ran.
        config = bare(ExplorerConfig.class);
        set(config, ExplorerConfig.class, "plugin", plugin);
        set(config, ExplorerConfig.class, "yaml", yaml);
    }

    @Test
    void facetsCycleForwardBackAndClear() throws Exception {
        // Each option is written as value|Label; the value goes into the query, the label is
        // shown.
        yaml.loadFromString("filters:\n  games: ['minecraft|Minecraft', 'rust|Rust']\n");
        FilterState state = new FilterState(config);
        // With no browser section in the yaml, minecraft is preselected.
        assertEquals("minecraft", state.value("games"), "default-game preselected");
        // Moves off page one, so the rewind after a facet change can be seen.
        state.movePage(2);
        state.cycle("games", 1);
        assertEquals("rust", state.value("games"));
        assertEquals(1, state.page(), "a facet change rewinds to page one");
        // The options run Any, minecraft, rust in a ring: from rust, +1 wraps to Any, and -1 from
        // Any goes back to rust.
        state.cycle("games", 1);
        assertEquals("Any", state.label("games"), "past the last option wraps to Any");
        state.cycle("games", -1);
        assertEquals("rust", state.value("games"), "back from Any wraps to the last option");
        state.cycle("games", 0);
        assertEquals(FilterState.ANY, state.value("games"), "delta 0 clears");
    }

    @Test
    void lockedGameStaysPinned() throws Exception {
        // default-game is matched without regard to case ("Rust" pins rust), and allow-game-change
        // false makes cycle and clear leave it in place.
        yaml.loadFromString("browser:\n  default-game: Rust\n  allow-game-change: false\n");
        FilterState state = new FilterState(config);
        state.cycle("games", 1);
        state.cycle("games", 0);
        assertEquals("rust", state.value("games"));
        assertTrue(!state.active(), "a pinned game is no constraint");
    }

    @Test
    void savedSearchKeepsPinnedGame() throws Exception {
        yaml.loadFromString("browser:\n  default-game: rust\n  allow-game-change: false\n");
        FilterState state = new FilterState(config);
        // Neither a saved game nor a saved search with no game may move or clear the pinned one.
        state.applySaved("elsewhere", "game=minecraft&tag=PvP");
        assertEquals("rust", state.value("games"), "a saved search must not move a pinned game");
        state.applySaved("no game", "tag=PvP");
        assertEquals("rust", state.value("games"), "nor clear it");
    }

    @Test
    void savedSearchReplaysWithCarriedPairs() {
        FilterState state = new FilterState(config);
        // Turned on before the replay, yet the query built afterwards has no pair for it.
        state.toggleTransferableOnly();
        // The name is trimmed, the leading ? is accepted and %20 decodes to a space. The three
        // hidden pairs are country=zz, minRating=4 and q=!raw.
        state.applySaved(" Mine ", "?q=red%20stone&game=rust&tag=PvP&country=zz&minRating=4&q=!raw&onlineOnly=1&sort=rating&page=3");
        assertEquals("Mine", state.savedName());
        assertEquals(3, state.hiddenCount(), "unknown value, unknown key and a '!' query are carried");
        // Known filters come first, then the carried pairs in their saved order, then sort and
        // page. Page 3 comes back as page=1, the space is re-encoded as + and the ! as %21.
        String query = "?q=red+stone&game=rust&tag=PvP&onlineOnly=1&country=zz&minRating=4&q=%21raw&sort=rating&page=1";
        assertEquals(query, state.toQuery());
        FilterState again = new FilterState(config);
        again.applySaved("copy", query);
        // Feeding the output back must give the same string, so a saved search stays the same
        // however often it is saved and replayed.
        assertEquals(query, again.toQuery(), "toQuery output replays to itself");
    }

    @Test
    void serverEntryFallsBackToItsAddress() {
        // ip carries the port after a colon, the rating comes as the string "4.5", and with no
        // platform given the game reads minecraft.
        ServerEntry plain = entry("{\"ip\":\"play.example.net:25570\",\"rating\":\"4.5\"}");
        assertEquals("play.example.net", plain.transferHost());
        assertEquals(25570, plain.transferPort());
        assertEquals(-1, plain.matchPercent(), "no match data is not a 0% match");
        assertEquals(4.5, plain.rating(), "a rating may come as a string");
        assertEquals("minecraft", plain.game());
        // No port gives Minecraft's default 25565, a rating that does not parse gives 0, and an
        // explicit match percent of 0 stays 0, unlike a missing one, which gives -1.
        ServerEntry bare = entry("{\"ip\":\"mc.example.net\",\"rating\":\"n/a\",\"match\":{\"percent\":0}}");
        assertEquals("mc.example.net", bare.transferHost());
        assertEquals(25565, bare.transferPort());
        assertEquals(0, bare.rating());
        assertEquals(0, bare.matchPercent());
        // A transfer object's host and port take the place of those in ip.
        ServerEntry moved = entry("{\"ip\":\"mc.example.net:1\",\"transfer\":{\"enabled\":true,"
                + "\"accepts_transfers\":true,\"host\":\"t.example.net\",\"port\":25600}}");
        assertEquals("t.example.net:25600", moved.transferHost() + ":" + moved.transferPort());
        // With true, the entry's transfer opt-in is required, which only moved has; with false,
        // the plain entry passes too.
        assertTrue(moved.transferable(true) && !plain.transferable(true) && plain.transferable(false));
    }

    @Test
    void transferRefusalsComeInOrder() {
        // Set before the service is built; the transfer.enabled and blocked-hosts changes later
        // take effect on the next call.
        yaml.set("transfer.allow-with-inventory", false);
        yaml.set("transfer.blocked-hosts", List.of("Example.NET"));
        TransferService transfers = new TransferService(plugin, config);
        Player player = player();
        ServerEntry java = entry("{\"ip\":\"play.example.net\"}");
        ServerEntry optedIn = entry("{\"ip\":\"play.example.net\",\"transfer\":{\"enabled\":true,\"accepts_transfers\":true}}");
        ServerEntry realm = entry("{\"ip\":\"x\",\"platform\":\"eaglercraft\",\"realm_code\":\"abc\"}");

        // Each step removes one cause and checks the next reason: a realm code comes first, then
        // the Bedrock and browser platforms, transfers switched off, the server not opted in, a
        // blocked host, permission, client version and last the inventory.
        reason(transfers, realm, "Realms");
        reason(transfers, entry("{\"ip\":\"x\",\"platform\":\"bedrock\"}"), "Bedrock");
        reason(transfers, entry("{\"ip\":\"x\",\"platform\":\"eaglercraft\"}"), "web browser");
        reason(transfers, java, "switched off");
        yaml.set("transfer.enabled", true);
        reason(transfers, java, "not opted in");
        // "Example.NET" blocks play.example.net, so hosts are compared without regard to case and
        // match a parent domain. The later "xample.net" does not block it, so a bare suffix match
        // is not enough.
        reason(transfers, optedIn, "blocked");
        yaml.set("transfer.blocked-hosts", List.of("xample.net"));
        reason(transfers, optedIn, "permission");
        permitted = true;
        reason(transfers, optedIn, "client is older");
        protocol = TransferService.MIN_PROTOCOL;
        reason(transfers, optedIn, "carrying items");
        emptyHanded = true;
        // Once every check passes, the service returns null, meaning no reason.
        assertNull(transfers.unavailableReason(player, optedIn));

        // This entry is also on the browser platform, yet its realm code alone decides the kind.
        assertEquals(Joinability.Kind.REALM, Joinability.of(player, realm, transfers).kind(), "a realm code wins");
        // A server that is not opted in falls back to joining by address, and it carries the same
        // reason the service gives.
        assertEquals(new Joinability(Joinability.Kind.ADDRESS, transfers.unavailableReason(player, java)),
                Joinability.of(player, java, transfers));
        assertTrue(Joinability.of(player, optedIn, transfers).instant());
    }

    private void reason(TransferService transfers, ServerEntry entry, String expected) {
        // A new proxy on each call; it reads the fields when it is called, so both ways see the
        // current state.
        String reason = transfers.unavailableReason(player(), entry);
        assertTrue(reason != null && reason.contains(expected), "expected '" + expected + "', got " + reason);
    }

    private static ServerEntry entry(String json) {
        return ServerEntry.from(Json.asObject(Json.parse(json)));
    }

    /** A player whose permission, client and inventory follow this test's fields. */
    private Player player() {
        // isEmpty answers from emptyHanded; any other inventory call returns null.
        PlayerInventory inventory = (PlayerInventory) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {PlayerInventory.class}, (p, m, a) -> m.getName().equals("isEmpty") ? emptyHanded : null);
        return (Player) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Player.class},
                (p, m, a) -> switch (m.getName()) {
                    case "hasPermission" -> permitted;
                    case "getProtocolVersion" -> protocol;
                    case "getInventory" -> inventory;
                    default -> throw new UnsupportedOperationException(m.getName());
                });
    }

    private static <T> T bare(Class<T> type) throws Exception {
        // Unsafe is looked up by reflection, and allocateInstance makes an object without running
        // a constructor or field initialisers.
        Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        field.setAccessible(true);
        Object unsafe = field.get(null);
        return type.cast(unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, type));
    }

    private static void set(Object target, Class<?> owner, String name, Object value) throws Exception {
        // Looked up on the declaring class, because getDeclaredField does not search superclasses,
        // so JavaPlugin's private field has to be reached through JavaPlugin itself.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
