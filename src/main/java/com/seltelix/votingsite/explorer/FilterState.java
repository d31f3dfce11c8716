package com.seltelix.votingsite.explorer;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The selections in the filter panel: one choice per facet, plus free-text
 * keywords, the sort, and the page. Every facet starts with an Any
 * pseudo-choice that clears it to no constraint.
 */
public final class FilterState {

    /**
     * The value that clears a facet.
     */
    public static final String ANY = "";

    /**
     * One filter: a label, the material names to draw its button with, and the
     * options it cycles through. Each option is a {@code "value|label"} pair (a
     * bare value reuses itself as the label).
     */
    public record Facet(String key, String queryKey, String label,
                        List<String> icon, List<String> options) {
        public String valueAt(int index) {
            // Index 0 and any out-of-range index read as Any, so the "|Any" entry never yields a
            // value.
            if (index <= 0 || index >= options.size()) return ANY;
            String raw = options.get(index);
            int bar = raw.indexOf('|');
            // Everything before the first '|' is the value; with no '|' the whole option serves as
            // both value and label.
            return (bar < 0 ? raw : raw.substring(0, bar)).trim();
        }

        public String labelAt(int index) {
            if (index <= 0 || index >= options.size()) return "Any";
            String raw = options.get(index);
            int bar = raw.indexOf('|');
            return (bar < 0 ? raw : raw.substring(bar + 1)).trim();
        }

        public int size() {
            return options.size();
        }
    }

    /**
     * The games offered by default.
     */
    private static final List<String> DEFAULT_GAMES = List.of(
        "minecraft|Minecraft", "hytale|Hytale", "rust|Rust", "ark|ARK",
        "fivem|GTA V (FiveM)", "gta6|GTA VI", "cs2|CS2", "valheim|Valheim",
        "terraria|Terraria", "palworld|Palworld", "dayz|DayZ");

    /**
     * The play styles and server kinds offered by default.
     */
    private static final List<String> DEFAULT_TAGS = List.of(
        "10x", "1v1", "2x", "5x", "Adventure", "Anarchy", "Battlefield", "Bedwars", "Bhop",
        "Boosted", "BoxPvP", "BoxSMP", "BuildBattle", "Building", "CaptureTheFlag", "Casual",
        "Chernarus", "Cluster", "Cobblemon", "Competitive", "Creative", "Deathmatch", "Drift",
        "Duo", "Earth", "Economy", "EggWars", "Expert", "Factions", "Freeroam", "Gens",
        "Hardcore", "Heists", "HungerGames", "Jailbreak", "Journey", "Lifesteal", "Manhunt",
        "MMORPG", "Minigames", "Modded", "MurderMystery", "Namalsk", "OneBlock", "Pixelmon",
        "Police", "Practice", "Prison", "PvE", "PvP", "Racing", "RPG", "RandomKits", "Retake",
        "Roleplay", "SMP", "Serious RP", "Skyblock", "Skygrid", "Skywars", "Slimefun",
        "Small Tribes", "Solo", "Spleef", "Surf", "Survival", "TNTRun", "Towny", "Trio", "UHC",
        "Vanilla", "Whitelist", "Zombie");

    /**
     * Client versions across the offered games.
     */
    private static final List<String> DEFAULT_VERSIONS = List.of(
        "26.3", "26.2", "26.1", "1.21", "1.20", "1.19", "1.18", "1.17", "1.16",
        "1.12", "1.8", "Bedrock", "Cross-play",
        "Early Access", "Update 6", "Update 5", "Update 4", "Update 3", "Update 2", "Update 1",
        "Vanilla", "Modded", "Community", "Staging", "Console Edition", "Survival Evolved",
        "Survival Ascended", "GTA V (Enhanced)", "GTA V (Legacy)", "RedM", "Coming Soon",
        "CS2", "CS:GO",
        "Bog Witch", "Ashlands", "Mistlands", "Hearth & Home",
        "1.4.5", "1.4.4", "1.4", "1.3", "tModLoader", "tModLoader (1.3-Legacy)", "1.0",
        "Feybreak", "Sakurajima", "Stable", "Experimental", "PC", "Xbox", "PlayStation");

    /**
     * Player-count brackets.
     */
    private static final List<String> DEFAULT_SIZES = List.of(
        "tiny|Under 25 players", "small|25 - 99 players", "medium|100 - 499 players",
        "large|500 - 1999 players", "huge|2000+ players");

    /**
     * Server regions by country code.
     */
    private static final List<String> DEFAULT_REGIONS = List.of(
        "us|United States", "gb|United Kingdom", "de|Germany", "fr|France",
        "nl|Netherlands", "cz|Czechia", "sk|Slovakia", "pl|Poland",
        "es|Spain", "it|Italy", "se|Sweden", "ru|Russia", "br|Brazil",
        "ca|Canada", "au|Australia", "sg|Singapore", "in|India", "tr|Turkey", "mx|Mexico",
        "ar|Argentina", "ro|Romania", "hu|Hungary", "fi|Finland", "ua|Ukraine", "vn|Vietnam",
        "id|Indonesia", "ph|Philippines", "jp|Japan", "kr|South Korea", "cn|China",
        "tw|Taiwan", "pt|Portugal", "nz|New Zealand", "bd|Bangladesh");

    /**
     * Pay-to-win levels.
     */
    private static final List<String> DEFAULT_P2W = List.of(
        "none|No pay-to-win", "cosmetic|Cosmetics only", "convenience|Convenience", "advantage|Real advantage");

    /**
     * Which client the server expects.
     */
    private static final List<String> DEFAULT_PLATFORMS = List.of(
        "java|Java Edition", "bedrock|Bedrock Edition", "both|Java + Bedrock (cross-play)",
        "eaglercraft|Eaglercraft (browser)", "realm|Realms (invite code)");

    /**
     * Gameplay features a player could be hunting for.
     */
    private static final List<String> DEFAULT_FEATURES = List.of(
        "Dungeons", "Bosses", "Magic", "Quests", "Skills", "Guilds", "Duels",
        "Parkour", "CrystalPvP", "KitPvP", "McMMO", "Jobs", "LuckyBlocks",
        "CustomEnchants", "CustomItems", "CustomMobs", "BattlePass", "Minions", "LegacyPvP");

    /**
     * How results are ordered - each option is a {@code "sortKey|label"} pair.
     */
    private static final List<String> DEFAULT_SORTS = List.of(
        "voted|Last voted", "active|Most active", "votes|Most points", "players|Most players",
        "rating|Top rated", "bumped|Recently bumped", "new|Newest", "updated|Recently updated",
        "random|Surprise me", "name|A - Z", "name_desc|Z - A");

    /**
     * The query keys the dedicated controls write.
     */
    private static final List<String> OWNED_KEYS = List.of(
        "q", "game", "tag", "version", "size", "country", "p2w", "platform",
        "features", "onlineOnly", "transfer", "sort", "page");

    /**
     * The facets that only apply to Minecraft.
     */
    static final List<String> MINECRAFT_ONLY_FACETS = List.of("platforms", "features");

    /**
     * Panel order is insertion order: games, tags, versions, sizes, regions, p2w, platforms,
     * features.
     */
    private final List<Facet> facets = new ArrayList<>();
    /**
     * Facet key to selected option index; every facet starts at 0, meaning Any.
     */
    private final Map<String, Integer> selection = new LinkedHashMap<>();
    /**
     * Query pairs from a saved search that no dedicated control models. They
     * replay into the query untouched, are shown only as a count, and are
     * cleared by {@link #reset} or the next saved search.
     */
    private final Map<String, List<String>> extra = new LinkedHashMap<>();
    /**
     * Sort options as "sortKey|label" pairs.
     */
    private final List<String> sorts;
    private final boolean gameLocked;
    /**
     * The name a saved search arrived with - display only.
     */
    private String savedName = "";
    private String keywords = ANY;
    /**
     * Always kept in range by floorMod when read or cycled.
     */
    private int sortIndex;
    private boolean onlineOnly;
    /**
     * Only listings that can be joined from here.
     */
    private boolean transferableOnly;
    /**
     * Only listings the player could vote for right now.
     */
    private boolean voteReadyOnly;
    private int page = 1;

    public FilterState(ExplorerConfig config) {
        facets.add(facet(config, "games", "game", "Game", List.of("GRASS_BLOCK", "GRASS"), DEFAULT_GAMES));
        facets.add(facet(config, "tags", "tag", "Type", List.of("BOOKSHELF"), DEFAULT_TAGS));
        facets.add(facet(config, "versions", "version", "Version", List.of("ANVIL"), DEFAULT_VERSIONS));
        facets.add(facet(config, "sizes", "size", "Size", List.of("PLAYER_HEAD", "SKULL_ITEM"), DEFAULT_SIZES));
        facets.add(facet(config, "regions", "country", "Region", List.of("COMPASS"), DEFAULT_REGIONS));
        facets.add(facet(config, "p2w", "p2w", "Pay-to-win", List.of("GOLD_INGOT"), DEFAULT_P2W));
        facets.add(facet(config, "platforms", "platform", "Edition", List.of("OBSERVER"), DEFAULT_PLATFORMS));
        facets.add(facet(config, "features", "features", "Features", List.of("ENCHANTED_BOOK"), DEFAULT_FEATURES));
        // Every facet is registered before any selection, so index() never needs its default.
        for (Facet f : facets) selection.put(f.key(), ANY_INDEX);
        this.sorts = config.facetOptions("sorts", DEFAULT_SORTS);
        // A default sort that is not among the options falls back to the first one.
        this.sortIndex = Math.max(0, indexOfValue(sorts, config.defaultSort()));
        // When the owner pins the game, the filter panel cannot move off it.
        this.gameLocked = !config.allowGameChange();
        // A declared default-game opens the menu already narrowed to that game.
        String defaultGame = config.defaultGame();
        // A default game not among the options leaves the facet on Any.
        if (!defaultGame.isEmpty()) selectValue("games", defaultGame);
    }

    /**
     * Builds a facet from the list explorer.yml supplies (or the fallback),
     * prefixed with the Any pseudo-choice.
     */
    private static Facet facet(ExplorerConfig config, String key, String queryKey, String label,
                               List<String> icon, List<String> fallback) {
        List<String> options = new ArrayList<>();
        // The leading "|Any" option fills index 0, so configured options start at index 1.
        options.add("|Any");
        options.addAll(config.facetOptions(key, fallback));
        return new Facet(key, queryKey, label, icon, List.copyOf(options));
    }

    /**
     * The facets in panel order.
     */
    public List<Facet> facets() {
        return List.copyOf(facets);
    }

    public Facet facet(String key) {
        for (Facet f : facets) if (f.key().equals(key)) return f;
        return null;
    }

    /**
     * The index among a facet's options, Any = 0.
     */
    public int index(String key) {
        return selection.getOrDefault(key, ANY_INDEX);
    }

    /**
     * A facet's URL value, "" for Any.
     */
    public String value(String key) {
        Facet f = facet(key);
        return f == null ? ANY : f.valueAt(index(key));
    }

    /**
     * A facet's display label ("Any" for no constraint).
     */
    public String label(String key) {
        Facet f = facet(key);
        return f == null ? "Any" : f.labelAt(index(key));
    }

    public String keywords() {
        return keywords;
    }

    /**
     * The current sort's query value.
     */
    public String sort() {
        // floorMod keeps the index inside the list even if sorts changed size.
        return valueOf(sorts.get(Math.floorMod(sortIndex, sorts.size())));
    }

    /**
     * The current sort's display label.
     */
    public String sortLabel() {
        return labelOf(sorts.get(Math.floorMod(sortIndex, sorts.size())));
    }

    public boolean onlineOnly() {
        return onlineOnly;
    }

    public boolean transferableOnly() {
        return transferableOnly;
    }

    public boolean voteReadyOnly() {
        return voteReadyOnly;
    }

    /**
     * The number of carried query pairs no dedicated control models.
     */
    public int hiddenCount() {
        int count = 0;
        for (List<String> values : extra.values()) count += values.size();
        return count;
    }

    /**
     * The name the active search was saved under, "" when it was merely typed.
     */
    public String savedName() {
        return savedName;
    }

    public int page() {
        return page;
    }

    /**
     * True when the owner pinned the game in explorer.yml.
     */
    public boolean gameLocked() {
        return gameLocked;
    }

    /**
     * True when the game facet is set to Minecraft.
     */
    public boolean minecraftSelected() {
        return "minecraft".equals(value("games"));
    }

    /**
     * True when anything at all is constraining the search; a pinned game does
     * not count.
     */
    public boolean active() {
        if (!keywords.isEmpty() || onlineOnly || transferableOnly || voteReadyOnly || !extra.isEmpty()) return true;
        // A pinned game facet does not count as a constraint, so a locked menu can still read as
        // unfiltered.
        for (Facet f : facets) if (index(f.key()) > 0 && !(gameLocked && f.key().equals("games"))) return true;
        return false;
    }

    /**
     * Moves one facet by the given number of options, wrapping around (a delta
     * of 0 resets it to Any), and rewinds to page one.
     */
    public void cycle(String key, int delta) {
        Facet f = facet(key);
        // A pinned game cannot be cycled or reset to Any.
        if (f == null || (gameLocked && key.equals("games"))) return;
        // The size includes Any, so cycling past the last option wraps back to Any: with 11 games,
        // from index 11 a delta of +1 gives 0.
        int next = delta == 0 ? ANY_INDEX : Math.floorMod(index(key) + delta, f.size());
        selection.put(key, next);
        page = 1;
    }

    private static final int ANY_INDEX = 0;

    /**
     * Selects a facet option by its URL value. No-op on unknown values.
     */
    public void selectValue(String key, String value) {
        Facet f = facet(key);
        if (f == null) return;
        for (int i = 0; i < f.size(); i++) {
            // Matching ignores case; an empty value matches index 0 and so selects Any.
            if (f.valueAt(i).equalsIgnoreCase(value)) {
                selection.put(key, i);
                page = 1;
                return;
            }
        }
    }

    /**
     * Sets the keywords, trimmed and cut to 60 characters.
     */
    public void keywords(String text) {
        // Leading and trailing whitespace is removed before cutting, so a 70-character entry keeps
        // its first 60 characters.
        keywords = text == null ? ANY : text.trim().substring(0, Math.min(60, text.trim().length()));
        page = 1;
    }

    /**
     * Advances the sort by one click.
     */
    public void cycleSort() {
        cycleSort(1);
    }

    /**
     * Advances the sort one way or the other (a delta of 0 counts as 1) and
     * rewinds to page one.
     */
    public void cycleSort(int delta) {
        sortIndex = Math.floorMod(sortIndex + (delta == 0 ? 1 : delta), sorts.size());
        page = 1;
    }

    /**
     * Sets the sort directly by its query value. No-op on an unknown value.
     */
    public void sort(String key) {
        int found = indexOfValue(sorts, key);
        if (found >= 0) { sortIndex = found; page = 1; }
    }

    public void toggleOnlineOnly() {
        onlineOnly = !onlineOnly;
        page = 1;
    }

    public void toggleTransferableOnly() {
        transferableOnly = !transferableOnly;
        page = 1;
    }

    public void toggleVoteReadyOnly() {
        voteReadyOnly = !voteReadyOnly;
        page = 1;
    }

    /**
     * Replaces the constraint set with a stored search: every facet but a
     * pinned game back to Any, then the query applied on top. Pairs no control models are carried
     * in {@link #extra}.
     */
    public void applySaved(String name, String query) {
        // voteReadyOnly and the sort are not cleared here; they keep their current values unless
        // the query sets the sort. cycle(key, 0) resets a facet to Any but leaves a pinned game.
        for (Facet f : facets) cycle(f.key(), 0);
        extra.clear();
        keywords = ANY;
        onlineOnly = false;
        transferableOnly = false;
        savedName = name == null ? ANY : name.trim();
        page = 1;
        String raw = query == null ? ANY : query.trim();
        // A leading '?' is accepted, so a query copied from toQuery round-trips.
        if (raw.startsWith("?")) raw = raw.substring(1);
        for (String pair : raw.split("&")) {
            if (pair.isBlank()) continue;
            int equals = pair.indexOf('=');
            String key = decode(equals < 0 ? pair : pair.substring(0, equals));
            // A key with no '=' takes an empty value.
            String value = equals < 0 ? ANY : decode(pair.substring(equals + 1));
            // Empty keys are dropped; known keys are applied and skipped here.
            if (key.isEmpty() || apply(key, value)) continue;
            // A pair no dedicated control models: carry it rather than drop it.
            extra.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
    }

    /**
     * True if the key named a field this state knows, false for one to carry blindly.
     */
    private boolean apply(String key, String value) {
        switch (key) {
            case "q" -> {
                // Returning false sends the pair to extra, so it is replayed in toQuery rather
                // than used as keywords.
                if (value.startsWith("!")) return false; // a '!' query is carried as-is, not used as keywords
                keywords(value);
                return true;
            }
            case "onlineOnly" -> { onlineOnly = value.equals("1") || value.equalsIgnoreCase("true"); return true; }
            case "transfer", "transfer_ready" -> { transferableOnly = value.equals("1") || value.equalsIgnoreCase("true"); return true; }
            // An unknown sort is carried rather than applied, keeping the current sort.
            case "sort" -> { sort(value); return indexOfValue(sorts, value) >= 0; }
            // The page is always reset to 1 on load, so a stored page is consumed and discarded.
            case "page" -> { return true; }
            default -> {
                for (Facet f : facets) {
                    if (f.queryKey().equals(key)) {
                        // A pinned game cannot be changed by a stored search either.
                        if (gameLocked && f.key().equals("games")) return true;
                        int before = index(f.key());
                        selectValue(f.key(), value);
                        // The pair counts as handled if the selection moved or the value was empty
                        // (Any). An unknown value, or one equal to the current choice, is carried
                        // in extra.
                        return index(f.key()) != before || value.isEmpty();
                    }
                }
            }
        }
        return false;
    }

    private static String decode(String raw) {
        try {
            return URLDecoder.decode(raw, StandardCharsets.UTF_8).trim();
        } catch (IllegalArgumentException ignored) {
            // A malformed percent escape is kept verbatim rather than rejecting the whole query.
            return raw.trim();
        }
    }

    /**
     * Moves between result pages.
     */
    public void movePage(int delta) {
        // Never drops below page 1; there is no upper bound.
        page = Math.max(1, page + delta);
    }

    /**
     * Returns to the first result page.
     */
    public void firstPage() {
        page = 1;
    }

    /**
     * Clears every constraint, going back to the configured default game and
     * default sort.
     */
    public void reset(ExplorerConfig config) {
        for (Facet f : facets) selection.put(f.key(), ANY_INDEX);
        String defaultGame = config.defaultGame();
        // Mirrors the constructor so a reset lands on the same starting state.
        if (!defaultGame.isEmpty()) selectValue("games", defaultGame);
        extra.clear();
        savedName = ANY;
        keywords = ANY;
        onlineOnly = false;
        transferableOnly = false;
        voteReadyOnly = false;
        sortIndex = Math.max(0, indexOfValue(sorts, config.defaultSort()));
        page = 1;
    }

    /**
     * The query string for the current state - never empty, at least the sort.
     */
    public String toQuery() {
        StringBuilder out = new StringBuilder("?");
        if (!keywords.isEmpty()) append(out, "q", keywords);
        for (Facet f : facets) {
            String value = f.valueAt(index(f.key()));
            if (!value.isEmpty()) append(out, f.queryKey(), value);
        }
        if (onlineOnly) append(out, "onlineOnly", "1");
        if (transferableOnly) append(out, "transfer", "1");
        // Carried pairs replay untouched, in the order the query gave them.
        for (Map.Entry<String, List<String>> held : extra.entrySet())
            for (String value : held.getValue()) append(out, held.getKey(), value);
        // The sort and page are always appended, so the query is never just "?".
        append(out, "sort", sort());
        append(out, "page", String.valueOf(page));
        return out.toString();
    }

    /**
     * The cache key - the full query, page and sort included.
     */
    public String cacheKey() {
        return toQuery();
    }

    /**
     * The active criteria as a readable sentence.
     */
    public String describe() {
        List<String> parts = new ArrayList<>();
        if (!keywords.isEmpty()) parts.add("\"" + keywords + "\"");
        for (Facet f : facets) if (index(f.key()) > 0) parts.add(f.labelAt(index(f.key())));
        if (onlineOnly) parts.add("online now");
        if (transferableOnly) parts.add("joinable from here");
        if (voteReadyOnly) parts.add("can vote now");
        int hidden = hiddenCount();
        if (hidden > 0) parts.add(hidden + " site filter" + (hidden == 1 ? "" : "s"));
        return parts.isEmpty() ? "everything" : String.join(", ", parts);
    }

    private static void append(StringBuilder out, String key, String value) {
        // Length 1 means only the '?' is present, so no '&' comes before the first pair.
        if (out.length() > 1) out.append('&');
        out.append(URLEncoder.encode(key, StandardCharsets.UTF_8)).append('=')
            .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
    }

    /**
     * Index of a value in an options list, by its part before the '|'.
     */
    private static int indexOfValue(List<String> options, String value) {
        for (int i = 0; i < options.size(); i++) {
            if (valueOf(options.get(i)).equalsIgnoreCase(value)) return i;
        }
        return -1;
    }

    private static String valueOf(String option) {
        int bar = option.indexOf('|');
        // Lower-cased as well as trimmed, unlike Facet.valueAt, so sort values always compare in
        // lower case.
        return (bar < 0 ? option : option.substring(0, bar)).trim().toLowerCase(Locale.ROOT);
    }

    private static String labelOf(String option) {
        int bar = option.indexOf('|');
        return (bar < 0 ? option : option.substring(bar + 1)).trim();
    }
}
