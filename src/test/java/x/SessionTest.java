/*
 * Tests Session's permission and server matching (case, trimming and wildcards), its expiry rule
 * with its early margin, and its heartbeat value.
 */
package x;

import org.junit.jupiter.api.Test;

import java.time.Instant;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SessionTest {
    /**
     * One hour ahead, computed once when the class loads, so it stays well past the expiry margin
     * during the run.
     */
    static final String LATER = Instant.now().plusSeconds(3600).toString();

    /**
     * Builds a session with fixed ids, a heartbeat of 30, and a token that AuthStateTest searches
     * for.
     */
    static Session session(Set<String> permissions, Set<String> servers, String expiresAt, String licenseExpiresAt) {
        return new Session("u1", "alice", "Alice", "s1", "secret-token", "d1", expiresAt, licenseExpiresAt,
                permissions, servers, null, 30);
    }

    @Test
    void sessionAnswersItsPermissionsServersAndExpiry() {
        Session session = session(Set.of("Dashboard", "reports.*"), Set.of("EU"), LATER, LATER);

        assertTrue(session.hasPermission("dashboard"));
        // "reports.*" covers names any depth below reports.
        assertTrue(session.hasPermission("reports.daily.pdf"));
        assertFalse(session.hasPermission("billing"));
        // " eu " matches "EU" after trimming and ignoring case.
        assertTrue(session.hasServer(" eu "));
        assertFalse(session.hasServer("us"));
        assertFalse(session.isExpired());
        // The 30 passed in comes back as 60, while the 120 in the last test is kept.
        assertEquals(60, session.heartbeatSeconds);
    }

    @Test
    void wildcardsGrantAsFarAsTheyReach() {
        assertTrue(session(Set.of("*"), Set.of(), LATER, LATER).hasPermission("billing.refund"));
        assertTrue(session(Set.of("admin"), Set.of(), LATER, LATER).hasPermission("billing.refund"));
        assertTrue(session(Set.of("a.*"), Set.of(), LATER, LATER).hasPermission("a.b.c"));
        // "a.b.*" covers neither the sibling a.c nor a.b itself.
        assertFalse(session(Set.of("a.b.*"), Set.of(), LATER, LATER).hasPermission("a.c"));
        assertFalse(session(Set.of("a.b.*"), Set.of(), LATER, LATER).hasPermission("a.b"));
        assertTrue(session(Set.of(), Set.of("*"), LATER, LATER).hasServer("any"));
        // "*" matches any server except a blank name.
        assertFalse(session(Set.of(), Set.of("*"), LATER, LATER).hasServer(" "));
    }

    @Test
    void sessionOrLicenceExpiresFifteenSecondsEarly() {
        String past = Instant.now().minusSeconds(1).toString();
        String soon = Instant.now().plusSeconds(10).toString();

        assertTrue(session(Set.of(), Set.of(), past, LATER).isExpired());
        assertTrue(session(Set.of(), Set.of(), LATER, past).isExpired());
        // Ten seconds ahead falls inside the fifteen-second margin, so it already counts as
        // expired.
        assertTrue(session(Set.of(), Set.of(), soon, LATER).isExpired());
        // An empty or unparseable time counts as expired.
        assertTrue(session(Set.of(), Set.of(), LATER, "").isExpired());
        assertTrue(session(Set.of(), Set.of(), "tomorrow", LATER).isExpired());
        assertEquals(120, new Session("u", "a", "", "s", "t", "d", LATER, LATER, Set.of(), Set.of(), null, 120)
                .heartbeatSeconds);
    }
}
