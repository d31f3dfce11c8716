package com.seltelix.votingsite.explorer;

import com.seltelix.votingsite.Tasks;
import com.seltelix.votingsite.VoteApiClient;
import com.seltelix.votingsite.VoteLink;
import com.seltelix.votingsite.VotingSitePlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * One open Server Explorer panel - a chest inventory backed by the website's
 * listings.
 *
 * <p>The panel is redrawn whole for each state (a page fetched, a detail
 * opened, a filter moved) rather than updated slot by slot.
 */
public final class ExplorerMenu implements InventoryHolder {

    /** 54 slots: a 9-wide header, a second bar, three rows of results, and a footer. */
    private static final int SIZE = 54;
    private static final int HEADER = 9;
    private static final int RESULTS_FROM = 18;
    private static final int RESULTS_TO = 45;
    /**
     * 27 result slots, from 18 up to but not including 45, so three full rows of 9. Anything past
     * the 27th entry on a page is never drawn.
     */
    private static final int RESULT_SLOTS = RESULTS_TO - RESULTS_FROM;
    /** Players misclick; a short pause between actions costs nothing. */
    private static final long CLICK_INTERVAL_MS = 150L;

    /** What the panel is currently showing. */
    public enum View { LIST, DETAIL, SEARCH, SAVED, CONFIRM }

    private final VotingSitePlugin plugin;
    private final ExplorerConfig config;
    private final ExplorerApi api;
    private final TransferService transfers;
    private final UUID playerId;
    private final FilterState filter;

    private final MenuItem[] slots = new MenuItem[SIZE];
    private Inventory inventory;

    private View view = View.LIST;
    private ExplorerApi.Page page = ExplorerApi.Page.empty();
    private ExplorerApi.VoteStatus voteStatus;
    private ServerEntry detail;

    /** A server awaiting confirmation of an actual join. */
    private ServerEntry confirming;
    private boolean loading;
    private String error;
    private long lastClickAt;

    /** Fetched on first use, not up front. */
    private List<ExplorerApi.SavedSearch> saved;
    private String savedError;
    private boolean savedLoading;

    /** null until the site answers. */
    private ExplorerApi.VoteBook votes;

    public ExplorerMenu(VotingSitePlugin plugin, ExplorerConfig config, ExplorerApi api,
            TransferService transfers, Player player) {
        this.plugin = plugin;
        this.config = config;
        this.api = api;
        this.transfers = transfers;
        this.playerId = player.getUniqueId();
        this.filter = new FilterState(config);
    }

    public FilterState filter() {
        return filter;
    }

    @Override
    public Inventory getInventory() {
        // The inventory is created lazily, once, with this menu as its holder. That holder is how
        // the listener recognises the panel.
        if (inventory == null) {
            inventory = Bukkit.createInventory(this, SIZE, config.menuTitle());
        }
        return inventory;
    }

    // --- opening and data wiring ------------------------------------------

    public void open(Player player) {
        view = View.LIST;
        player.openInventory(getInventory());
        // The panel appears instantly with a loading state; the data arrives a
        // moment later rather than holding the open behind a network round-trip.
        fetchVoteStatus(player);
        fetchVoteCooldowns(player);
        fetch(player, false);
    }

    /** (Re)fetch the current page of results, then redraw. */
    public void fetch(Player player, boolean fresh) {
        // The loading state is drawn before the request goes out, so the player sees it even when
        // the answer is cached and returns quickly.
        loading = true;
        error = null;
        render(player);

        api.browse(filter, fresh, onViewer((result, failure) -> {
            loading = false;
            if (failure != null) {
                error = failure;
            } else {
                // A successful call with no body is treated as an empty page, so `page` is never
                // null.
                page = result == null ? ExplorerApi.Page.empty() : result;
            }
            // Only redraw if the player is still looking at this menu.
            Player viewer = Bukkit.getPlayer(playerId);
            // A result can arrive after the player has closed the panel or opened something else.
            // The state above is still stored, so the next open shows it, but nothing is drawn
            // into an inventory the player is not looking at.
            if (viewer == null || viewer.getOpenInventory().getTopInventory().getHolder() != this) {
                return;
            }
            render(viewer);
        }));
    }

    /** The voting strip is independent of the results, so either may finish first. */
    private void fetchVoteStatus(Player player) {
        api.voteStatus(player.getName(), onViewer((status, failure) -> {
            if (failure != null) {
                return;
            }
            voteStatus = status;
            repaint();
        }));
    }

    /**
     * Per-server cooldowns, only when switched on in the config and when the
     * API can authenticate.
     *
     * <p>No answer is not a reason to stop: the filter is then simply not
     * offered.
     */
    private void fetchVoteCooldowns(Player player) {
        if (!config.showVoteCooldowns() || !api.canAuthenticate()) {
            return;
        }
        api.voteCooldowns(player.getName(), onViewer((book, failure) -> {
            // A missing book is treated like a failure. `votes` stays null, so the cooldown filter
            // and its lines are simply not offered.
            if (failure != null || book == null) {
                return;
            }
            votes = book;
            repaint();
        }));
    }

    /** The same, for the saved-search list: only when opened, or when forced. */
    private void fetchSaved(Player player, boolean fresh) {
        // Saved searches are fetched at most once at a time, and only once per menu unless forced.
        // A cached empty list counts as loaded.
        if (savedLoading || (saved != null && !fresh)) {
            return;
        }
        savedLoading = true;
        savedError = null;
        api.savedSearches(player.getName(), onViewer((list, failure) -> {
            savedLoading = false;
            if (failure != null) {
                savedError = failure;
            } else {
                // Same rule as `page`: `saved` becomes an empty list, not null, on a bodiless
                // success. Null means "not fetched yet".
                saved = list == null ? List.of() : list;
            }
            repaint();
        }));
    }

    /**
     * Hand the player a link to the site's own vote page, with their name
     * filled in.
     *
     * <p>When no link can be made from the address, that is said instead.
     */
    private void sendVoteLink(Player player, String direct) {
        String url = VoteLink.prefill(direct, player.getName());
        // An empty link leaves the panel open, so the player can pick another action.
        if (url.isEmpty()) {
            player.sendMessage(config.msgOr("vote-link-unknown",
                    "%prefix%&7The site did not give a vote link for that one."));
            return;
        }

        player.closeInventory();
        VoteLink.send(plugin, player,
                config.msgOr("vote-click", "%prefix%&a&l[Click here to vote]"), url, true);
    }

    /** Hop back onto the player thread before touching Bukkit from a callback. */
    private <T> VoteApiClient.Callback<T> onViewer(VoteApiClient.Callback<T> then) {
        // A callback for a player who has gone offline is dropped here and never runs. The fields
        // it would have set, such as `loading`, keep their old values.
        return (value, failure) -> {
            Player player = Bukkit.getPlayer(playerId);
            if (player == null) {
                return;
            }
            // API callbacks may come back on another thread. Bukkit inventories and players are
            // touched only after this hop.
            Tasks.ensurePlayer(plugin, player, () -> then.done(value, failure));
        };
    }

    /**
     * Redraw only if the player is still online and looking at this menu,
     * rather than poking a stale panel or a vanished player.
     */
    private void repaint() {
        Player player = Bukkit.getPlayer(playerId);
        if (player == null || player.getOpenInventory().getTopInventory().getHolder() != this) {
            return;
        }
        render(player);
    }

    // --- rendering ---------------------------------------------------------

    /** Rebuild and lay out the current screen. */
    public void render(Player viewer) {
        // The anvil owns a different inventory; redrawing this one behind it
        // would swap the player's view out from under a typed-but-unconfirmed
        // search. Holding still costs nothing - the next action repaints.
        if (view == View.SEARCH) {
            // While in SEARCH nothing is redrawn, including callbacks that arrive from fetches
            // still in flight. The list catches up on the next fetch or render after the search
            // ends.
            return;
        }
        // Clearing the handler array is what stops a click from firing a button left over from the
        // previous screen. Every render starts with no handlers at all and adds only the ones the
        // current view defines.
        Arrays.fill(slots, null);
        Inventory inv = getInventory();
        inv.clear();

        if (view == View.CONFIRM && confirming != null) {
            renderConfirm(viewer);
        } else if (view == View.SAVED) {
            renderSaved(viewer);
        } else if (view == View.DETAIL && detail != null) {
            renderDetail(viewer);
        } else {
            renderList(viewer);
        }

        // Every slot is written, including empty ones as null, so items from the previous view
        // never survive into this one.
        for (int slot = 0; slot < SIZE; slot++) {
            inv.setItem(slot, slots[slot] == null ? null : slots[slot].icon());
        }
        viewer.updateInventory();
    }

    private void renderList(Player viewer) {
        // Filter controls - one button per advertised facet, cycling through
        // the options the site itself offered.
        List<FilterState.Facet> facets = filter.facets();
        // At most six facet buttons, in slots 0-5, because slots 6, 7 and 8 are taken by the
        // online, keyword and reset buttons. Any facets past the sixth get no button.
        for (int i = 0; i < facets.size() && i < 6; i++) {
            FilterState.Facet facet = facets.get(i);
            // A facet locked by config still shows its current value but ignores clicks.
            boolean locked = filter.gameLocked() && facet.key().equals("games");
            List<String> lore = new ArrayList<>();
            lore.add("&7Now: &f" + filter.label(facet.key()));
            lore.add("");
            if (locked) {
                lore.add("&8Locked by the server config.");
            } else {
                lore.add("&eLeft-click &7next option");
                lore.add("&eRight-click &7previous option");
                lore.add("&eShift-click &7clear");
            }
            ItemStack icon = ItemBuilder.of(facet.icon()).name("&b" + facet.label())
                    .lore(lore).glow(filter.index(facet.key()) > 0).build();
            String key = facet.key();
            put(i, MenuItem.of(icon, (who, click) -> {
                if (locked) {
                    return;
                }
                // Shift is checked first, so a shift-right-click clears the facet rather than
                // stepping back. 0 clears, -1 goes to the previous option and 1 goes to the next.
                filter.cycle(key, click.isShiftClick() ? 0 : (click.isRightClick() ? -1 : 1));
                fetch(who, false);
            }));
        }

        // Online toggle.
        put(6, MenuItem.of(
                ItemBuilder.of(List.of("LIME_DYE", "REDSTONE_TORCH"))
                        .name("&bOnline now")
                        .lore(filter.onlineOnly() ? "&aOnly servers that answered the last ping"
                                : "&7Showing offline servers too")
                        .lore("").lore("&eClick &7to toggle")
                        .glow(filter.onlineOnly()).build(),
                (who, click) -> {
                    filter.toggleOnlineOnly();
                    fetch(who, false);
                }));

        // Keywords - anvil prompt where available, chat prompt otherwise.
        put(7, MenuItem.of(
                ItemBuilder.of(List.of("NAME_TAG")).name("&bSearch keywords")
                        .lore(filter.keywords().isEmpty()
                                ? "&7No keywords set"
                                : "&7Now: &f\"" + filter.keywords() + "\"")
                        .lore("&8Matches name, address, tags and description.")
                        .lore("").lore("&eClick &7to type a search")
                        .lore("&eShift-click &7to clear")
                        .glow(!filter.keywords().isEmpty()).build(),
                (who, click) -> {
                    if (click.isShiftClick()) {
                        filter.keywords("");
                        fetch(who, false);
                    } else {
                        openSearch(who);
                    }
                }));

        // Reset.
        put(8, MenuItem.of(
                ItemBuilder.of(List.of("BARRIER")).name("&cReset filters")
                        .lore("&7Active: &f" + filter.describe())
                        .lore("").lore("&eClick &7to clear everything").build(),
                (who, click) -> {
                    filter.reset(config);
                    fetch(who, false);
                }));

        // The Minecraft-only facets, second bar - dimmed when they cannot apply.
        boolean mc = filter.minecraftSelected();
        List<String> mcFacets = FilterState.MINECRAFT_ONLY_FACETS;
        for (int i = 0; i < mcFacets.size(); i++) {
            FilterState.Facet facet = filter.facet(mcFacets.get(i));
            // A facet the site did not advertise leaves its slot empty rather than filled, because
            // the filler loop starts after all listed positions.
            if (facet != null) {
                put(HEADER + i, minecraftFacetButton(facet, mc));
            }
        }
        // The rest of the second bar is plain filler.
        ItemStack filler = ItemBuilder.of(List.of("GRAY_STAINED_GLASS_PANE", "STAINED_GLASS_PANE")).name(" ").build();
        // The Minecraft-only buttons fill the second bar from slot 9 onwards, and filler runs from
        // after them up to slot 17. With three such facets, for example, the filler covers slots
        // 12-17.
        for (int slot = HEADER + mcFacets.size(); slot < RESULTS_FROM; slot++) {
            put(slot, MenuItem.display(filler));
        }

        // Results - or the reason there are none.
        if (loading) {
            ItemStack wait = ItemBuilder.of(List.of("LIGHT_GRAY_STAINED_GLASS_PANE", "GRAY_STAINED_GLASS_PANE")).name("&7Loading…").build();
            for (int slot = RESULTS_FROM; slot < RESULTS_TO; slot++) {
                put(slot, MenuItem.display(wait));
            }
        } else if (error != null) {
            put(22, MenuItem.display(ItemBuilder.of(List.of("BARRIER"))
                    .name("&cCould not reach the website").lore("&7" + error)
                    .lore("").lore("&7Try the refresh button in a moment.").build()));
        } else if (visible(viewer).isEmpty()) {
            // Say *why*: a player who has voted for everything on a page should
            // not be told that nothing matched their filters.
            boolean cooldowns = filter.voteReadyOnly() && votes != null && !page.servers().isEmpty();
            put(22, MenuItem.display(ItemBuilder.of(List.of("COBWEB"))
                    .name("&eNothing matched")
                    .lore("&7Filters: &f" + filter.describe())
                    .lore("").lore(cooldowns
                            ? "&7You are on a vote cooldown for everything"
                            : "&7Clear a filter and try again.")
                    .lore(cooldowns ? "&7on this page. Turn off &fcan vote now&7." : null)
                    .build()));
        } else {
            List<ServerEntry> servers = visible(viewer);
            for (int i = 0; i < servers.size() && i < RESULT_SLOTS; i++) {
                ServerEntry entry = servers.get(i);
                put(RESULTS_FROM + i, MenuItem.of(listIcon(viewer, entry), (who, click) -> {
                    if (click.isShiftClick()) {
                        act(who, entry);
                    } else {
                        detail = entry;
                        view = View.DETAIL;
                        render(who);
                    }
                }));
            }
        }

        // Paging.
        boolean hasPrev = filter.page() > 1;
        put(45, MenuItem.of(ItemBuilder.of(List.of("ARROW"))
                .name(hasPrev ? "&bPrevious page" : "&8First page")
                .lore(hasPrev ? "&eClick &7to go back" : "&7You are on page 1.").build(),
                (who, click) -> {
                    // Re-checked inside the handler because the page may have changed between
                    // drawing the button and the click.
                    if (filter.page() > 1) {
                        filter.movePage(-1);
                        fetch(who, false);
                    }
                }));

        // The page indicator: the stack size tracks the page number.
        int drawn = visible(viewer).size();
        int fetched = page.servers().size();
        put(46, MenuItem.display(ItemBuilder.of(List.of("PAPER"))
                .name("&bPage " + page.page() + "&7/&b" + page.pages())
                .lore("&7Listings found: &f" + page.total())
                .lore(drawn < fetched
                        ? "&7Shown here: &f" + drawn + " &8(" + (fetched - drawn)
                                + " hidden by your switches)" : null)
                .lore("&7Filters: &f" + filter.describe())
                .lore(filter.savedName().isEmpty() ? null : "&7Saved search: &f" + filter.savedName())
                .amount(Math.max(1, Math.min(64, page.page()))).build()));

        // Sort - cycles through the orders, wrapping. Shift-click rolls a
        // random order and opens one of the results.
        put(47, MenuItem.of(ItemBuilder.of(List.of("HOPPER"))
                .name("&bSort: &f" + filter.sortLabel())
                .lore("&eLeft-click &7next order")
                .lore("&eRight-click &7previous order")
                .lore("&eShift-click &7roll one at random").build(),
                (who, click) -> {
                    if (click.isShiftClick()) {
                        surprise(who, click);
                    } else {
                        filter.cycleSort(click.isRightClick() ? -1 : 1);
                        fetch(who, false);
                    }
                }));

        // Saved searches - the site's own, under this player's in-game name.
        put(48, MenuItem.of(savedItem(), (who, click) -> {
            // Switched off, or no key: the button's lore already says why, so it opens nothing.
            if (!config.savedSearches() || !api.canAuthenticate()) return;
            view = View.SAVED;
            fetchSaved(who, false);
            render(who);
        }));

        // Vote status - never votes on the player's behalf. With a per-server
        // cooldown book, a plain click toggles the "can vote now" filter and a
        // shift-click gets the vote link; without one, any click gets the link.
        put(49, MenuItem.of(voteItem(viewer),
                (who, click) -> {
                    // With the cooldown book loaded, a plain click toggles the filter, which goes
                    // back to page one; `visible` then filters that page locally.
                    if (!click.isShiftClick() && votes != null) {
                        filter.toggleVoteReadyOnly();
                        fetch(who, false);
                        return;
                    }
                    // The status strip's own link is preferred. When it is missing or not yet
                    // loaded, the plugin's configured vote URL is used.
                    String url = voteStatus == null ? "" : voteStatus.voteUrl();
                    if (url.isEmpty()) {
                        url = plugin.voteUrl();
                    }
                    sendVoteLink(who, url);
                }));

        // "Only servers I can actually join from here".
        put(50, joinableItem(viewer));

        // Refresh - drops the cache and asks the site again.
        put(51, MenuItem.of(ItemBuilder.of(List.of("CLOCK")).name("&bRefresh")
                .lore("&7Pages are cached for &f" + config.cacheSeconds() + "s&7.")
                .lore("").lore("&eClick &7to fetch fresh data").build(),
                (who, click) -> {
                    // Refresh drops the API cache, the saved list and the cooldown book, then asks
                    // for the book again. Passing `true` to `fetch` bypasses any cached page as
                    // well.
                    api.clearCache();
                    saved = null;
                    votes = null;
                    // Refetching the cooldown book respects the config switch and authentication
                    // check inside `fetchVoteCooldowns`. If either is off, `votes` stays null
                    // after a refresh.
                    fetchVoteCooldowns(who);
                    fetch(who, true);
                }));

        boolean hasNext = page.page() < page.pages();
        put(52, MenuItem.of(ItemBuilder.of(List.of("ARROW"))
                .name(hasNext ? "&bNext page" : "&8Last page")
                .lore(hasNext ? "&eClick &7to go on" : "&7No more results.").build(),
                (who, click) -> {
                    // The condition uses `page` as it is at click time, which may be a newer page
                    // than the one that drew the button; while the next one loads it is ignored.
                    if (!loading && page.page() < page.pages()) {
                        filter.movePage(1);
                        fetch(who, false);
                    }
                }));

        put(53, MenuItem.of(ItemBuilder.of(List.of("OAK_DOOR", "WOOD_DOOR")).name("&cClose").build(),
                (who, click) -> who.closeInventory()));
    }

    private MenuItem minecraftFacetButton(FilterState.Facet facet, boolean enabled) {
        List<String> lore = new ArrayList<>();
        if (!enabled) {
            lore.add("&8Only applies to Minecraft listings.");
            lore.add("&8Set &fGame &8to &fMinecraft &8to use it.");
        } else {
            lore.add("&7Now: &f" + filter.label(facet.key()));
            lore.add("");
            lore.add("&eLeft-click &7next option");
            lore.add("&eRight-click &7previous option");
            lore.add("&eShift-click &7clear");
        }
        ItemStack icon = ItemBuilder.of(facet.icon())
                .name(enabled ? "&b" + facet.label() : "&8" + facet.label())
                .lore(lore).glow(enabled && filter.index(facet.key()) > 0).build();

        String key = facet.key();
        return MenuItem.of(icon, (who, click) -> {
            if (!enabled) {
                who.sendMessage(config.msgOr("minecraft-only-facet",
                        "%prefix%&7%facet% only applies to Minecraft listings - set Game to Minecraft first.",
                        "facet", facet.label()));
                return;
            }
            filter.cycle(key, click.isShiftClick() ? 0 : (click.isRightClick() ? -1 : 1));
            fetch(who, false);
        });
    }

    // --- the detail screen ---------------------------------------------------

    private void renderDetail(Player viewer) {
        ServerEntry entry = detail;
        Joinability how = Joinability.of(viewer, entry, transfers);
        // Filling every slot keeps the layout readable and means nothing that is
        // not one of the buttons below is clickable by accident.
        ItemStack glass = ItemBuilder.of(List.of("GRAY_STAINED_GLASS_PANE", "STAINED_GLASS_PANE")).name(" ").build();
        for (int slot = 0; slot < SIZE; slot++) {
            put(slot, MenuItem.display(glass));
        }

        // Listings without a one-click join say why.
        List<String> lore = new ArrayList<>();
        lore.add(how.kind().colour() + "● " + how.kind().badge());
        if (how.kind() == Joinability.Kind.ADDRESS && !how.reason().isEmpty()) {
            // Detail lore wraps at 40 columns. The result cards use 38, and the unavailable-join
            // button uses 34 because its text sits inside a narrower tooltip of its own.
            lore.addAll(ItemBuilder.wrap("&8", how.reason() + ".", 40));
        }
        lore.add("");
        if (!entry.tagline().isEmpty()) {
            lore.addAll(ItemBuilder.wrap("&f", entry.tagline(), 40));
            lore.add("");
        }

        lore.add(entry.online()
                ? "&aOnline &7- &f" + entry.playerText() + " players"
                : "&cOffline");
        if (!entry.version().isEmpty()) {
            lore.add("&7Version: &f" + entry.version());
        }
        if (!entry.country().isEmpty()) {
            lore.add("&7Region: &f" + entry.country().toUpperCase(Locale.ROOT));
        }
        if (!entry.tags().isEmpty()) {
            lore.addAll(ItemBuilder.wrap("&7", "Tags: " + String.join(", ", entry.tags()), 40));
        }
        if (!entry.languages().isEmpty()) {
            lore.add("&7Languages: &f" + String.join(", ", entry.languages()));
        }
        if (!entry.p2w().isEmpty()) {
            lore.add("&7Pay-to-win: &f" + entry.p2w());
        }
        if (entry.rating() > 0) {
            lore.add("&7Rating: &f" + String.format(Locale.ROOT, "%.1f", entry.rating()) + "&7/5");
        }
        lore.add("&7Votes: &f" + entry.votesMonth() + " &7this month, &f" + entry.votesTotal() + " &7all time");

        // This player's vote cooldown for the listing. Skipped when the site
        // did not send the book - inventing a cooldown would be worse than
        // saying nothing.
        String cooldown = voteLine(entry);
        if (cooldown != null) {
            lore.add(cooldown);
        }
        if (!entry.motd().isEmpty()) {
            lore.add("");
            lore.addAll(ItemBuilder.wrap("&8", entry.motd(), 40));
        }
        if (!entry.reasons().isEmpty()) {
            lore.add("");
            lore.add("&7Why it matched:");
            for (String reason : entry.reasons()) {
                lore.add("&8 - &7" + reason);
            }
        }
        put(13, MenuItem.display(icon(entry, how).name(how.kind().colour() + entry.name()).lore(lore)
                .glow(how.instant()).build()));

        // The action button is a proper join where possible and, otherwise,
        // exactly what becomes possible instead.
        switch (how.kind()) {
            case REALM -> put(29, MenuItem.of(
                    ItemBuilder.of(how.kind().materials()).name("&dRealms invite").lore("&7This is a Minecraft Realm.")
                            .lore("&7There is no address to connect to -").lore("&7you join it from your own client.")
                            .lore("").lore("&eClick &7to get the invite link").build(),
                    (who, click) -> {
                        transfers.sendRealmInvite(who, entry);
                        who.closeInventory();
                    }));
            case BROWSER -> put(29, MenuItem.of(
                    ItemBuilder.of(how.kind().materials()).name("&ePlayed in a browser")
                            .lore("&7This one runs as a web client").lore("&7(Eaglercraft), not as a server you")
                            .lore("&7can connect to from Minecraft.").lore("")
                            .lore("&8We only hand you the operator's own").lore("&8link. Nothing is hosted or opened here.")
                            .lore("").lore("&eClick &7to get their link").build(),
                    (who, click) -> {
                        transfers.sendBrowserLink(who, entry);
                        who.closeInventory();
                    }));
            case BEDROCK -> put(29, MenuItem.of(
                    ItemBuilder.of(how.kind().materials()).name("&6Bedrock only").lore("&7Your Java client cannot connect to")
                            .lore("&7this one at all - not by address and").lore("&7not by transfer.").lore("")
                            .lore("&eClick &7for the Bedrock address").build(),
                    (who, click) -> {
                        transfers.sendAddress(who, entry);
                        who.closeInventory();
                    }));
            case TRANSFER -> put(29, MenuItem.of(
                    ItemBuilder.of(how.kind().materials()).name("&aJoin instantly")
                            .lore("&7You will be sent straight there.")
                            .lore("&8You arrive as a normal join on that server.").lore("")
                            .lore(config.transferConfirm() ? "&eClick &7to review and confirm" : "&eClick &7to transfer")
                            .glow(true).build(),
                    (who, click) -> askToTransfer(who, entry)));
            default -> {
                // Said plainly, with the reason, rather than offering a join that
                // will not happen.
                put(29, MenuItem.of(
                        ItemBuilder.of(how.kind().materials()).name("&7Instant join unavailable")
                                .lore(ItemBuilder.wrap("&8", how.reason() + ".", 34)).lore("")
                                .lore("&7The address works fine - you just have").lore("&7to connect to it yourself.")
                                .lore("").lore("&eClick &7to copy the address instead").build(),
                        (who, click) -> {
                            transfers.sendAddress(who, entry);
                            who.closeInventory();
                        }));
            }
        }

        put(31, MenuItem.of(
                ItemBuilder.of(List.of("PAPER")).name("&bCopy the address")
                        .lore(entry.preferredAddress().isEmpty() ? "&8There is no address for this one." : "&f" + entry.preferredAddress())
                        .lore(entry.bedrockIp().isEmpty() ? null : "&7Bedrock: &f" + entry.bedrockIp())
                        .lore("").lore("&eClick &7to get it in chat").build(),
                (who, click) -> {
                    transfers.sendAddress(who, entry);
                    who.closeInventory();
                }));

        put(33, MenuItem.of(ItemBuilder.of(List.of("EMERALD")).name("&aVote for this server")
                .lore("&7Opens that listing's vote page in your").lore("&7browser, with your name filled in.").lore("")
                .lore("&eClick &7for the link").build(),
                (who, click) -> sendVoteLink(who, entry.voteUrl().isEmpty() ? entry.url() : entry.voteUrl())));

        put(45, MenuItem.of(ItemBuilder.of(List.of("ARROW")).name("&bBack to the list").build(),
                (who, click) -> {
                    view = View.LIST;
                    detail = null;
                    render(who);
                }));
        put(53, MenuItem.of(ItemBuilder.of(List.of("OAK_DOOR", "WOOD_DOOR")).name("&cClose").build(),
                (who, click) -> who.closeInventory()));
    }

    // --- the transfer confirmation -----------------------------------------

    /**
     * Nearly every other change in this panel is undone by clicking it again,
     * but a join is not: you do not come back. The extra click separates "I
     * wanted to see the server" from "I am now on it".
     */
    private void renderConfirm(Player viewer) {
        ServerEntry entry = confirming;
        ItemStack glass = ItemBuilder.of(List.of("GRAY_STAINED_GLASS_PANE", "STAINED_GLASS_PANE")).name(" ").build();
        for (int slot = 0; slot < SIZE; slot++) {
            put(slot, MenuItem.display(glass));
        }

        put(13, MenuItem.display(ItemBuilder.of(List.of("ENDER_PEARL"))
                .name("&eLeave this server for &b" + entry.name() + "&e?")
                .lore("&7You will be disconnected from here and")
                .lore("&7sent straight to &f" + entry.address() + "&7.")
                .lore("").lore("&8You arrive there as an ordinary join.")
                .lore("&8Nothing of yours travels with you, and")
                .lore("&8you will not come back automatically.")
                .lore("").lore("&7Warm-up: &f" + config.transferWarmupSeconds() + "s &8(you can still walk away)")
                .glow(true).build()));

        put(29, MenuItem.of(ItemBuilder.of(List.of("LIME_WOOL", "WOOL")).name("&aYes, send me there")
                .lore("&7Transfers me to &f" + entry.name()).build(),
                (who, click) -> {
                    // Re-checked: things may have changed since the detail was drawn.
                    String reason = transfers.unavailableReason(who, entry);
                    // Transfer availability is asked again at the moment of the click. If it is
                    // refused, the player still gets the address rather than nothing.
                    if (reason != null) {
                        who.sendMessage(config.msgOr("transfer-unavailable",
                                "%prefix%&cCannot transfer you to &f%server%&c: &7%reason%&c.",
                                "server", entry.name(), "reason", reason));
                        transfers.sendAddress(who, entry);
                        who.closeInventory();
                        return;
                    }
                    // The panel closes before the transfer starts, so no inventory is open when
                    // the player leaves.
                    who.closeInventory();
                    transfers.transfer(who, entry);
                }));
        put(33, MenuItem.of(ItemBuilder.of(List.of("RED_WOOL", "WOOL")).name("&cNo, stay here")
                .lore("&7Back to the list. Nothing happens.").build(),
                (who, click) -> {
                    confirming = null;
                    // "No" and "Back" return to the detail screen when one was open, and to the
                    // list when the transfer came from a shift-click on a card.
                    view = detail == null ? View.LIST : View.DETAIL;
                    render(who);
                }));
        put(31, MenuItem.of(ItemBuilder.of(List.of("PAPER")).name("&bJust give me the address")
                .lore("&7Copy &f" + entry.address() + "&7 and stay here.").build(),
                (who, click) -> {
                    transfers.sendAddress(who, entry);
                    who.closeInventory();
                }));
        put(45, MenuItem.of(ItemBuilder.of(List.of("ARROW")).name("&bBack").build(),
                (who, click) -> {
                    confirming = null;
                    view = detail == null ? View.LIST : View.DETAIL;
                    render(who);
                }));
    }

    // --- the saved-searches screen -------------------------------------------

    private void renderSaved(Player viewer) {
        ItemStack glass = ItemBuilder.of(List.of("GRAY_STAINED_GLASS_PANE", "STAINED_GLASS_PANE")).name(" ").build();
        for (int slot = 0; slot < HEADER; slot++) {
            put(slot, MenuItem.display(glass));
        }

        put(4, MenuItem.display(ItemBuilder.of(List.of("WRITTEN_BOOK", "BOOK")).name("&bYour saved searches")
                .lore("&7Saved on the website as &f" + viewer.getName() + "&7.")
                .lore("&8Set your in-game name in your account").lore("&8settings there for these to appear.").build()));

        if (savedLoading) {
            put(22, MenuItem.display(ItemBuilder.of(List.of("LIGHT_GRAY_STAINED_GLASS_PANE", "GRAY_STAINED_GLASS_PANE")).name("&7Loading…").build()));
        } else if (savedError != null) {
            // A 404 is not "something is broken", it is "your site does not do
            // this yet".
            boolean notSupported = savedError.startsWith("HTTP 404");
            put(22, MenuItem.display(ItemBuilder.of(List.of("BARRIER"))
                    .name(notSupported ? "&eNot available here" : "&cCould not reach the website")
                    .lore(notSupported ? "&7This site is running a version that does" : "&7" + savedError)
                    .lore(notSupported ? "&7not offer saved searches yet." : null).build()));
        } else if (saved == null || saved.isEmpty()) {
            put(22, MenuItem.display(ItemBuilder.of(List.of("COBWEB")).name("&eNothing saved yet")
                    .lore("&7Build a search on the website, save it,").lore("&7and it will show up here.")
                    .lore("").lore("&8It only works once your account there")
                    .lore("&8lists &f" + viewer.getName() + "&8 as your in-game name.").build()));
        } else {
            // Saved searches use the same 27 result slots as the list, so any past the 27th are
            // not shown.
            for (int i = 0; i < saved.size() && i < RESULT_SLOTS; i++) {
                ExplorerApi.SavedSearch search = saved.get(i);
                put(RESULTS_FROM + i, MenuItem.of(ItemBuilder.of(List.of("NAME_TAG"))
                        .name("&b" + search.name())
                        .lore("&7Everything you saved with it is applied,")
                        .lore("&7including the parts this menu has no").lore("&7button for.").lore("")
                        .lore("&eClick &7to use this search").build(),
                        (who, click) -> {
                            // Applying a saved search switches back to the list and fetches, so
                            // the list is redrawn only once the new results arrive.
                            filter.applySaved(search.name(), search.query());
                            view = View.LIST;
                            fetch(who, false);
                        }));
            }
        }

        put(45, MenuItem.of(ItemBuilder.of(List.of("ARROW")).name("&bBack to the list").build(),
                (who, click) -> {
                    view = View.LIST;
                    render(who);
                }));
        put(51, MenuItem.of(ItemBuilder.of(List.of("CLOCK")).name("&bRefresh")
                .lore("&eClick &7to re-read them from the website").build(),
                (who, click) -> {
                    api.clearCache();
                    saved = null;
                    fetchSaved(who, true);
                    render(who);
                }));
        put(53, MenuItem.of(ItemBuilder.of(List.of("OAK_DOOR", "WOOD_DOOR")).name("&cClose").build(),
                (who, click) -> who.closeInventory()));
    }

    /**
     * The result list with the player's own server removed, and - when the
     * "can vote now" filter is on - every listing still on cooldown for this
     * player too.
     */
    private List<ServerEntry> visible(Player viewer) {
        long own = api.ownListingId();
        // A negative listing id means this server has no listing of its own, so there is nothing
        // to drop even when `hideSelf` is set.
        boolean dropOwn = config.hideSelf() && own >= 0;
        boolean cooldownFilter = filter.voteReadyOnly() && votes != null;
        // When no filter applies, the page's own list is returned rather than a copy.
        if (!dropOwn && !cooldownFilter) {
            return page.servers();
        }
        List<ServerEntry> out = new ArrayList<>(page.servers().size());
        for (ServerEntry entry : page.servers()) {
            if (dropOwn && entry.id() == own) {
                continue;
            }
            // Entries are kept only when the book says the player may vote for them. An id the
            // book does not know goes by whatever `ready` returns for it.
            if (cooldownFilter && !votes.ready(entry.id())) {
                continue;
            }
            out.add(entry);
        }
        return out;
    }

    // --- result list items ---------------------------------------------------

    private ItemStack listIcon(Player viewer, ServerEntry entry) {
        Joinability how = Joinability.of(viewer, entry, transfers);

        List<String> lore = new ArrayList<>();
        // The first line says which kind of join this is and - when it cannot
        // be one-click - why.
        lore.add(how.kind().colour() + "● " + how.kind().badge());
        if (how.kind() == Joinability.Kind.ADDRESS && !how.reason().isEmpty()) {
            lore.addAll(ItemBuilder.wrap("&8", how.reason(), 38));
        }
        lore.add("");
        if (!entry.tagline().isEmpty()) {
            lore.addAll(ItemBuilder.wrap("&f", entry.tagline(), 38));
            lore.add("");
        }
        lore.add(entry.online()
                ? "&aOnline &8- &f" + entry.playerText()
                : "&cOffline");

        StringBuilder meta = new StringBuilder("&7");
        if (!entry.version().isEmpty()) {
            meta.append(entry.version());
        }
        if (!entry.country().isEmpty()) {
            // `meta` starts as the two-character colour code "&7", so a length above 2 means
            // something was already appended. That decides whether a separator is needed, and
            // whether the line is added at all below.
            meta.append(meta.length() > 2 ? " &8- &7" : "").append(entry.country().toUpperCase(Locale.ROOT));
        }
        if (meta.length() > 2) {
            lore.add(meta.toString());
        }
        if (!entry.tags().isEmpty()) {
            lore.addAll(ItemBuilder.wrap("&8", String.join(", ", entry.tags()), 38));
        }
        lore.add("&7Votes this month: &f" + entry.votesMonth());
        if (entry.matchPercent() >= 0) {
            lore.add("&7Match: &b" + entry.matchPercent() + "%");
        }
        for (String reason : entry.reasons()) {
            // The site's own explanations of why this was returned.
            lore.add("&8 + &7" + reason);
        }

        String voteLine = voteLine(entry);
        if (voteLine != null) {
            lore.add(voteLine);
        }
        lore.add("");
        // This drops the first two characters of the action text, which assumes `action()` is at
        // least two characters long.
        lore.add("&7Shift-click: " + how.kind().action().substring(2));
        lore.add("&eClick &7for details");

        return icon(entry, how).name(how.kind().colour() + entry.name()).lore(lore)
                .glow(how.instant())
                .amount(Math.max(1, Math.min(64, entry.players()))).build();
    }

    /** The site's own icon when the listing has one, else the join kind's material. */
    private ItemBuilder icon(ServerEntry entry, Joinability how) {
        if (!entry.iconHead().isEmpty() || !entry.iconMaterial().isEmpty()) {
            return ItemBuilder.iconFor(entry, plugin.getLogger());
        }
        return ItemBuilder.of(how.kind().materials());
    }

    /**
     * The vote cooldown as a player would phrase it, or null when we have no
     * book to phrase it from.
     */
    private String voteLine(ServerEntry entry) {
        // Null means the site has not sent a cooldown book. In that case no line is shown, rather
        // than one suggesting the player can vote.
        if (votes == null) {
            return null;
        }
        long due = votes.leftFor(entry.id());
        if (due <= 0) {
            return "&aYou can vote for this now";
        }
        // `leftFor` gives seconds remaining. Adding them to the current epoch second gives the
        // target that `until` expects. For example, 5040 s left reads "in 1h 24m".
        return "&8Voted - next " + until(System.currentTimeMillis() / 1000 + due);
    }

    /** The saved-searches button. */
    private ItemStack savedItem() {
        ItemBuilder item = ItemBuilder.of(List.of("WRITTEN_BOOK", "BOOK")).name("&bYour saved searches");
        if (!config.savedSearches()) {
            item.lore("&8Switched off on this server.");
        } else if (!api.canAuthenticate()) {
            // Said rather than silently hidden: an empty button with nothing
            // next to it looks like a bug.
            item.lore("&8Needs a site API key in config.yml.");
        } else if (saved == null) {
            item.lore("&7The searches you saved on the website.");
        } else if (saved.isEmpty()) {
            item.lore("&7You have none saved.");
        } else {
            item.lore("&7You have &f" + saved.size() + "&7 saved.");
        }
        item.lore("").lore("&eClick &7to open");
        return item.glow(saved != null && !saved.isEmpty()).build();
    }

    // --- the "only joinable servers" switch --------------------------------

    /**
     * The site can list Realms, hosted panels and browser clients that cannot
     * be one-click joined from here; this switch narrows the list to those
     * that can.
     *
     * <p>Enabling it is refused - not merely unlabelled - when it would leave
     * the list empty.
     */
    private MenuItem joinableItem(Player viewer) {
        String refusal = joinableRefusal(viewer);
        ItemBuilder item = ItemBuilder.of(List.of("ENDER_EYE")).name("&bOnly servers I can join from here");
        if (refusal != null) {
            item.lore("&8" + refusal);
            item.lore("&8Nothing in this list can be one-click joined,");
            item.lore("&8so this switch would empty it.");
            item.lore("");
            item.lore("&7You can still copy any address.");
        } else {
            item.lore(filter.transferableOnly() ? "&aShowing only one-click joins"
                    : "&7Showing every server, joinable or not");
            item.lore("&8Bedrock, Realms and browser listings stay");
            item.lore("&8visible - they are just marked as such.");
            item.lore("");
            item.lore("&eClick &7to toggle");
        }
        // The refusal is captured when the button is drawn. A click acts on that answer, not on a
        // fresh check.
        return MenuItem.of(item.glow(filter.transferableOnly() && refusal == null).build(),
                (who, click) -> {
                    if (refusal != null) {
                        who.sendMessage(config.msgOr("joinable-unavailable",
                                "%prefix%&7%reason% Nothing here can be one-click joined, so that filter is not offered.",
                                "reason", refusal));
                        return;
                    }
                    filter.toggleTransferableOnly();
                    fetch(who, false);
                });
    }

    /** Why the switch cannot do anything for this player, or null when it can. */
    private String joinableRefusal(Player viewer) {
        if (!config.transferEnabled()) {
            return "Your own server has one-click joining switched off.";
        }
        if (!transfers.apiSupported()) {
            return "This server is older than 1.20.5.";
        }
        if (!viewer.hasPermission("votingsite.explorer.transfer")) {
            return "You do not have permission to be transferred.";
        }
        if (!transfers.clientSupports(viewer)) {
            return "Your client is older than 1.20.5.";
        }
        return null;
    }

    private ItemStack voteItem(Player viewer) {
        ItemBuilder item = ItemBuilder.of(List.of("PLAYER_HEAD", "SKULL_ITEM")).name("&bYour voting");
        item.head(viewer.getName());
        if (voteStatus == null) {
            item.lore("&7Asking the website…");
        } else {
            item.lore(voteStatus.streak() >= 0
                    ? "&7Streak: &f" + voteStatus.streak() + " day" + (voteStatus.streak() == 1 ? "" : "s")
                    : "&8Streak is not tracked by this site.");
            item.lore("&7This month: &f" + voteStatus.votesMonth() + " &8(&7" + voteStatus.votesTotal() + " all time&8)");
            item.lore(voteStatus.canVoteNow()
                    ? "&aYou can vote right now"
                    : "&7Next vote: &f" + until(voteStatus.nextVoteAt()));
        }
        item.lore("");
        if (votes == null) {
            // Stated rather than inferred: without the book every listing is
            // shown and none is marked as ready.
            item.lore("&8Per-server vote cooldowns are not available");
            item.lore("&8here, so every listing is shown.");
            item.lore("");
            item.lore("&eClick &7for your vote link");
        } else {
            item.lore(filter.voteReadyOnly() ? "&aShowing only servers you can vote for now"
                    : "&7Showing every server");
            item.lore("&8Cooldown is &f" + votes.cooldownHours() + "h&8 per server.");
            item.lore("");
            item.lore("&eClick &7to toggle that filter");
            item.lore("&eShift-click &7for your vote link");
        }
        return item.glow(filter.voteReadyOnly() && votes != null).build();
    }

    private void surprise(Player viewer, ClickType click) {
        // Fetch a fresh random ordering from the first page and open one of
        // the listings that comes back.
        filter.sort("random");
        // A roll always starts from page 1 with the random order, and it bypasses the cache so
        // each roll is a new ordering.
        filter.firstPage();
        loading = true;
        render(viewer);
        api.browse(filter, true, onViewer((result, failure) -> {
            loading = false;
            Player who = Bukkit.getPlayer(playerId);
            if (who == null || who.getOpenInventory().getTopInventory().getHolder() != this) {
                return;
            }
            if (failure != null || result == null || result.servers().isEmpty()) {
                // An empty but successful result leaves `error` null, so the list shows "Nothing
                // matched" rather than a network error.
                error = failure;
                page = result == null ? ExplorerApi.Page.empty() : result;
                render(who);
                who.sendMessage(config.msgOr("surprise-empty", "%prefix%&7Nothing matched, so there was nothing to roll."));
                return;
            }
            error = null;
            page = result;
            // Self and filtered servers stay out of the spotlight too.
            List<ServerEntry> candidates = visible(who);
            if (candidates.isEmpty()) {
                render(who);
                who.sendMessage(config.msgOr("surprise-empty", "%prefix%&7Nothing matched, so there was nothing to roll."));
                return;
            }
            // This gives an index in [0, size). For example, 5 candidates give 0-4.
            detail = candidates.get((int) (Math.random() * candidates.size()));
            view = View.DETAIL;
            render(who);
        }));
    }

    // --- actions -------------------------------------------------------------

    /** Shift-click on a card: do the instant thing that can be done for it. */
    private void act(Player player, ServerEntry entry) {
        Joinability how = Joinability.of(player, entry, transfers);
        switch (how.kind()) {
            case REALM -> {
                transfers.sendRealmInvite(player, entry);
                player.closeInventory();
            }
            case BROWSER -> {
                transfers.sendBrowserLink(player, entry);
                player.closeInventory();
            }
            case TRANSFER -> askToTransfer(player, entry);
            // ADDRESS and BEDROCK both end the same way - the address is sent
            // in chat.
            default -> {
                transfers.sendAddress(player, entry);
                player.closeInventory();
            }
        }
    }

    private void askToTransfer(Player player, ServerEntry entry) {
        // With confirmation switched off in config, a click on a joinable server transfers the
        // player straight away.
        if (!config.transferConfirm()) {
            player.closeInventory();
            transfers.transfer(player, entry);
            return;
        }
        confirming = entry;
        view = View.CONFIRM;
        render(player);
    }

    // --- search entry ---------------------------------------------------------

    /**
     * Open the anvil when it is available and enabled, and fall back to a chat
     * prompt everywhere it is not.
     */
    public void openSearch(Player player) {
        if (config.anvilSearch() && openAnvil(player)) {
            return;
        }
        // The menu is registered for chat before the panel closes and the prompt is sent, so a
        // message typed right after the prompt is already captured.
        Clicks.awaitChat(playerId, this);
        player.closeInventory();
        player.sendMessage(config.msgOr("search-prompt",
                "%prefix%&7Type your search in chat, or &fcancel &7to go back."));
    }

    private boolean openAnvil(Player player) {
        try {
            // The anvil is held by this menu, so the shared listener cancels clicks in it and
            // routes them back here. Any failure while building it, of any throwable type, falls
            // back to the chat prompt.
            Inventory anvil = Bukkit.createInventory(this, InventoryType.ANVIL, config.menuTitle());
            ItemStack paper = ItemBuilder.of(List.of("NAME_TAG", "PAPER"))
                    .name("&7Type a search…")
                    .lore("&8Then click the result slot on the right.").build();
            anvil.setItem(0, paper);
            player.openInventory(anvil);
            view = View.SEARCH;
            return true;
        } catch (Throwable t) {
            // The anvil could not be opened on this server; the caller falls
            // back to the chat prompt.
            view = View.LIST;
            return false;
        }
    }

    /** Called when the anvil closes without taking the search. */
    void searchClosed() {
        if (view == View.SEARCH) {
            view = View.LIST;
        }
    }

    private String anvilText(Inventory anvil) {
        try {
            if (anvil instanceof AnvilInventory) {
                String input = ((AnvilInventory) anvil).getRenameText();
                // Left unchanged, the rename field still holds the placeholder name, and that
                // counts as nothing typed. So do blank input and null.
                return input == null || input.isBlank() || input.equals("Type a search…") ? null : input.trim();
            }
            // Not a real anvil inventory: read the name off the result item.
            ItemStack out = anvil.getItem(2);
            ItemMeta meta = out == null ? null : out.getItemMeta();
            String name = meta == null ? null : meta.getDisplayName();
            return name == null || name.isBlank() ? null : ChatColor.stripColor(name).trim();
        } catch (Throwable t) {
            return null;
        }
    }

    public void applySearch(Player player, String text) {
        // Chat arrives off the main thread, so the filter change and the reopen run on the
        // player's thread. The text "cancel", in any case, and a null both return to the list
        // without touching the keywords.
        Tasks.player(plugin, player, () -> {
            if (text != null && !text.equalsIgnoreCase("cancel")) {
                filter.keywords(text);
            }
            view = View.LIST;
            // The player may have left between typing and this task running. In that case the
            // keywords are kept but nothing is opened.
            if (player.isOnline()) {
                player.openInventory(getInventory());
                fetch(player, false);
            }
        });
    }

    // --- click dispatch --------------------------------------------------------

    void handleClick(Player player, int slot, ClickType click) {
        long now = System.currentTimeMillis();
        // Clicks closer together than 150 ms are dropped before any handler runs. For example, a
        // click at t=1000 followed by one at t=1100 fires only the first. The timestamp moves only
        // on accepted clicks, so a steady stream of clicks 100 ms apart fires every other one.
        if (now - lastClickAt < CLICK_INTERVAL_MS) {
            return;
        }
        lastClickAt = now;

        if (view == View.SEARCH) {
            // In the anvil only the result slot (index 2) submits. Clicks on the input slots do
            // nothing, and they stay cancelled because the anvil is also held by this menu.
            if (slot == 2) {
                String text = anvilText(player.getOpenInventory().getTopInventory());
                if (text == null) {
                    // Nothing typed: fall back to the chat prompt.
                    player.sendMessage(config.msgOr("search-anvil-failed",
                            "%prefix%&7Nothing was typed - type your search in chat instead, or &fcancel&7."));
                    // With nothing typed, the search carries on in chat. `view` is reset before
                    // the close, so `searchClosed` finds nothing left to undo.
                    Clicks.awaitChat(playerId, this);
                    view = View.LIST;
                    player.closeInventory();
                    return;
                }
                applySearch(player, text);
            }
            return;
        }

        // Raw slots from 54 up belong to the player's own inventory below the panel. The listener
        // already filters those out, so this is only a bound check before indexing `slots`.
        if (slot < 0 || slot >= SIZE) {
            return;
        }
        MenuItem item = slots[slot];
        // Display-only items such as filler panes and status icons sit in `slots` but are not
        // clickable, so a click on one is ignored here.
        if (item == null || !item.clickable()) {
            return;
        }
        item.fire(player, click);
    }

    private void put(int slot, MenuItem item) {
        if (slot >= 0 && slot < SIZE) {
            slots[slot] = item;
        }
    }

    // --- helpers ----------------------------------------------------------------

    /** "in 1h 24m" until the given epoch second, or "any moment now" when it is not ahead. */
    private static String until(long epochSeconds) {
        long secs = epochSeconds - System.currentTimeMillis() / 1000;
        // A non-positive epoch is treated as "no time known" and reads like a cooldown that has
        // already run out. For example, 3599 s ahead gives "in 59m" and 3600 s gives "in 1h 0m".
        if (epochSeconds <= 0 || secs <= 0) {
            return "any moment now";
        }
        long hours = secs / 3600;
        long minutes = (secs % 3600) / 60;
        return hours > 0 ? "in " + hours + "h " + minutes + "m" : "in " + minutes + "m";
    }

    // --- global event routing -------------------------------------------------

    /** One listener for every open panel. */
    public static final class Clicks implements Listener {

        /** Players with an open panel waiting on a typed search. */
        private static final Map<UUID, ExplorerMenu> AWAITING_CHAT = new ConcurrentHashMap<>();

        private final TransferService transfers;

        public Clicks(TransferService transfers) {
            this.transfers = transfers;
        }

        /**
         * Only one pending search per player is kept, and a later prompt replaces the menu
         * registered earlier.
         */
        static void awaitChat(UUID playerId, ExplorerMenu menu) {
            AWAITING_CHAT.put(playerId, menu);
        }

        @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
        public void onClick(InventoryClickEvent event) {
            InventoryHolder holder = event.getInventory().getHolder();
            // The holder is the only marker of this panel, so inventories with another holder pass
            // through untouched.
            if (!(holder instanceof ExplorerMenu menu)) {
                return;
            }
            // The menu never moves items, so every click inside it is
            // cancelled before anything else happens.
            event.setCancelled(true);

            if (!(event.getWhoClicked() instanceof Player player)) {
                return;
            }
            // Clicks in the player's own inventory are cancelled but not handled.
            if (event.getClickedInventory() != event.getInventory()) {
                return;
            }
            menu.handleClick(player, event.getRawSlot(), event.getClick());
        }

        @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
        public void onDrag(InventoryDragEvent event) {
            if (event.getInventory().getHolder() instanceof ExplorerMenu) {
                event.setCancelled(true);
            }
        }

        @EventHandler
        public void onClose(InventoryCloseEvent event) {
            InventoryHolder holder = event.getInventory().getHolder();
            if (holder instanceof ExplorerMenu menu) {
                // Nothing stays behind in a closed panel.
                event.getInventory().clear();
                // A closed anvil puts the menu back on the list view.
                if (event.getInventory().getType() == InventoryType.ANVIL) {
                    menu.searchClosed();
                }
            }
        }

        @EventHandler(priority = EventPriority.LOWEST)
        public void onChat(AsyncPlayerChatEvent event) {
            // Removing the entry here means only the first chat message after the prompt is taken.
            // LOWEST priority lets it be cancelled before other chat handlers act on it.
            ExplorerMenu menu = AWAITING_CHAT.remove(event.getPlayer().getUniqueId());
            if (menu == null) {
                return;
            }
            event.setCancelled(true);
            String text = ChatColor.stripColor(event.getMessage()).trim();
            menu.applySearch(event.getPlayer(), text);
        }

        @EventHandler
        public void onQuit(PlayerQuitEvent event) {
            AWAITING_CHAT.remove(event.getPlayer().getUniqueId());
            // A player who quits loses any pending search prompt, and any transfer still held for
            // them by the transfer service is cancelled.
            transfers.cancel(event.getPlayer().getUniqueId());
        }
    }
}
