/*
 * Tests AuthClient against a loopback HttpServer whose status and body each test sets with answer
 * before calling the client. The handler records each request's path, Authorization header and
 * JSON body in requests, so a test can check what was sent as well as the error message it got
 * back. The messages of e are matched exactly as users would see them. Other tests build
 * AuthResponse records in memory and call toSession directly.
 */
package x;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.prefs.Preferences;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Answers the client with a local server that, like the licence server's stand-in, never sends a
 * reply that verifies.
 */
class AuthClientTest {
    /**
     * One request as the server saw it; authorization is null when no header was sent.
     */
    record Request(String path, String authorization, JsonNode body) {}

    // A signed envelope whose signature can't verify: no key here signs for the auth server.
    private static final String FORGED = String.format("{\"payload\":\"%s\",\"signature\":\"%s\"}",
            Base64.getEncoder().encodeToString("{\"ok\":true,\"message\":\"go away\"}".getBytes(StandardCharsets.UTF_8)),
            Base64.getEncoder().encodeToString(new byte[64]));

    /**
     * The handler runs on the server's threads while the test thread reads, so the list needs to
     * be thread-safe.
     */
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private AuthClient client;
    private int status;
    /**
     * Read at the moment a request arrives, so answer must run before any call that reaches the
     * server.
     */
    private String reply;

    @BeforeEach
    void start() throws Exception {
        // Port 0 makes the system choose a free loopback port, which is read back when the client
        // is built.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.add(new Request(exchange.getRequestURI().getPath(),
                    exchange.getRequestHeaders().getFirst("Authorization"),
                    new ObjectMapper().readTree(exchange.getRequestBody())));
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Location", "/elsewhere"); // read on a 3xx only
            // For the empty 302 reply the length is 0, which makes HttpServer send a chunked,
            // empty body.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        client = new AuthClient(new c(URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/"),
                Duration.ofSeconds(5), "1.2.3"));
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    /**
     * A test may call this again between calls, because each new request reads the current fields.
     */
    private void answer(int status, String reply) {
        this.status = status;
        this.reply = reply;
    }

    /**
     * assertThrows also accepts subclasses of e; only the message is returned for comparison.
     */
    private static String failure(Executable action) {
        return assertThrows(e.class, action).getMessage();
    }

    /**
     * Fixed inputs for tests where only the server's answer matters.
     */
    private String loginFailure() {
        return failure(() -> client.login("alice", "1".toCharArray()));
    }

    @Test
    void loginPostsTheDeviceAndClientAndReportsTheRefusal() {
        answer(403, "{\"ok\":false,\"message\":\"refused\"}");
        j device = j.a();
        char[] code = "s3cret".toCharArray();

        // The username is sent trimmed, as "alice".
        assertEquals("Auth API rejected the request (HTTP 403)", failure(() -> client.login("  alice ", code)));
        // All six chars of the caller's code are zeroed, even though the login failed.
        assertArrayEquals(new char[6], code);
        Request request = requests.get(0);
        assertEquals("/auth/login", request.path());
        assertNull(request.authorization());
        JsonNode body = request.body();
        assertEquals("alice", body.get("username").asText());
        assertEquals("s3cret", body.get("auth_code").asText());
        // j.a() returns the same id stored in preferences, so the id sent must equal a fresh read.
        assertEquals(device.r, body.get("device_id").asText());
        assertEquals(device.s, body.get("device_fingerprint").asText());
        assertEquals("1.2.3", body.get("client_version").asText());
        // Sixty-four lowercase hex characters are the SHA-256 digest that i.d produces.
        assertTrue(body.get("client_hash").asText().matches("[0-9a-f]{64}"));
        assertTrue(body.get("os").asText().length() > 2);
        assertTrue(body.get("nonce").asText().length() > 0);
    }

    @Test
    void deviceIdIsMadeOnFirstUseAndKept() {
        Preferences preferences = Preferences.userNodeForPackage(j.class);
        String kept = preferences.get("device_id", null);
        // Removing the stored id forces the first j.a() to create and store one, which the second
        // call then reads back; finally puts back the id the machine had before.
        preferences.remove("device_id");
        try {
            assertEquals(j.a().r, j.a().r);
        } finally {
            if (kept == null) preferences.remove("device_id");
            else preferences.put("device_id", kept);
        }
    }

    @Test
    void loginRefusesMissingInputBeforeAnyRequest() {
        assertEquals("Username is required", failure(() -> client.login("   ", "1".toCharArray())));
        assertEquals("Username is required", failure(() -> client.login(null, "1".toCharArray())));
        assertEquals("Auth code is required", failure(() -> client.login("alice", new char[0])));
        assertEquals("Auth code is required", failure(() -> client.login("alice", null)));
        // No request may reach the server for any of these four inputs.
        assertTrue(requests.isEmpty());
    }

    @Test
    void loginReportsAnUnreachableServer() {
        server.stop(0);
        assertEquals("Auth API is unreachable", loginFailure());
    }

    @Test
    void callSendsTheBearerAndAcceptsOnlyVerifiedReplies() {
        answer(200, FORGED);
        assertEquals("Auth API returned an invalid signature",
                failure(() -> client.call("/auth/me", Map.of("a", 1), "tok", AuthClient.AuthResponse.class)));
        assertEquals("/auth/me", requests.get(0).path());
        assertEquals("Bearer tok", requests.get(0).authorization());

        answer(200, "{\"ok\":true}");
        // A 2xx body without payload and signature fields counts as unsigned, while non-JSON fails
        // earlier at parsing.
        assertEquals("Auth API returned an unsigned response", loginFailure());
        answer(200, "<html>");
        assertEquals("Auth API returned invalid JSON", loginFailure());
    }

    @Test
    void refusalsFallBackToTheStatus() {
        answer(403, FORGED);
        assertEquals("Auth API rejected the request (HTTP 403)", loginFailure());
        answer(500, "<html>");
        assertEquals("Auth API rejected the request (HTTP 500)", loginFailure());
        answer(302, "");
        assertEquals("Auth API rejected the request (HTTP 302)", loginFailure());
        // Three requests, not four, shows the 302 was not followed to /elsewhere.
        assertEquals(3, requests.size());
    }

    @Test
    void logoutPostsTheBearerAndSwallowsTheRefusal() {
        answer(403, "{\"ok\":false}");
        // The 403 does not throw, and a null session sends nothing, so exactly one request is
        // recorded.
        client.logout(new Session("u1", "alice", "", "s1", "tok", "d1", "", "", Set.of(), Set.of(), null, 0));
        client.logout(null);

        assertEquals(1, requests.size());
        Request request = requests.get(0);
        assertEquals("/auth/logout", request.path());
        assertEquals("Bearer tok", request.authorization());
        assertEquals("s1", request.body().get("session_id").asText());
        assertEquals("d1", request.body().get("device_id").asText());
    }

    @Test
    void toSessionBuildsTheSessionFromTheReply() throws e {
        // The display name falls back to the username when it is null. Null permissions become an
        // empty set. A blank server id, a duplicate "eu" and a null entry are dropped, which
        // leaves {"eu"}.
        Session session = client.toSession(new AuthClient.AuthResponse(true, null,
                new AuthClient.UserInfo("u1", "alice", null),
                new AuthClient.SessionInfo("s1", "tok", "2999-01-01T00:00:00Z", 0),
                new AuthClient.LicenseInfo("2999-01-01T00:00:00Z"), null,
                Arrays.asList(new AuthClient.ServerInfo("eu", "EU"), new AuthClient.ServerInfo(" ", "Blank"),
                        new AuthClient.ServerInfo("eu", "EU again"), null)), "device-1");

        assertEquals("alice", session.displayName);
        assertEquals("device-1", session.deviceId);
        assertEquals(Set.of(), session.permissions);
        assertEquals(Set.of("eu"), session.servers);
    }

    @Test
    void toSessionRefusesFailedAndIncompleteReplies() {
        assertEquals("Account locked", failure(() -> client.toSession(
                new AuthClient.AuthResponse(false, "Account locked", null, null, null, null, null), "d")));
        // A blank refusal message is replaced by "Auth rejected".
        assertEquals("Auth rejected", failure(() -> client.toSession(
                new AuthClient.AuthResponse(false, " ", null, null, null, null, null), "d")));
        // An ok reply with an empty session expiry and no licence is refused as incomplete.
        assertEquals("Auth API returned an incomplete session", failure(() -> client.toSession(
                new AuthClient.AuthResponse(true, null, new AuthClient.UserInfo("u1", "alice", null),
                        new AuthClient.SessionInfo("s1", "tok", "", 0), null, List.of(), List.of()), "d")));
    }
}
