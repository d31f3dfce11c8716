package com.seltelix.votingsite.explorer;

import com.seltelix.votingsite.Json;
import com.seltelix.votingsite.TaskHandle;
import com.seltelix.votingsite.Tasks;
import com.seltelix.votingsite.VotingSitePlugin;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Reports the statistics the site's Explorer shows for this server.
 * Every piece is switched on its own in the config; the chat sample only
 * runs when explicitly enabled.
 */
public final class TelemetryService implements Listener {

    private final VotingSitePlugin plugin;
    private final ExplorerConfig config;
    private final ExplorerApi api;
    private final TransferService transfers;
    private TaskHandle task;

    /** One buffered chat line. */
    private record Sample(long at, String name, String text) { }

    private final Deque<Sample> chatBuffer = new ArrayDeque<>();
    /**
     * Chat events arrive on async threads, so the counter must be atomic.
     */
    private final AtomicLong chatSeen = new AtomicLong();
    private long lastNoticeAt;

    // Logged once rather than on every report - a missing dependency does not
    // fix itself while the server runs.
    private boolean vaultWarned;
    private boolean tpsWarned;
    private boolean economyMissingWarned;

    /** Only external links are stripped. */
    private static final Pattern LINK =
            Pattern.compile("(?i)\\b(?:https?://|www\\.)\\S+");

    public TelemetryService(VotingSitePlugin plugin, ExplorerConfig config, ExplorerApi api,
                            TransferService transfers) {
        this.plugin = plugin;
        this.config = config;
        this.api = api;
        this.transfers = transfers;
    }

    /** Starts reporting; a no-op when nothing is enabled. */
    public void start() {
        // Cancels any running timer and empties the buffer first, so calling start() again never
        // leaves two timers reporting.
        stop();

        // A pending claim token has to reach the site for the claim to advance,
        // so it travels even with every report switched off.
        boolean wanted = config.anyReportEnabled() || config.reportCapabilities()
                || !api.claimToken().isEmpty();
        if (!wanted) return;

        if (!api.canAuthenticate()) {
            plugin.getLogger().warning("Telemetry is enabled but site.api-key is not set - nothing will be sent.");
            return;
        }

        List<String> parts = new ArrayList<>();
        if (config.reportCapabilities()) parts.add("capabilities");
        if (config.reportPlayers()) parts.add("players");
        if (config.reportTps()) parts.add("tps");
        if (config.reportBaltop()) parts.add("baltop");
        if (config.reportChat()) parts.add("chat(1-in-" + config.chatSampleOneIn()
                + (config.chatIncludeNames() ? ", with names" : ", anonymous") + ")");
        if (!api.claimToken().isEmpty()) parts.add("claim-token");
        plugin.getLogger().info("Telemetry every " + config.reportIntervalSeconds() + "s: "
                + String.join(", ", parts));

        // The one piece of text content that leaves the server - say so plainly.
        if (config.reportChat()) {
            plugin.getLogger().warning("report.chat is ON: a sample of public chat leaves this "
                    + "server. You are the data controller for it - see docs/EXPLORER.md.");
        }

        // Converts seconds to server ticks at 20 per second; for example 300 s becomes 6000 ticks.
        // The 200-tick initial delay holds the first report back by 10 s.
        long period = config.reportIntervalSeconds() * 20L;
        task = Tasks.globalTimer(plugin, this::report, 200L, period);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        // Chat handlers add to the buffer from other threads, so every access goes through this
        // lock.
        synchronized (chatBuffer) {
            chatBuffer.clear();
        }
    }

    /** Sends one report. */
    public void report() {
        StringBuilder body = new StringBuilder();
        // Always the first member, so every later member() call is preceded by a comma.
        member(body, "\"sent_at\":" + System.currentTimeMillis() / 1000);

        if (config.reportCapabilities()) {
            member(body, "\"plugin_version\":" + Json.quote(plugin.getDescription().getVersion()));
            member(body, "\"transfer_supported\":"
                    + (transfers.apiSupported() && config.transferEnabled()));

            Boolean accepts = transfers.acceptsTransfers();
            if (accepts != null) {
                member(body, "\"accepts_transfers\":" + accepts);
            }
            member(body, "\"online_mode\":" + Bukkit.getOnlineMode());
        }

        if (config.reportPlayers()) {
            member(body, "\"players\":{\"online\":" + Bukkit.getOnlinePlayers().size()
                    + ",\"max\":" + Bukkit.getMaxPlayers() + "}");
        }

        if (config.reportTps()) {
            String tps = tps();
            if (tps != null) member(body, "\"tps\":" + tps);
        }

        if (config.reportBaltop()) {
            String baltop = baltop();
            if (baltop != null) member(body, "\"baltop\":" + baltop);
        }

        if (config.reportChat()) {
            // The buffer is drained before sending, so a failed send drops this
            // window's sample instead of holding chat indefinitely.
            member(body, "\"chat\":" + drainChat());
            broadcastNoticeIfDue();
        }

        // Deliver the claim code the player was shown, if the API has not
        // acknowledged it yet. Sent only while unacknowledged, so a live token
        // does not ride along in every report.
        String claimToken = api.claimToken();
        // A token that differs from the last acknowledged one is sent again, so a newly issued
        // claim code travels even after an earlier one was confirmed.
        boolean sendingClaimToken = !claimToken.isEmpty()
                && !claimToken.equals(lastAckedClaimToken);
        if (sendingClaimToken) {
            member(body, "\"claim_token\":" + Json.quote(claimToken));
        }

        api.postTelemetry(body.toString(), (result, failure) -> {
            if (failure != null) {
                // Only reported in debug mode.
                if (plugin.debug()) plugin.getLogger().warning("Telemetry failed: " + failure);
                return;
            }
            // The site saw the code - stop resending it.
            if (sendingClaimToken && result != null && result.claimAcked()) {
                // The callback may run on another thread, which is why this field is volatile.
                // Storing the token here stops it from being sent in the next reports.
                lastAckedClaimToken = claimToken;
                plugin.getLogger().info(
                        "Sent the pending claim code back to the site - check the claim page there, "
                        + "it confirms within a few seconds.");
            }
        });
    }

    /** The token most recently confirmed received by the API. */
    private volatile String lastAckedClaimToken = "";

    // --- TPS ---

    /**
     * Reads 1, 5 and 15 minute TPS, either through a public getter or the
     * server internals.
     *
     * @return a compact JSON object, or null when this server cannot say
     */
    private String tps() {
        double[] recent = readTps();
        // Fewer than three values cannot fill the 1m, 5m and 15m slots, so they are treated the
        // same as no reading at all.
        if (recent == null || recent.length < 3) {
            if (!tpsWarned) {
                tpsWarned = true;
                plugin.getLogger().info("This server does not expose its TPS - TPS will not be reported.");
            }
            return null;
        }
        return "{\"1m\":" + round(recent[0]) + ",\"5m\":" + round(recent[1])
                + ",\"15m\":" + round(recent[2]) + "}";
    }

    /** Returns the server's recent TPS values, or null when they cannot be read. */
    private static double[] readTps() {
        Object server = Bukkit.getServer();

        // A public getTPS() where the server has one.
        try {
            // Throwable is caught so that a missing method, an access error or a return type that
            // is not double[] all fall through to the next attempt.
            return (double[]) server.getClass().getMethod("getTPS").invoke(server);
        } catch (Throwable ignored) { }

        // Otherwise the recentTps field on the internal server object.
        try {
            Object nms = server.getClass().getMethod("getServer").invoke(server);
            // recentTps is read as a public field. If either lookup fails, the method returns
            // null.
            return (double[]) nms.getClass().getField("recentTps").get(nms);
        } catch (Throwable ignored) { }

        return null;
    }

    // --- Balance leaderboard ---

    /**
     * Reads balances through Vault, looked up reflectively so Vault is only
     * touched while report.baltop is on.
     *
     * @return a JSON array of {@code {username, balance}}, highest first, or null
     */
    private String baltop() {
        Class<?> economyClass;
        try {
            economyClass = Class.forName("net.milkbowl.vault.economy.Economy");
        } catch (ClassNotFoundException ignored) {
            if (!vaultWarned) {
                vaultWarned = true;
                plugin.getLogger().warning("report.baltop is on but Vault is not installed"
                        + " - balances will not be reported.");
            }
            return null;
        }

        Object economy;
        Method getBalance;
        try {
            RegisteredServiceProvider<?> registration = Bukkit.getServicesManager().getRegistration(economyClass);
            // No registration and a registration without a provider are both treated as "no
            // economy".
            economy = registration == null ? null : registration.getProvider();
            if (economy == null) {
                if (!economyMissingWarned) {
                    economyMissingWarned = true;
                    plugin.getLogger().warning(
                            "report.baltop is on but no economy plugin is registered with Vault.");
                }
                return null;
            }
            getBalance = economyClass.getMethod("getBalance", OfflinePlayer.class);
        } catch (ReflectiveOperationException | RuntimeException error) {
            plugin.getLogger().warning("Vault economy hook failed: "
                    + error.getClass().getSimpleName() + " - balances will not be reported.");
            return null;
        }

        // With offline players included, every player the server has seen is queried, so the cost
        // grows with the server's history.
        OfflinePlayer[] candidates = config.baltopIncludeOffline()
                ? Bukkit.getOfflinePlayers()
                : Bukkit.getOnlinePlayers().toArray(new OfflinePlayer[0]);

        List<Object[]> rows = new ArrayList<>();
        for (OfflinePlayer player : candidates) {
            String name = player.getName();
            // Players without a usable name are skipped, because the site lists rows by username.
            if (name == null || name.isBlank()) continue;
            try {
                Object balance = getBalance.invoke(economy, player);
                // Only numeric balances are kept; any other return value drops that player.
                if (balance instanceof Number number) {
                    rows.add(new Object[]{name, number.doubleValue()});
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // One player failing should not sink the whole board.
            }
        }

        // Negating the balance gives highest-first order. For example, 500 and 120 sort as -500,
        // -120. List.sort is stable, so equal balances keep their candidate order.
        rows.sort(Comparator.comparingDouble((Object[] row) -> -(double) row[1]));

        StringBuilder out = new StringBuilder("[");
        // Capped by both the configured size and the rows found. A size of zero or less yields an
        // empty array.
        int limit = Math.min(config.baltopSize(), rows.size());
        for (int i = 0; i < limit; i++) {
            if (i > 0) out.append(',');
            out.append("{\"username\":").append(Json.quote((String) rows.get(i)[0]))
                    .append(",\"balance\":").append(round((double) rows.get(i)[1])).append('}');
        }
        return out.append(']').toString();
    }

    // --- Chat sampling ---

    /**
     * Buffers one chat message when this one is in the sample. Runs in the chat
     * handler, so it should stay cheap.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        if (!config.reportChat()) return;

        Player speaker = event.getPlayer();

        // Players with this permission are never sampled.
        if (speaker.hasPermission("votingsite.explorer.chat-exempt")) return;

        // Cancelled is not the whole story: another plugin can redirect a
        // message to private channels while leaving the event uncancelled, and
        // that text must not reach a public site. A message that does not reach
        // every online player is treated as not public.
        if (event.getRecipients().size() < Bukkit.getOnlinePlayers().size()) return;

        // Sample before any text work - most messages should cost no more than this.
        if (chatSeen.incrementAndGet() % config.chatSampleOneIn() != 0) return;

        // Colour codes are removed before the emptiness and blocklist checks, so a message that is
        // only colour codes counts as empty.
        String text = ChatColor.stripColor(event.getMessage()).trim();
        if (text.isEmpty() || blocked(text)) return;

        if (config.chatStripLinks()) {
            // Link replacement happens before truncation, so each "[link]" counts toward the
            // maximum length.
            text = LINK.matcher(text).replaceAll("[link]");
        }
        if (text.length() > config.chatMaxLength()) {
            text = text.substring(0, config.chatMaxLength());
        }

        Sample sample = new Sample(System.currentTimeMillis() / 1000,
                config.chatIncludeNames() ? speaker.getName() : "", text);

        synchronized (chatBuffer) {
            // A loop rather than a single poll, so that after the buffer size is lowered in the
            // config the buffer shrinks to the new limit. The oldest lines are evicted first.
            while (chatBuffer.size() >= config.chatBufferSize()) {
                chatBuffer.pollFirst();
            }
            chatBuffer.addLast(sample);
        }
    }

    private boolean blocked(String text) {
        // Blocklist entries, which ExplorerConfig lower-cases, are matched as substrings against
        // the lowercased text.
        String lowered = text.toLowerCase(Locale.ROOT);
        for (String word : config.chatBlocklist()) {
            if (lowered.contains(word)) return true;
        }
        return false;
    }

    private String drainChat() {
        List<Sample> samples;
        synchronized (chatBuffer) {
            // The buffer is copied and cleared under the lock. The JSON is then built outside it,
            // so chat threads wait only for the copy.
            samples = new ArrayList<>(chatBuffer);
            chatBuffer.clear();
        }

        StringBuilder out = new StringBuilder("{\"window_seconds\":")
                .append(config.reportIntervalSeconds())
                .append(",\"sample_one_in\":").append(config.chatSampleOneIn())
                .append(",\"include_names\":").append(config.chatIncludeNames())
                .append(",\"messages\":[");
        for (int i = 0; i < samples.size(); i++) {
            Sample sample = samples.get(i);
            if (i > 0) out.append(',');
            out.append("{\"t\":").append(sample.at());
            // Names are checked again at send time, so if names were switched off after lines were
            // buffered, those names still do not leave the server.
            if (config.chatIncludeNames() && !sample.name().isEmpty()) {
                out.append(",\"username\":").append(Json.quote(sample.name()));
            }
            out.append(",\"text\":").append(Json.quote(sample.text())).append('}');
        }
        return out.append("]}").toString();
    }

    /** The transparency notice - shown in chat so no one is sampled unknowing. */
    private void broadcastNoticeIfDue() {
        String notice = config.chatNotice();
        if (notice.isEmpty()) return;

        long now = System.currentTimeMillis();
        // lastNoticeAt starts at 0, so the first report with chat on always broadcasts. For
        // example, 30 minutes gives a gap of 1,800,000 ms.
        if (now - lastNoticeAt < config.chatNoticeMinutes() * 60_000L) return;
        lastNoticeAt = now;

        for (Player player : Bukkit.getOnlinePlayers()) {
            player.sendMessage(notice);
        }
    }

    // --- Helpers ---

    private static void member(StringBuilder body, String member) {
        // Separates members with commas. The caller supplies only the members, with no surrounding
        // braces added here.
        if (body.length() > 0) body.append(',');
        body.append(member);
    }

    private static String round(double value) {
        // Locale.ROOT keeps a dot as the decimal mark whatever the server locale, so the output
        // stays valid JSON. For example, 12.3456 becomes "12.35".
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /** Messages currently buffered. */
    public int bufferedChatLines() {
        // Locked for the same reason, since async chat threads may be changing the size.
        synchronized (chatBuffer) {
            return chatBuffer.size();
        }
    }
}
