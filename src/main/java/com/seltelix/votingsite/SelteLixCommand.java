package com.seltelix.votingsite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;

/**
 * The single player-facing command. Usage is {@code /seltelix vote}, or {@code /seltelix top}.
 */
public final class SelteLixCommand implements CommandExecutor, TabCompleter {

    /** The one name that is registered. */
    public static final String PRIMARY = "seltelix";

    private final VotingSitePlugin plugin;
    private final VoteCommand vote;
    private final TopCommand top;
    private final ClaimCommand claim;
    /** The optional server browser; null when it is not enabled. */
    private CommandExecutor browse;
    private TabCompleter browseTab;

    public SelteLixCommand(VotingSitePlugin plugin) {
        this.plugin = plugin;
        this.vote = new VoteCommand(plugin);
        this.top = new TopCommand(plugin);
        this.claim = new ClaimCommand(plugin);
    }

    /**
     * Hands in the optional server browser.
     */
    public void browser(CommandExecutor executor, TabCompleter completer) {
        this.browse = executor;
        this.browseTab = completer;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No arguments is treated as a request for help; Locale.ROOT keeps the match stable under
        // locales such as Turkish, where "CLAIM" would not lower-case to "claim".
        String sub = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        // Subcommands get the arguments after their own name, so "/seltelix claim ABC" hands
        // {"ABC"} to the claim handler.
        String[] rest = args.length <= 1 ? new String[0] : Arrays.copyOfRange(args, 1, args.length);
        switch (sub) {
            case "vote" -> {
                // Each subcommand checks its own permission here because the delegates are called
                // directly, not through Bukkit's permission gate.
                if (!sender.hasPermission("votingsite.vote")) return deny(sender);
                return vote.onCommand(sender, command, label, rest);
            }
            case "top", "toplist" -> {
                if (!sender.hasPermission("votingsite.votes")) return deny(sender);
                return top.onCommand(sender, command, label, rest);
            }
            case "browse", "servers", "list" -> {
                // The availability check comes before the permission check, so a player without
                // the permission still learns the feature is off rather than seeing a denial.
                if (browse == null) {
                    // Say why the feature is absent instead of falling through to the help text.
                    sender.sendMessage(VotingSitePlugin.color("&7The server browser is not enabled on this server."));
                    return true;
                }
                if (!sender.hasPermission("votingsite.explorer")) return deny(sender);
                return browse.onCommand(sender, command, label, rest);
            }
            case "claim" -> {
                if (!sender.hasPermission("votingsite.claim")) return deny(sender);
                return claim.onCommand(sender, command, label, rest);
            }
            default -> {
                help(sender, label);
                return true;
            }
        }
    }

    private void help(CommandSender sender, String label) {
        // The header falls back to "SelteLix" when site.name is not set.
        sender.sendMessage(VotingSitePlugin.color("&8&m-----&r &b" + plugin.getConfig().getString("site.name", "SelteLix") + " &8&m-----"));
        // List only what the sender can actually use.
        if (sender.hasPermission("votingsite.vote")) {
            sender.sendMessage(VotingSitePlugin.color("&f/" + label + " vote &8- &7vote for us in your browser"));
        }
        if (sender.hasPermission("votingsite.votes")) {
            sender.sendMessage(VotingSitePlugin.color("&f/" + label + " top &8- &7this month's top voters"));
        }
        // The browse line needs both the feature and the permission, the same rule onCommand and
        // tab completion apply.
        if (browse != null && sender.hasPermission("votingsite.explorer")) {
            sender.sendMessage(VotingSitePlugin.color("&f/" + label + " browse &8- &7browse servers in game"));
        }
        if (sender.hasPermission("votingsite.claim")) {
            sender.sendMessage(VotingSitePlugin.color("&f/" + label + " claim <code> &8- &7confirm you own this listing (operators only)"));
        }
        if (sender.hasPermission("votingsite.admin")) {
            sender.sendMessage(VotingSitePlugin.color("&8/votingsite &8- admin: reload, testvote, poll, status"));
        }
    }

    /**
     * Returns true so Bukkit does not also print the command's usage text after the denial.
     */
    private boolean deny(CommandSender sender) {
        sender.sendMessage(VotingSitePlugin.color("&cYou do not have permission to do that."));
        return true;
    }

    /**
     * Names that are commonly claimed by other plugins and are never registered as aliases: Bukkit
     * decides a same-name conflict by load order, so taking one silently breaks the other plugin.
     */
    private static final List<String> NEVER_CLAIM = List.of(
        "vote", "votes", "v", "voting", "votelinks", "votetop", "toplist",
        "server", "servers", "browse", "serverlist",
        "list", "hub", "lobby");

    /**
     * Registers names from the {@code command.aliases} config list.
     *
     * <p>An alias shares its target's permission and tab completion.
     *
     * <p>Names are taken only where they are not already taken: a name something else provides is left
     * to that something else, and names in {@link #NEVER_CLAIM} are always refused.
     */
    public static void registerAliases(VotingSitePlugin plugin, PluginCommand primary) {
        List<String> requested = plugin.getConfig().getStringList("command.aliases");
        if (requested.isEmpty()) return;
        final CommandMap map = commandMap(plugin);
        if (map == null) {
            plugin.getLogger().warning("This server does not expose a command map, so command.aliases cannot be registered. /seltelix still works.");
            return;
        }
        for (String raw : requested) {
            // Names are normalised before any check, so " Vote " becomes "vote" and is still
            // refused; a null entry becomes empty and is skipped.
            String name = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT).replace(" ", "");
            // The primary name is already registered and is never re-added as an alias.
            if (name.isEmpty() || name.equals(PRIMARY)) continue;
            if (NEVER_CLAIM.contains(name)) {
                plugin.getLogger().warning("Refusing to register '/" + name + "' as an alias: that name is claimed by common "
                    + "plugins and taking it breaks them in ways nobody notices. Pick something specific to your server.");
                continue;
            }
            // This check runs after the NEVER_CLAIM check, so a refused name logs the refusal even
            // when nothing else owns it.
            if (map.getCommand(name) != null) {
                // Already taken. Left untouched on purpose: overwriting the existing command would break
                // whatever else answers to that name.
                plugin.getLogger().warning("Not registering '/" + name + "': something on this server already provides it. "
                    + "/seltelix is unaffected.");
                continue;
            }
            try {
                // The plugin name is the fallback prefix, so the alias stays reachable as
                // "/<plugin>:<name>".
                map.register(name, plugin.getName().toLowerCase(Locale.ROOT), new Alias(name, primary));
                plugin.getLogger().info("Registered '/" + name + "' as an alias of /seltelix.");
            } catch (Throwable ex) {
                // An alias is a convenience. Its failure must not cost the command the server asked for.
                plugin.getLogger().warning("Could not register '/" + name + "': " + ex.getMessage());
            }
        }
    }

    /** Reads the server's command map reflectively; null when it is not available. */
    private static CommandMap commandMap(VotingSitePlugin plugin) {
        try {
            // Looked up reflectively because the server class, not the Bukkit API, exposes
            // getCommandMap; any failure yields null.
            Object map = Bukkit.getServer().getClass().getMethod("getCommandMap").invoke(Bukkit.getServer());
            return map instanceof CommandMap cm ? cm : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * A name that runs {@code /seltelix}.
     *
     * <p>Execution and tab completion are delegated to the target {@link PluginCommand}; its description,
     * usage, permission and permission message are copied when the alias is created.
     */
    private static final class Alias extends Command {
        private final PluginCommand target;

        private Alias(String name, PluginCommand target) {
            // The alias has no aliases of its own, so each configured name is registered exactly
            // once.
            super(name, target.getDescription(), target.getUsage(), List.of());
            this.target = target;
            setPermission(target.getPermission());
            setPermissionMessage(target.getPermissionMessage());
        }

        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
            // Going through the PluginCommand applies its permission check and its executor, so an
            // alias behaves like /seltelix.
            return target.execute(sender, label, args);
        }

        @Override
        public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
            return target.tabComplete(sender, alias, args);
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // With zero or one argument the subcommand names are offered, filtered by permission and
        // by the typed prefix.
        if (args.length <= 1) {
            String prefix = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
            List<String> out = new ArrayList<>();
            if (sender.hasPermission("votingsite.vote") && "vote".startsWith(prefix)) out.add("vote");
            if (sender.hasPermission("votingsite.votes") && "top".startsWith(prefix)) out.add("top");
            if (browse != null && sender.hasPermission("votingsite.explorer") && "browse".startsWith(prefix)) out.add("browse");
            if (sender.hasPermission("votingsite.claim") && "claim".startsWith(prefix)) out.add("claim");
            return out;
        }
        // Only the "browse" name forwards completion; "servers" and "list" run the browser but get
        // no completions.
        if (args[0].equalsIgnoreCase("browse") && browseTab != null) {
            // The browser completer sees the arguments after "browse", matching what its executor
            // receives.
            return browseTab.onTabComplete(sender, command, alias, Arrays.copyOfRange(args, 1, args.length));
        }
        return List.of();
    }
}
