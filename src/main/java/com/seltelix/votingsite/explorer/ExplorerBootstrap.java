/*
 * Holds the explorer's services in static fields and wires them up once. install builds the
 * config, API, transfer and telemetry services, registers listeners, hooks the command into the
 * router and starts the probes. Later calls go through reload, which refreshes state without
 * registering anything again. install and reload hand off to each other based on the installed
 * flag, so either can be called first.
 */
package com.seltelix.votingsite.explorer;

import com.seltelix.votingsite.VotingSitePlugin;

import org.bukkit.Bukkit;

/**
 * The explorer's switchboard: creates the explorer services, registers their listeners and hooks
 * the browser command into the plugin's /seltelix router.
 */
public final class ExplorerBootstrap {

    private static ExplorerConfig config;
    private static ExplorerApi api;
    private static TransferService transfers;
    private static TelemetryService telemetry;
    private static boolean installed;

    private ExplorerBootstrap() {
    }

    public static void install(VotingSitePlugin plugin) {
        if (installed) {
            reload(plugin);
            return;
        }
        config = new ExplorerConfig(plugin);
        api = new ExplorerApi(plugin, config);
        transfers = new TransferService(plugin, config);
        // TelemetryService is built last because it takes both the API and the transfer service.
        telemetry = new TelemetryService(plugin, config, api, transfers);

        Bukkit.getPluginManager().registerEvents(new ExplorerMenu.Clicks(transfers), plugin);
        Bukkit.getPluginManager().registerEvents(telemetry, plugin);

        if (plugin.router() == null) {
            plugin.getLogger().warning("The /seltelix command is not registered - "
                    + "the server browser is loaded but nothing can open it.");
        } else {
            ExplorerCommand executor = new ExplorerCommand(plugin, config, api, transfers, telemetry);
            plugin.router().browser(executor, executor);
        }

        // Probe outbound transfer support and read accepts-transfers.
        transfers.logCapability();
        transfers.refreshAcceptsTransfers();
        api.refreshOwnListing();
        telemetry.start();

        if (!config.browserEnabled()) {
            plugin.getLogger().info("Server browser is disabled in explorer.yml (browser.enabled).");
        } else if (!api.canBrowse()) {
            plugin.getLogger().warning("Server browser is on but the site address is not usable - "
                    + "/seltelix browse will tell players so.");
        }
        // Set only after registration, so any later install becomes a reload and listeners are
        // never registered twice.
        installed = true;
    }

    /** Reloads config and refreshes state. Never re-registers listeners or commands. */
    public static void reload(VotingSitePlugin plugin) {
        if (!installed) {
            install(plugin);
            return;
        }
        config.reload();
        api.clearCache();
        transfers.refreshAcceptsTransfers();
        api.refreshOwnListing();
        telemetry.start();
    }

    public static void shutdown() {
        // The null checks let shutdown run even if install never did.
        if (telemetry != null) telemetry.stop();
        if (transfers != null) transfers.cancelAll();
    }

    public static ExplorerConfig config() {
        // Null until install has run.
        return config;
    }
}
