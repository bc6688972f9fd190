/*
 * Holds one login's identity, token, expiry times, permissions and server ids, normalized once in
 * the constructor. Strings are trimmed and null becomes empty; permission and server names are
 * also lowercased, deduplicated and stored as unmodifiable sets. hasPermission and hasServer look
 * names up in those sets, and isExpired compares both expiry strings with the current time.
 */
package x;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

public final class Session {
    final String userId;
    public final String username;
    public final String displayName;
    public final String sessionId;
    public final String token;
    final String deviceId;
    final String expiresAt;
    private final String licenseExpiresAt;
    final Set<String> permissions;
    public final Set<String> servers;
    private final URI baseUri;
    public final int heartbeatSeconds;
    public final boolean active;

    public Session(String userId, String username, String displayName, String sessionId, String token,
                   String deviceId, String expiresAt, String licenseExpiresAt, Set<String> permissions,
                   Set<String> servers, URI baseUri, int heartbeatSeconds) {
        this.userId = trimOrEmpty(userId);
        this.username = trimOrEmpty(username);
        // A blank display name falls back to the username, so it is empty only when the username
        // is.
        this.displayName = trimOrEmpty(displayName).isBlank() ? this.username : trimOrEmpty(displayName);
        this.sessionId = trimOrEmpty(sessionId);
        this.token = trimOrEmpty(token);
        this.deviceId = trimOrEmpty(deviceId);
        this.expiresAt = trimOrEmpty(expiresAt);
        this.licenseExpiresAt = trimOrEmpty(licenseExpiresAt);
        LinkedHashSet<String> normalizedPermissions = new LinkedHashSet<>();
        // Expects non-null sets, which toSession always supplies. The Set.copyOf below keeps the
        // values but not the LinkedHashSet's order.
        for (String value : permissions) {
            String normalized = trimOrEmpty(value).toLowerCase(Locale.ROOT);
            if (!normalized.isBlank()) normalizedPermissions.add(normalized);
        }
        this.permissions = Set.copyOf(normalizedPermissions);
        LinkedHashSet<String> normalizedServers = new LinkedHashSet<>();
        for (String value : servers) {
            String normalized = trimOrEmpty(value).toLowerCase(Locale.ROOT);
            if (!normalized.isBlank()) normalizedServers.add(normalized);
        }
        this.servers = Set.copyOf(normalizedServers);
        this.baseUri = baseUri;
        // Floors the heartbeat at 60 seconds: 0 from a missing field and 30 both become 60, while
        // 120 stays 120.
        this.heartbeatSeconds = Math.max(60, heartbeatSeconds);
        this.active = true;
    }

    public boolean hasServer(String serverId) {
        String normalized = trimOrEmpty(serverId).toLowerCase(Locale.ROOT);
        if (normalized.isBlank()) return false;
        // A "*" entry grants every non-blank server id.
        if (servers.contains("*")) return true;
        return servers.contains(normalized);
    }

    public boolean hasPermission(String permission) {
        String required = trimOrEmpty(permission).toLowerCase(Locale.ROOT);
        if (required.isBlank()) return true;
        // A blank requirement is always met, and "*" or "admin" grants everything.
        if (permissions.contains("*") || permissions.contains("admin") || permissions.contains(required)) return true;
        // a granted "scope.*" covers every permission below that scope
        for (int dot = required.lastIndexOf('.'); dot > 0; dot = required.lastIndexOf('.', dot - 1)) {
            String scope = required.substring(0, dot) + ".*";
            if (permissions.contains(scope)) return true;
        }
        return false;
    }

    public boolean isExpired() {
        // The session and the license must both be unexpired.
        return isPast(expiresAt) || isPast(licenseExpiresAt);
    }

    private static boolean isPast(String expiresAt) {
        if (expiresAt.isBlank()) return true;
        try {
            // Instant.parse needs ISO-8601 instant text ending in Z. The instant is treated as 15
            // seconds earlier, and a blank or unparsable string counts as past.
            return Instant.now().isAfter(Instant.parse(expiresAt).minusSeconds(15));
        } catch (RuntimeException ex) {
            return true;
        }
    }

    private static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    static String sha256(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(Objects.toString(value, "").getBytes(StandardCharsets.UTF_8));
            // Lowercase hex, 64 characters for the 32-byte digest; null input hashes as empty
            // text.
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException("SHA-256 is unavailable", ex);
        }
    }
}
