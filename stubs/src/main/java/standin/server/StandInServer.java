// The stand-in server: loads the plug-in as Paper does and lets a console, players and companions drive it, one line at a time.
package standin.server;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import com.vexsoftware.votifier.model.Vote;
import com.vexsoftware.votifier.model.VotifierEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.profile.PlayerProfile;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

import standin.item.StandInProfile;

public final class StandInServer implements Server {
    private static final Pattern SAYS = Pattern.compile("(\\w{1,16}): ?(.*)");
    private static final SimpleFormatter FORMAT = new SimpleFormatter();

    private final Path dir;
    private final Consumer<String> sink;
    final Scheduler scheduler;
    final Plugins plugins = new Plugins(this);
    final Commands commands = new Commands();
    private final UserCache users;
    private final boolean onlineMode;
    private final int maxPlayers;
    private final List<StandInPlayer> players = new CopyOnWriteArrayList<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final Map<String, Map<String, Boolean>> permissions = new ConcurrentHashMap<>();
    private final ConsoleCommandSender console = new Console();
    private final Logger logger;
    private final List<CompanionPlugin> companions = new ArrayList<>();
    private PlaceholderApiPlugin placeholderApi;
    private CompanionPlugin.Bank bank;
    private CompanionPlugin votifier;
    private StandInClassLoader loader;
    private JavaPlugin plugin;
    private int nextPort = 50000;
    private volatile boolean stopped;

    private StandInServer(Path dir, Consumer<String> sink) throws IOException {
        this.dir = dir;
        this.sink = sink;
        this.logger = logger("server");
        Files.createDirectories(dir.resolve("plugins"));
        Path propertiesFile = dir.resolve("server.properties");
        if (!Files.exists(propertiesFile)) {
            Files.writeString(propertiesFile, "#Minecraft server properties\naccepts-transfers=false\nmax-players=20\nonline-mode=true\n");
        }
        Properties properties = new Properties();
        try (Reader in = Files.newBufferedReader(propertiesFile, StandardCharsets.ISO_8859_1)) {
            properties.load(in);
        }
        this.onlineMode = Boolean.parseBoolean(properties.getProperty("online-mode", "true").trim());
        this.maxPlayers = Integer.parseInt(properties.getProperty("max-players", "20").trim());
        this.users = new UserCache(dir.resolve("usercache.json"));
        Bukkit.setServer(this);
        this.scheduler = new Scheduler(this);
    }

    /**
     * Starts a server in {@code dir} with the plug-in at {@code plugin} (a jar or a classes folder) and the named companions
     * (PlaceholderAPI, Vault, NuVotifier); every line it prints goes to {@code out}.
     */
    public static StandInServer start(Path dir, Path plugin, Set<String> with, Consumer<String> out) {
        StandInServer server;
        try {
            server = new StandInServer(dir, out);
        } catch (IOException ex) {
            throw new IllegalStateException("Could not prepare " + dir, ex);
        }
        try {
            server.scheduler.call(() -> {
                server.enable(plugin, with);
                return null;
            });
        } catch (RuntimeException ex) {
            server.stop();
            throw ex;
        }
        return server;
    }

    public static void main(String[] args) throws IOException {
        Path plugin = Path.of("target/VotingSite.jar");
        Path dir = Path.of("run");
        Set<String> with = new LinkedHashSet<>();
        for (int i = 0; i < args.length; i++) {
            String value = i + 1 < args.length ? args[i + 1] : "";
            switch (args[i]) {
                case "--plugin" -> plugin = Path.of(value);
                case "--dir" -> dir = Path.of(value);
                case "--with" -> {
                    for (String name : value.split(",")) if (!name.isBlank()) with.add(name.trim());
                }
                default -> {
                    System.err.println("Usage: java -jar stubs.jar [--plugin JAR|DIR] [--dir SERVER_DIR] [--with PlaceholderAPI,Vault,NuVotifier]");
                    System.exit(2);
                }
            }
            i++;
        }
        StandInServer server;
        try {
            server = start(dir, plugin, with, System.out::println);
        } catch (RuntimeException ex) {
            System.err.println("Could not start the stand-in server: " + ex.getMessage());
            System.exit(1);
            return;
        }
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        // Piped input is echoed, so a transcript shows what was typed.
        boolean echo = System.console() == null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !server.stopped && (line = in.readLine()) != null; ) {
            if (echo) server.out("> " + line);
            server.run(line);
        }
        server.stop();
        System.exit(0);
    }

    // --- loading the plug-in ---

    private void enable(Path location, Set<String> with) throws Exception {
        for (String name : with) {
            CompanionPlugin companion = switch (name.toLowerCase(Locale.ROOT)) {
                case "placeholderapi" -> placeholderApi = new PlaceholderApiPlugin(this);
                case "vault" -> new CompanionPlugin(this, "Vault");
                case "nuvotifier", "votifier" -> votifier = new CompanionPlugin(this, "Votifier");
                default -> throw new IllegalArgumentException("Unknown companion '" + name + "' (known: PlaceholderAPI, Vault, NuVotifier)");
            };
            if (companion.getName().equals("Vault")) {
                bank = new CompanionPlugin.Bank();
                plugins.register(Economy.class, bank, companion, ServicePriority.Normal);
            }
            companion.enabled = true;
            companions.add(companion);
            plugins.add(companion);
        }

        Map<String, Object> yml = map(new Yaml(new SafeConstructor(new LoaderOptions())).load(readPluginYml(location)));
        String name = text(yml.get("name"));
        String main = text(yml.get("main"));
        if (name.isEmpty() || main.isEmpty()) throw new IllegalStateException("plugin.yml in " + location + " needs a name and a main class");
        PluginDescriptionFile description = new PluginDescriptionFile(name, text(yml.get("version")), main);
        Logger log = logger(name);
        loader = new StandInClassLoader(location, StandInServer.class.getClassLoader(), description,
                dir.resolve("plugins").resolve(name).toFile(), log, with);
        map(yml.get("permissions")).forEach((node, value) -> {
            Map<String, Object> permission = map(value);
            Map<String, Boolean> children = new HashMap<>();
            if (permission.get("children") instanceof List<?> list) list.forEach(child -> children.put(text(child).toLowerCase(Locale.ROOT), true));
            map(permission.get("children")).forEach((child, on) -> children.put(child.toLowerCase(Locale.ROOT), !Boolean.FALSE.equals(on)));
            commands.permissions.put(node.toLowerCase(Locale.ROOT), new Commands.Permission(fallback(permission.get("default")), children));
        });
        plugin = Class.forName(main, true, loader).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();

        // The server builds a PluginCommand per plugin.yml command, before onEnable, as Paper does.
        Constructor<PluginCommand> make = PluginCommand.class.getDeclaredConstructor(String.class, Plugin.class);
        make.setAccessible(true);
        for (Map.Entry<String, Object> entry : map(yml.get("commands")).entrySet()) {
            Map<String, Object> spec = map(entry.getValue());
            PluginCommand command = make.newInstance(entry.getKey(), plugin);
            if (spec.containsKey("description")) command.setDescription(text(spec.get("description")));
            if (spec.containsKey("usage")) command.setUsage(text(spec.get("usage")));
            if (spec.get("aliases") instanceof List<?> list) command.setAliases(list.stream().map(StandInServer::text).toList());
            else if (spec.containsKey("aliases")) command.setAliases(List.of(text(spec.get("aliases"))));
            if (spec.containsKey("permission")) command.setPermission(text(spec.get("permission")));
            if (spec.containsKey("permission-message")) command.setPermissionMessage(text(spec.get("permission-message")));
            commands.register(entry.getKey(), name, command);
        }

        plugins.add(plugin);
        log.info("Enabling " + name + " v" + description.getVersion());
        loader.setEnabled(true);
        try {
            // This stub goes straight to onEnable, while Paper calls onLoad on each plug-in first,
            // during startup and before any plug-in is enabled. Anything a plug-in prepares in
            // onLoad is therefore never set up here.
            plugin.onEnable();
        } catch (Throwable ex) {
            error("Error occurred while enabling " + name + " (Is it up to date?)", ex);
            disablePlugin();
        }
    }

    private static String readPluginYml(Path location) throws IOException {
        if (!Files.exists(location)) throw new IllegalStateException("No plug-in at " + location.toAbsolutePath());
        try (URLClassLoader probe = new URLClassLoader(new URL[] {location.toUri().toURL()}, null);
             InputStream in = probe.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("No plugin.yml in " + location);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static Map<String, Object> map(Object value) {
        if (!(value instanceof Map<?, ?> raw)) return Map.of();
        Map<String, Object> out = new LinkedHashMap<>();
        raw.forEach((key, item) -> out.put(String.valueOf(key), item));
        return out;
    }

    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /** A permission's default as plugin.yml may spell it: true, false, op or not op (also "!op", "notop"). */
    private static String fallback(Object value) {
        String text = value == null ? "op" : String.valueOf(value).toLowerCase(Locale.ROOT).trim();
        if (text.equals("true") || text.equals("false")) return text;
        return text.startsWith("not") || text.startsWith("!") ? "not op" : "op";
    }

    private void disablePlugin() {
        if (plugin == null || !loader.isEnabled()) return;
        plugin.getLogger().info("Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        loader.setEnabled(false);
        try {
            plugin.onDisable();
        } catch (Throwable ex) {
            error("Error occurred while disabling " + plugin.getName(), ex);
        }
        scheduler.cancelAll(plugin);
        plugins.forget(plugin);
    }

    /** Disables the plug-in and the companions, and stops every thread; main() then exits. Safe to call twice. */
    public void stop() {
        synchronized (this) {
            if (stopped) return;
            stopped = true;
        }
        try {
            scheduler.call(() -> {
                disablePlugin();
                for (int i = companions.size() - 1; i >= 0; i--) {
                    CompanionPlugin companion = companions.get(i);
                    companion.enabled = false;
                    companion.onDisable();
                    plugins.forget(companion);
                }
                for (StandInPlayer player : players) player.leave();
                players.clear();
                return null;
            });
        } catch (RuntimeException ex) {
            error("Error while stopping", ex);
        }
        scheduler.shutdown();
        try {
            if (loader != null) loader.close();
        } catch (IOException ignored) {
            // Nothing left to read from it.
        }
        out("[server] Stopped");
        Bukkit.setServer(null);
    }

    // --- input ---

    /** Runs one input line as if typed on the console; returns once the main thread has handled it. */
    public void run(String line) {
        if (stopped) throw new IllegalStateException("The stand-in server has stopped");
        String input = line.replace("\r", "").stripLeading();
        if (input.isBlank() || input.startsWith("#")) return;
        try {
            if (input.startsWith("/")) {
                scheduler.call(() -> dispatchCommand(console, input.substring(1)));
                return;
            }
            Matcher says = SAYS.matcher(input);
            if (says.matches()) {
                StandInPlayer player = online(says.group(1));
                if (player == null) return;
                String rest = says.group(2);
                if (rest.startsWith("/")) scheduler.call(() -> dispatchCommand(player, rest.substring(1)));
                else chat(player, rest);
                return;
            }
            String[] words = input.split(" ", 3);
            String verb = words[0].toLowerCase(Locale.ROOT);
            String who = words.length > 1 ? words[1] : "";
            String rest = words.length > 2 ? words[2] : "";
            switch (verb) {
                case "stop" -> stop();
                case "wait" -> Thread.sleep((long) (Double.parseDouble(who) * 1000));
                case "op" -> ops.add(who.toLowerCase(Locale.ROOT));
                case "deop" -> ops.remove(who.toLowerCase(Locale.ROOT));
                case "perm" -> {
                    String[] node = rest.trim().split(" +");
                    if (!node[1].matches("true|false")) throw new IllegalArgumentException("perm NAME NODE true|false");
                    permissions.computeIfAbsent(who.toLowerCase(Locale.ROOT), k -> new ConcurrentHashMap<>())
                            .put(node[0].toLowerCase(Locale.ROOT), Boolean.parseBoolean(node[1]));
                }
                case "money" -> {
                    if (bank == null) out("[server] Vault is not running (start with --with Vault)");
                    else bank.set(who, Double.parseDouble(rest.trim()));
                }
                case "vote" -> vote(who, rest.trim());
                case "papi" -> papi(who, rest);
                case "tab" -> tab(who, rest);
                case "join" -> {
                    String[] more = rest.isBlank() ? new String[0] : rest.trim().split(" +");
                    String address = more.length > 0 ? more[0] : "127.0.0.1";
                    int protocol = more.length > 1 ? Integer.parseInt(more[1]) : 767;
                    scheduler.call(() -> join(who, address, protocol));
                }
                default -> scheduler.call(() -> playerAction(verb, who, rest, input));
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } catch (IllegalArgumentException | IndexOutOfBoundsException ex) {
            // A mistyped line: say so, without a stack trace.
            out("[server] Could not run \"" + input + "\": " + ex);
        } catch (RuntimeException ex) {
            error("Could not run \"" + input + "\"", ex);
        }
    }

    private Void playerAction(String verb, String who, String rest, String input) {
        if (!List.of("quit", "inv", "click", "drag", "rename", "close").contains(verb)) {
            out("[server] Unknown input: " + input);
            return null;
        }
        StandInPlayer player = online(who);
        if (player == null) return null;
        InventoryView view = player.getOpenInventory();
        switch (verb) {
            case "quit" -> quit(player);
            case "close" -> player.closeInventory();
            case "inv" -> inv(view);
            case "click" -> {
                String[] args = rest.trim().split(" +");
                click(view, Integer.parseInt(args[0]), args.length > 1 ? ClickType.valueOf(args[1].toUpperCase(Locale.ROOT)) : ClickType.LEFT);
            }
            case "drag" -> {
                Map<Integer, ItemStack> slots = new HashMap<>();
                for (String slot : rest.trim().split("[ ,]+")) slots.put(Integer.parseInt(slot), null);
                InventoryDragEvent event = new InventoryDragEvent(view, null, null, false, slots);
                plugins.callEvent(event);
                out("[server] " + player.getName() + " drag " + (event.isCancelled() ? "cancelled" : "allowed"));
            }
            default -> {
                if (view.getTopInventory() instanceof StandInInventory.Anvil anvil) anvil.rename(rest);
                else out("[server] " + player.getName() + " has no anvil open");
            }
        }
        return null;
    }

    private StandInPlayer online(String name) {
        StandInPlayer player = (StandInPlayer) getPlayerExact(name);
        if (player == null) out("[server] " + name + " is not online");
        return player;
    }

    private Void join(String name, String address, int protocol) throws IOException {
        if (!name.matches("\\w{1,16}")) {
            out("[server] " + name + " is not a valid player name");
            return null;
        }
        if (getPlayerExact(name) != null) {
            out("[server] " + name + " is already online");
            return null;
        }
        if (players.size() >= maxPlayers) {
            out("[server] " + name + " could not join: The server is full!");
            return null;
        }
        UserCache.Entry known = users.find(name);
        UUID uuid = !onlineMode ? offlineUuid(name) : known != null ? UUID.fromString(known.uuid) : UUID.randomUUID();
        boolean playedBefore = users.find(uuid) != null;
        users.remember(name, uuid);
        StandInPlayer player = new StandInPlayer(this, name, uuid,
                new InetSocketAddress(InetAddress.getByName(address), nextPort++), protocol, playedBefore);
        players.add(player);
        out("[server] " + name + " joined (" + uuid + ")");
        // Only PlayerJoinEvent is fired here. Paper first fires AsyncPlayerPreLoginEvent and then
        // PlayerLoginEvent, and it reports a full server as a refused PlayerLoginEvent. This stub
        // instead checks the player limit above and prints a line, without firing any event.
        plugins.callEvent(new PlayerJoinEvent(player, name + " joined the game"));
        return null;
    }

    /** The player leaves: their menu closes, the quit event fires, and they are gone. */
    void quit(StandInPlayer player) {
        if (!players.contains(player)) return;
        player.closeInventory();
        out("[server] " + player.getName() + " left");
        plugins.callEvent(new PlayerQuitEvent(player, player.getName() + " left the game"));
        players.remove(player);
        player.leave();
    }

    private void chat(StandInPlayer player, String message) {
        // Chat is fired off the main thread, as a server fires it from the player's connection.
        CompletableFuture.runAsync(() -> {
            AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, player, message, new LinkedHashSet<>(players));
            plugins.callEvent(event);
            if (event.isCancelled()) return;
            String line = String.format(event.getFormat(), player.getName(), event.getMessage());
            for (Player recipient : event.getRecipients()) recipient.sendMessage(line);
        }, scheduler::runAsync).join();
    }

    private void inv(InventoryView view) {
        print("[inv] ", view.getTitle());
        Inventory top = view.getTopInventory();
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            if (item == null) continue;
            ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
            String name = meta != null && meta.hasDisplayName() ? " " + meta.getDisplayName() : "";
            print("[inv] ", slot + " " + item.getType().name() + " x" + item.getAmount() + name);
            if (meta != null && meta.hasLore()) for (String lore : meta.getLore()) print("[inv]     ", lore);
        }
    }

    private void click(InventoryView view, int rawSlot, ClickType type) {
        Inventory clicked = view.getInventory(rawSlot);
        if (clicked == null && rawSlot != -999) {
            out("[server] There is no slot " + rawSlot + " in " + view.getPlayer().getName() + "'s open inventory");
            return;
        }
        InventoryType.SlotType slotType = clicked == null ? InventoryType.SlotType.OUTSIDE
                : clicked.getType() == InventoryType.ANVIL && rawSlot == 2 ? InventoryType.SlotType.RESULT : InventoryType.SlotType.CONTAINER;
        ItemStack current = view.getItem(rawSlot);
        InventoryAction action = current == null ? InventoryAction.NOTHING : type.isShiftClick() ? InventoryAction.MOVE_TO_OTHER_INVENTORY
                : type.isRightClick() ? InventoryAction.PICKUP_HALF : InventoryAction.PICKUP_ALL;
        InventoryClickEvent event = new InventoryClickEvent(view, slotType, rawSlot, type, action);
        plugins.callEvent(event);
        // There is no cursor here, so of an allowed click only a shift-click moves anything: to the other inventory.
        if (event.isCancelled() || action != InventoryAction.MOVE_TO_OTHER_INVENTORY) return;
        Inventory other = clicked == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
        int free = other instanceof StandInInventory own ? own.firstEmpty() : -1;
        if (free < 0) return;
        other.setItem(free, current);
        clicked.setItem(view.convertSlot(rawSlot), null);
    }

    private void tab(String who, String partial) {
        CommandSender sender = who.equalsIgnoreCase("console") ? console : online(who);
        if (sender == null) return;
        String line = partial.startsWith("/") ? partial.substring(1) : partial;
        List<String> completions = scheduler.call(() -> commands.tabComplete(sender, line));
        out(completions == null || completions.isEmpty() ? "[tab]" : "[tab] " + String.join(", ", completions));
    }

    private void vote(String service, String username) {
        if (votifier == null) {
            out("[server] NuVotifier is not running (start with --with NuVotifier)");
            return;
        }
        Vote vote = new Vote(service, username, "127.0.0.1", String.valueOf(System.currentTimeMillis()));
        scheduler.call(() -> {
            votifier.getLogger().info("Got a vote from " + service + " for " + username);
            plugins.callEvent(new VotifierEvent(vote));
            return null;
        });
    }

    private void papi(String who, String text) {
        if (placeholderApi == null) {
            out("[server] PlaceholderAPI is not running (start with --with PlaceholderAPI)");
            return;
        }
        String filled = scheduler.call(() -> placeholderApi.setPlaceholders(getOfflinePlayer(who), text));
        print("[papi] ", filled);
    }

    // --- output ---

    void out(String line) {
        synchronized (sink) {
            sink.accept(line);
        }
    }

    /** Prints a message, colours stripped, one output line per line of text. */
    void print(String prefix, String message) {
        for (String line : ChatColor.stripColor(String.valueOf(message)).split("\n", -1)) out(prefix + line);
    }

    void error(String message, Throwable cause) {
        out("[server] ERROR " + message + (cause == null ? "" : ": " + cause));
        if (cause != null) cause.printStackTrace();
    }

    /** A logger whose records print as "[NAME] LEVEL message". */
    Logger logger(String name) {
        Logger log = Logger.getAnonymousLogger();
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (!isLoggable(record)) return;
                String prefix = "[" + name + "] " + record.getLevel().getName() + " ";
                print(prefix, FORMAT.formatMessage(record));
                if (record.getThrown() != null) {
                    out(prefix + record.getThrown());
                    record.getThrown().printStackTrace();
                }
            }

            @Override public void flush() { }
            @Override public void close() { }
        });
        return log;
    }

    // --- players and permissions ---

    boolean isOp(String name) {
        return ops.contains(name.toLowerCase(Locale.ROOT));
    }

    Map<String, Boolean> explicitPermissions(String name) {
        return permissions.getOrDefault(name.toLowerCase(Locale.ROOT), Map.of());
    }

    private static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private final class Console implements ConsoleCommandSender {
        @Override public void sendMessage(String message) { if (message != null) print("[console] ", message); }
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean hasPermission(String name) { return true; }
        @Override public boolean isOp() { return true; }
    }

    // --- the Server API ---

    @Override public Logger getLogger() { return logger; }
    @Override public Plugins getPluginManager() { return plugins; }
    @Override public Scheduler getScheduler() { return scheduler; }
    @Override public Plugins getServicesManager() { return plugins; }
    @Override public GlobalRegionScheduler getGlobalRegionScheduler() { return scheduler; }
    @Override public AsyncScheduler getAsyncScheduler() { return scheduler; }
    @Override public boolean isPrimaryThread() { return scheduler.isMainThread(); }
    @Override public boolean isOwnedByCurrentRegion(Entity entity) { return isPrimaryThread(); }
    @Override public Collection<? extends Player> getOnlinePlayers() { return Collections.unmodifiableList(new ArrayList<>(players)); }
    @Override public File getWorldContainer() { return dir.toFile(); }
    @Override public boolean getOnlineMode() { return onlineMode; }
    @Override public int getMaxPlayers() { return maxPlayers; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public CommandMap getCommandMap() { return commands; }
    @Override public double[] getTPS() { return scheduler.tps(); }
    @Override public PlayerProfile createPlayerProfile(UUID uniqueId, String name) { return new StandInProfile(uniqueId, name); }

    @Override
    public Player getPlayer(UUID id) {
        for (StandInPlayer player : players) if (player.getUniqueId().equals(id)) return player;
        return null;
    }

    @Override
    public Player getPlayerExact(String name) {
        for (StandInPlayer player : players) if (player.getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    /** The exact name, else the player whose name starts with it. */
    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        for (StandInPlayer player : players) {
            // This returns the first online player in join order whose name starts with the given
            // text. CraftBukkit checks every prefix match and returns the one whose name is
            // closest in length to the text. With players "Alexander" and "Alex" online, a lookup
            // for "Al" gives "Alexander" here if that player joined first, but "Alex" on
            // CraftBukkit.
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT))) return player;
        }
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        Player online = getPlayerExact(name);
        if (online != null) return online;
        UserCache.Entry entry = users.find(name);
        return entry == null ? null : users.player(this, entry);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        OfflinePlayer known = getOfflinePlayerIfCached(name);
        // This stub never looks anyone up: a name missing from the cache gets the offline-mode
        // UUID, even when online-mode is true. Bukkit documents that this call may make a blocking
        // web request to find the real UUID for the name.
        return known != null ? known : new UserCache.Known(this, name, offlineUuid(name), false);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = getPlayer(id);
        if (online != null) return online;
        UserCache.Entry entry = users.find(id);
        return entry == null ? new UserCache.Known(this, null, id, false) : users.player(this, entry);
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        return users.all(this).toArray(new OfflinePlayer[0]);
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.getCommand(name) instanceof PluginCommand command ? command : null;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (!isPrimaryThread()) throw new IllegalStateException("Asynchronous command dispatch!");
        out("[command] " + sender.getName() + ": /" + commandLine);
        try {
            if (commands.dispatch(sender, commandLine)) return true;
            // Here the unknown-command notice goes only to the server output. Spigot sends its
            // configured unknown-command message to the sender instead, so a player or the console
            // would receive it through sendMessage.
            out("[server] Unknown command");
        } catch (CommandException ex) {
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
            error(ex.getMessage(), ex.getCause() == null ? ex : ex.getCause());
        }
        return false;
    }

    @Override
    public int broadcastMessage(String message) {
        // This stub only prints the message and counts every online player plus the console.
        // Bukkit sends the message to each player holding the user broadcast permission and to the
        // console, then returns how many received it. No player's sendMessage is called here.
        print("[broadcast] ", message);
        return players.size() + 1;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return StandInInventory.create(owner, InventoryType.CHEST, size, title);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, InventoryType type, String title) {
        return StandInInventory.create(owner, type, type.getDefaultSize(), title);
    }
}
