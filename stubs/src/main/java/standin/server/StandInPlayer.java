// A player on the stand-in server: no body, no world, but a name, uuid, address, permissions and inventories.
package standin.server;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.net.InetSocketAddress;
import java.util.UUID;
import java.util.function.Consumer;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;

import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final InetSocketAddress address;
    private final int protocol;
    private final boolean playedBefore;
    private final StandInInventory.Players inventory = new StandInInventory.Players(this);
    private final StandInInventory.View ownView;
    private volatile StandInInventory.View view;
    private volatile boolean online = true;

    StandInPlayer(StandInServer server, String name, UUID uuid, InetSocketAddress address, int protocol, boolean playedBefore) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.address = address;
        this.protocol = protocol;
        this.playedBefore = playedBefore;
        // With nothing opened, a player looks at their own inventory over the crafting grid.
        this.ownView = new StandInInventory.View(this, new StandInInventory(InventoryType.CRAFTING, this, 5, null), inventory, "Crafting");
        this.view = ownView;
    }

    void leave() { online = false; }
    boolean hasMenuOpen() { return view != ownView; }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    @Override public Player getPlayer() { return online ? this : null; }
    @Override public InetSocketAddress getAddress() { return address; }
    @Override public int getProtocolVersion() { return protocol; }
    @Override public boolean isOp() { return server.isOp(name); }
    @Override public boolean hasPermission(String node) { return server.commands.has(isOp(), server.explicitPermissions(name), node); }
    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public InventoryView getOpenInventory() { return view; }
    /**
     * This body is empty because there is no client to resend the contents to, whereas Bukkit
     * resends the whole inventory.
     */
    @Override public void updateInventory() { }

    @Override
    public void sendMessage(String message) {
        if (online && message != null) server.print("[" + name + "] ", message);
    }

    @Override
    public InventoryView openInventory(Inventory top) {
        if (!online) return null;
        // No InventoryOpenEvent is called, so no handler can cancel the opening, unlike Bukkit,
        // which calls it before the view changes.
        closeInventory();
        String title = top instanceof StandInInventory own ? own.title : top.getType().getDefaultTitle();
        view = new StandInInventory.View(this, top, inventory, title);
        return view;
    }

    @Override
    public void closeInventory() {
        StandInInventory.View open = view;
        if (open == ownView) return;
        server.plugins.callEvent(new InventoryCloseEvent(open));
        // A handler may already have opened another inventory; only the one closed here goes.
        if (view == open) view = ownView;
    }

    @Override
    public void transfer(String host, int port) {
        server.out("[server] " + name + " transferred to " + host + ":" + port);
        // The player leaves at once here, whereas a real server only sends the transfer packet and
        // the client disconnects itself.
        server.quit(this);
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(BaseComponent component) {
                sendMessage(new BaseComponent[] {component});
            }

            @Override
            public void sendMessage(BaseComponent... components) {
                if (!online) return;
                StringBuilder text = new StringBuilder();
                ClickEvent click = null;
                for (BaseComponent component : components) {
                    text.append(component.toPlainText());
                    // Only the first click event, searched depth first, is printed with the
                    // flattened text, whereas a real client keeps each component's own click
                    // action.
                    if (click == null) click = clickOf(component);
                }
                String suffix = click == null ? "" : " <" + click.getAction() + " " + click.getValue() + ">";
                server.print("[" + name + "] ", text + suffix);
            }
        };
    }

    private static ClickEvent clickOf(BaseComponent component) {
        if (component.getClickEvent() != null) return component.getClickEvent();
        if (component.getExtra() == null) return null;
        for (BaseComponent child : component.getExtra()) {
            ClickEvent click = clickOf(child);
            if (click != null) return click;
        }
        return null;
    }

    @Override
    public EntityScheduler getScheduler() {
        return new EntityScheduler() {
            @Override
            public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
                return runDelayed(plugin, task, retired, 1);
            }

            @Override
            public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
                // A player who has left has a retired scheduler: nothing is scheduled.
                return online ? server.scheduler.schedule(plugin, task, delayTicks, 0, false, StandInPlayer.this, retired) : null;
            }
        };
    }
}
