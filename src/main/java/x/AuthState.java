/*
 * Mirrors an authenticated Session into JVM-wide system properties, so any code can check
 * permissions without holding the Session object. apply writes the properties and switches
 * enforcement on, clear removes them, and allows reads them back on every call. Until apply runs,
 * allows grants everything because enforcement is off.
 */
package x;

import java.time.Instant;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

public final class AuthState {
    public static void apply(Session session) {
        // System.setProperty rejects null values; Session's string fields are never null because
        // its constructor turns null into empty text.
        System.setProperty("vainbot.auth.enforce", "true");
        System.setProperty("vainbot.authenticated", "true");
        System.setProperty("vainbot.auth.userId", session.userId);
        System.setProperty("vainbot.auth.expiresAt", session.expiresAt);
        System.setProperty("vainbot.auth.deviceId", session.deviceId);
        System.setProperty("vainbot.user.name", session.displayName);
        // Only the first 32 hex characters of the token's SHA-256 digest are published, not the
        // token itself.
        System.setProperty("vainbot.user.token", Session.sha256(session.token).substring(0, 32));
        System.setProperty("vainbot.user.permissions", String.join(",", session.permissions));
        System.setProperty("vainbot.user.servers", String.join(",", session.servers));
    }

    public static void clear() {
        System.clearProperty("vainbot.auth.enforce");
        System.clearProperty("vainbot.authenticated");
        System.clearProperty("vainbot.auth.userId");
        System.clearProperty("vainbot.auth.expiresAt");
        System.clearProperty("vainbot.auth.deviceId");
        System.clearProperty("vainbot.user.name");
        System.clearProperty("vainbot.user.token");
        System.clearProperty("vainbot.user.permissions");
        System.clearProperty("vainbot.user.servers");
    }

    public static boolean allows(String permission) {
        if (!Boolean.getBoolean("vainbot.auth.enforce")) return true;
        // Expiry is rechecked from the stored string on each call, so permissions lapse on their
        // own once the session ends.
        if (!Boolean.getBoolean("vainbot.authenticated") || sessionExpired()) return false;

        String required = permission.trim().toLowerCase(Locale.ROOT);
        if (required.isBlank()) return true;

        // Re-parsed from the comma-joined property each time. Entries are trimmed and lowercased
        // the way Session stores them, and empty pieces such as those from ",," are dropped.
        Set<String> granted = Arrays.stream(
                System.getProperty("vainbot.user.permissions", "").split(","))
                .map(p -> p.trim().toLowerCase(Locale.ROOT))
                .filter(p -> !p.isBlank())
                .collect(Collectors.toUnmodifiableSet());
        if (granted.contains("*") || granted.contains("admin") || granted.contains(required)) return true;
        // a granted "scope.*" covers every permission below that scope
        for (int dot = required.lastIndexOf('.'); dot > 0; dot = required.lastIndexOf('.', dot - 1)) {
            if (granted.contains(required.substring(0, dot) + ".*")) return true;
        }
        return false;
    }

    private static boolean sessionExpired() {
        String value = System.getProperty("vainbot.auth.expiresAt", "");
        if (value.isBlank()) return true;
        try {
            // Treats the session as expired 15 seconds early, matching Session.isPast; a blank or
            // unparsable value also counts as expired.
            return Instant.now().isAfter(Instant.parse(value).minusSeconds(15));
        } catch (RuntimeException ignored) {
            return true;
        }
    }
}
