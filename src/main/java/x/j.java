package x;

import java.util.UUID;
import java.util.prefs.Preferences;

/**
 * The local device identity.
 */
final class j {
    /** The device id. */
    final String r;
    /** The device fingerprint. */
    final String s;

    private j(String r, String s) {
        this.r = r;
        this.s = s;
    }

    /**
     * The device id is a random UUID made on first use and kept in this user's preferences under
     * the package's node. The fingerprint is the SHA-256 hex of this machine's traits.
     */
    static j a() {
        Preferences preferences = Preferences.userNodeForPackage(j.class);
        String deviceId = preferences.get("device_id", "");
        if (deviceId.isBlank()) {
            deviceId = UUID.randomUUID().toString();
            preferences.put("device_id", deviceId);
        }
        return new j(deviceId, Session.sha256(String.join("|",
                System.getProperty("os.name", ""),
                System.getProperty("os.arch", ""),
                System.getProperty("user.name", ""),
                System.getProperty("user.home", ""))));
    }
}
