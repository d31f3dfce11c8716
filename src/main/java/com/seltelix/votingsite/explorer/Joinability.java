package com.seltelix.votingsite.explorer;

import java.util.List;

import org.bukkit.entity.Player;

/**
 * How a server can be reached - the one decision behind the join button, the lore
 * under it, and the word on the icon.
 *
 * <pre>
 *   TRANSFER  a transfer is available      instant join
 *   ADDRESS   Java, but can't be moved     copy the IP (with the reason)
 *   BEDROCK   Bedrock-only                 copy the Bedrock address
 *   REALM     realm                        the invite link
 *   BROWSER   Eaglercraft                  the operator's link
 * </pre>
 */
public record Joinability(Kind kind, String reason) {

    public enum Kind {
        TRANSFER ("&a", "Instant join",              List.of("ENDER_PEARL"),                "&aClick to join instantly"),
        ADDRESS  ("&b", "Java - copy the IP",        List.of("IRON_DOOR"),                  "&7Click to copy the address"),
        /**
         * Each materials list is tried in order, giving a second name where the first may not
         * exist on some versions.
         */
        BEDROCK  ("&6", "Bedrock only",              List.of("SEA_LANTERN", "GLOWSTONE"),   "&7Bedrock address for your other device"),
        REALM    ("&d", "Realm - invite only",       List.of("FILLED_MAP", "MAP"),          "&7Click for the invite link"),
        BROWSER  ("&e", "Browser (Eaglercraft)",     List.of("COMPASS", "SPYGLASS"),        "&7Click for the operator's link");

        private final String colour;
        private final String badge;
        private final List<String> materials;
        private final String action;

        Kind(String colour, String badge, List<String> materials, String action) {
            this.colour = colour;
            this.badge = badge;
            this.materials = materials;
            this.action = action;
        }

        public String colour() { return colour; }
        public String badge() { return badge; }
        public List<String> materials() { return materials; }
        public String action() { return action; }

        /** Whether choosing this moves the player to the server. */
        public boolean movesPlayer() {
            return this == TRANSFER;
        }
    }

    /**
     * Order matters: a realm code wins over the platform, and only Java-reachable listings reach
     * the transfer check, whose null reason means a transfer is allowed.
     */
    public static Joinability of(Player player, ServerEntry server, TransferService transfers) {
        if (server.isRealm()) return new Joinability(Kind.REALM, "");
        if (server.isBrowserOnly()) return new Joinability(Kind.BROWSER, "");
        if (server.isBedrockOnly()) return new Joinability(Kind.BEDROCK, "");
        String denied = transfers.unavailableReason(player, server);
        // The denial reason is kept so the copy-the-IP lore can explain why no instant join is
        // offered.
        return denied == null
                ? new Joinability(Kind.TRANSFER, "")
                : new Joinability(Kind.ADDRESS, denied);
    }

    /** True only when the card should promise an instant join. */
    public boolean instant() {
        return kind == Kind.TRANSFER;
    }
}
