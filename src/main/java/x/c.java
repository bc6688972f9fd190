package x;

import java.net.URI;
import java.time.Duration;

/**
 * The client config that callers build. No address is fixed in code: the caller hands in the
 * auth API's base URI.
 */
public final class c {
    /** The auth API's base URI, e.g. http://127.0.0.1:8765 or https://host/api. */
    public final URI a;
    /** Bounds both the connect and each whole request. */
    public final Duration a_2;
    /** The client version sent with every login. */
    public final String i;

    public c(URI a, Duration a_2, String i) {
        this.a = a;
        this.a_2 = a_2;
        this.i = i;
    }

    /**
     * The URI of path under the base, e.g. "/auth/login" under https://host/api gives
     * https://host/api/auth/login.
     */
    public URI a(String path) {
        return URI.create(a.toString().replaceAll("/+$", "") + path);
    }
}
