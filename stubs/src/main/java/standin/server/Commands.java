// The stand-in server's command map, and the permissions plugin.yml declares.
package standin.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.Command;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;

final class Commands implements CommandMap {
    /** A permission from plugin.yml: who has it by default ("true", "false", "op", "not op") and its children. */
    record Permission(String fallback, Map<String, Boolean> children) { }

    private final Map<String, Command> known = new ConcurrentHashMap<>();
    final Map<String, Permission> permissions = new ConcurrentHashMap<>();

    @Override
    public boolean register(String label, String fallbackPrefix, Command command) {
        label = label.toLowerCase(Locale.ROOT).trim();
        fallbackPrefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        // Clashing aliases stay on the command's list here, while SimpleCommandMap removes them;
        // nor does this stub set the command's label or call Command.register, so the command
        // never counts as registered.
        boolean registered = add(label, fallbackPrefix, command);
        for (String alias : command.getAliases()) add(alias.toLowerCase(Locale.ROOT).trim(), fallbackPrefix, command);
        return registered;
    }

    private boolean add(String label, String fallbackPrefix, Command command) {
        known.put(fallbackPrefix + ":" + label, command);
        // Whoever took a bare label first keeps it here; SimpleCommandMap lets a command's main
        // label replace another command's alias.
        return known.putIfAbsent(label, command) == null;
    }

    @Override
    public Command getCommand(String name) {
        return known.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean dispatch(CommandSender sender, String commandLine) throws CommandException {
        String[] words = commandLine.split(" ");
        if (words.length == 0) return false;
        String label = words[0].toLowerCase(Locale.ROOT);
        Command target = getCommand(label);
        if (target == null) return false;
        try {
            target.execute(sender, label, Arrays.copyOfRange(words, 1, words.length));
        } catch (CommandException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new CommandException("Unhandled exception executing '" + commandLine + "' in " + target.getName(), ex);
        }
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        int space = commandLine.indexOf(' ');
        if (space < 0) {
            String prefix = commandLine.toLowerCase(Locale.ROOT);
            List<String> names = new ArrayList<>();
            for (Map.Entry<String, Command> entry : new TreeMap<>(known).entrySet()) {
                if (entry.getKey().startsWith(prefix) && entry.getValue().testPermissionSilent(sender)) names.add("/" + entry.getKey());
            }
            return names;
        }
        String label = commandLine.substring(0, space);
        Command target = getCommand(label);
        if (target == null || !target.testPermissionSilent(sender)) return null;
        return target.tabComplete(sender, label, commandLine.substring(space + 1).split(" ", -1));
    }

    /** Whether a player, op or not, with {@code explicit} nodes set by `perm`, has {@code node}. */
    boolean has(boolean op, Map<String, Boolean> explicit, String node) {
        Map<String, Boolean> effective = new HashMap<>();
        permissions.forEach((name, permission) -> {
            boolean granted = switch (permission.fallback()) {
                case "true" -> true;
                case "op" -> op;
                case "not op" -> !op;
                default -> false;
            };
            if (granted) grant(effective, name, true, 0);
        });
        explicit.forEach((name, value) -> grant(effective, name, value, 0));
        node = node.toLowerCase(Locale.ROOT);
        Boolean value = effective.get(node);
        // An undeclared node falls back to op, as Bukkit's default permission does.
        return value != null ? value : !permissions.containsKey(node) && op;
    }

    private void grant(Map<String, Boolean> effective, String node, boolean value, int depth) {
        effective.put(node, value);
        Permission permission = permissions.get(node);
        if (permission == null || depth > 16) return;
        permission.children().forEach((child, childValue) -> grant(effective, child, childValue == value, depth + 1));
    }
}
