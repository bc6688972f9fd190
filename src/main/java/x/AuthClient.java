/*
 * Logs a user in and out against a remote auth API over HTTP, and every successful reply arrives
 * as a payload/signature envelope. login builds a LoginRequest, and call sends it through post.
 * call then passes the envelope to the lazily created g and parses what it returns into
 * AuthResponse, which toSession turns into a Session. Non-2xx replies become exceptions through
 * rejectionFor, which prefers the message inside a signed error body. One HttpClient and one
 * shared ObjectMapper serve every call.
 */
package x;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import lombok.SneakyThrows;

import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public final class AuthClient {
    public record DeviceInfo(
            @JsonProperty("session_id") String sessionId,
            @JsonProperty("device_id") String deviceId,
            @JsonProperty("device_fingerprint") String deviceFingerprint,
            @JsonProperty("client_version") String clientVersion,
            @JsonProperty("client_hash") String clientHash,
            @JsonProperty("nonce") String nonce
    ) {}

    public final c config;
    public final boolean enforce;
    /**
     * Shared by every instance and set to ignore unknown properties, so extra fields in a server
     * reply don't make parsing fail.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final HttpClient httpClient;
    private g verifier;

    public AuthClient(c config) {
        // Redirects are never followed, so a 3xx reply reaches post as a non-2xx status and is
        // reported through rejectionFor. The same config value sets both the connect timeout here
        // and the per-request timeout in post.
        this(config, HttpClient.newBuilder()
                .connectTimeout(config.a_2)
                .followRedirects(HttpClient.Redirect.NEVER)
                .build());
    }

    private AuthClient(c config, HttpClient httpClient) {
        this.config = config;
        this.httpClient = httpClient;
        this.verifier = null; // built on first use — see verifier()
        this.enforce = false;
    }

    /**
     * Shape of the JSON behind a verified envelope. toSession requires ok, user, session and
     * license, and it reads a null permissions or servers list as empty.
     */
    public record AuthResponse(
            @JsonProperty("ok") boolean ok,
            @JsonProperty("message") String message,
            @JsonProperty("user") UserInfo user,
            @JsonProperty("session") SessionInfo session,
            @JsonProperty("license") LicenseInfo license,
            @JsonProperty("permissions") List<String> permissions,
            @JsonProperty("servers") List<ServerInfo> servers
    ) {}

    record LicenseInfo(@JsonProperty("expires_at") String expiresAt) {}

    record LoginRequest(
            @JsonProperty("username") String username,
            @JsonProperty("auth_code") String authCode,
            @JsonProperty("device_id") String deviceId,
            @JsonProperty("device_fingerprint") String deviceFingerprint,
            @JsonProperty("client_version") String clientVersion,
            @JsonProperty("client_hash") String clientHash,
            @JsonProperty("os") String os,
            @JsonProperty("nonce") String nonce
    ) {}

    record ServerInfo(
            @JsonProperty("id") String id,
            @JsonProperty("display_name") String displayName
    ) {}

    record UserInfo(
            @JsonProperty("id") String id,
            @JsonProperty("username") String username,
            @JsonProperty("display_name") String displayName
    ) {}

    /**
     * A missing heartbeat_after_seconds deserializes as 0, which the Session constructor raises to
     * 60.
     */
    record SessionInfo(
            @JsonProperty("id") String id,
            @JsonProperty("token") String token,
            @JsonProperty("expires_at") String expiresAt,
            @JsonProperty("heartbeat_after_seconds") int heartbeatAfterSeconds
    ) {}

    /**
     * Outer body of every reply that call accepts; both fields must be non-null before they are
     * passed on.
     */
    record SignedEnvelope(
            @JsonProperty("payload") String payload,
            @JsonProperty("signature") String signature
    ) {}

    record LogoutRequest(
            @JsonProperty("session_id") String sessionId,
            @JsonProperty("device_id") String deviceId,
            @JsonProperty("nonce") String nonce
    ) {}

    @SneakyThrows
    public final Session login(String username, char[] authCode) {
        // A null username becomes empty, so it fails the blank check below just as whitespace-only
        // input does.
        String name = username == null ? "" : username.trim();
        if (name.isBlank()) throw new e("Username is required");
        if (authCode == null || authCode.length == 0) throw new e("Auth code is required");
        j identity = j.a();
        // Copied into a String first, because the array is zeroed on the next line and the request
        // still needs the value.
        String code = new String(authCode);
        Arrays.fill(authCode, '\0'); // wipe the caller's copy of the auth code
        // Login sends no bearer, so post adds no Authorization header. The os field joins name,
        // version and arch with slashes, e.g. "Linux/6.1/amd64", with each part empty when its
        // property is unset. The nonce is a fresh random UUID on each call.
        AuthResponse response = call("/auth/login", new LoginRequest(
                name,
                code,
                identity.r,
                identity.s,
                config.i,
                i.d(),
                String.format(Locale.ROOT, "%s/%s/%s",
                        System.getProperty("os.name", ""),
                        System.getProperty("os.version", ""),
                        System.getProperty("os.arch", "")),
                UUID.randomUUID().toString()), "", AuthResponse.class);
        // identity.r is both sent as device_id and stored in the session, so logout later reports
        // the same id.
        Session session = toSession(response, identity.r);
        // Checked before expiry, so an account without this permission gets this message even when
        // it is also expired.
        if (!session.hasPermission("dashboard")) {
            throw new e("This account does not have dashboard access");
        }
        if (session.isExpired()) {
            throw new e("Subscription or session is expired");
        }
        return session;
    }

    public final void logout(Session session) {
        if (session == null || !session.active) return;
        try {
            // The session token goes as the bearer; the reply body is neither parsed nor passed to
            // g here.
            post("/auth/logout", new LogoutRequest(session.sessionId, session.deviceId,
                    UUID.randomUUID().toString()), session.token);
        } catch (e ignored) {
            // best effort; logout failures are ignored
        }
    }

    /**
     * Every failure surfaces to the caller as e: transport errors, non-2xx status, bad JSON,
     * missing envelope fields, or anything g throws.
     */
    public final <T> T call(String path, Object request, String bearer, Class<T> type)
            throws e {
        SignedEnvelope envelope = parse(post(path, request, bearer), SignedEnvelope.class);
        if (envelope.payload() == null || envelope.signature() == null) {
            throw new e("Auth API returned an unsigned response");
        }
        // The bytes g returns for this payload and signature are decoded as UTF-8 and parsed as
        // the requested type; the payload string itself is never parsed directly.
        byte[] json = verifier().a(envelope.payload(), envelope.signature());
        return parse(new String(json, StandardCharsets.UTF_8), type);
    }

    private String post(String path, Object request, String bearer) throws e {
        try {
            String body = MAPPER.writeValueAsString(request);
            // The body is the request record serialized with the snake_case keys from its
            // @JsonProperty annotations.
            HttpRequest.Builder builder = HttpRequest.newBuilder(config.a(path))
                    .timeout(config.a_2)
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .header("User-Agent", "VainBot/" + config.i)
                    .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));

            // A null or blank bearer leaves the header out, which is how login sends its request
            // without a token.
            if (bearer != null && !bearer.isBlank()) {
                builder.header("Authorization", "Bearer " + bearer);
            }

            HttpResponse<String> response = httpClient.send(builder.build(),
                    HttpResponse.BodyHandlers.ofString());
            // Any status outside 200–299, redirects included, becomes an exception; rejectionFor
            // only builds it, and this line throws it.
            if (response.statusCode() < 200 || response.statusCode() > 299) {
                throw rejectionFor(response.body(), response.statusCode());
            }
            return response.body();
        } catch (IOException ex) {
            throw new e("Auth API is unreachable", ex);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag that the exception cleared, so code further up can still
            // see it.
            Thread.currentThread().interrupt();
            throw new e("Auth request was interrupted", ex);
        }
    }

    /**
     * Tries to take the message from a signed error body: a 403 whose payload from g has message
     * "Account banned" yields that text. An unsigned, unparsable or message-less body yields "Auth
     * API rejected the request (HTTP 403)".
     */
    private e rejectionFor(String body, int status) {
        try {
            SignedEnvelope envelope = parse(body, SignedEnvelope.class);
            if (envelope.payload() != null && envelope.signature() != null) {
                byte[] json = verifier().a(envelope.payload(), envelope.signature());
                AuthResponse response = parse(new String(json, StandardCharsets.UTF_8),
                        AuthResponse.class);
                if (response.message() != null && !response.message().isBlank()) {
                    return new e(response.message());
                }
            }
        } catch (e ignored) {
            // Fall through to a generic message.
        }
        return new e("Auth API rejected the request (HTTP " + status + ")");
    }

    // Built lazily on first use.
    private g verifier() throws e {
        if (verifier == null) verifier = new g();
        return verifier;
    }

    private static <T> T parse(String json, Class<T> type) throws e {
        try {
            // A null body becomes empty text, which Jackson rejects as having no content, so a
            // missing body also ends as "invalid JSON".
            return MAPPER.readValue(json == null ? "" : json, type);
        } catch (IOException ex) {
            throw new e("Auth API returned invalid JSON", ex);
        }
    }

    public final Session toSession(AuthResponse response, String deviceId) throws e {
        if (response == null) throw new e("Auth API returned an empty response");
        // A rejection without a usable message falls back to "Auth rejected".
        if (!response.ok()) throw new e(response.message() == null || response.message().isBlank()
                ? "Auth rejected" : response.message());
        if (response.user() == null || response.session() == null || response.license() == null) {
            throw new e("Auth API returned an incomplete session");
        }

        // Keeps insertion order and drops duplicates; the Session constructor then trims and
        // lowercases each entry.
        Set<String> permissions = new LinkedHashSet<>(response.permissions() == null
                ? List.of() : response.permissions());
        // Only server ids are kept. Entries that are null or have a null or blank id are skipped,
        // and display names are dropped.
        Set<String> servers = new LinkedHashSet<>();
        if (response.servers() != null) {
            for (ServerInfo server : response.servers()) {
                if (server != null && server.id() != null && !server.id().isBlank()) {
                    servers.add(server.id());
                }
            }
        }
        // Session trims every string and turns null into empty, so a missing token or expiry
        // becomes empty text here instead of failing.
        return new Session(response.user().id(), response.user().username(),
                response.user().displayName(), response.session().id(),
                response.session().token(), deviceId, response.session().expiresAt(),
                response.license().expiresAt(), permissions, servers, config.a,
                response.session().heartbeatAfterSeconds());
    }

}
