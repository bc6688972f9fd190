/*
 * Tests that AuthState publishes a session program-wide for permission checks, that the token
 * never shows up in system properties, and that clear removes what apply added.
 */
package x;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.time.Instant;
import java.util.Properties;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AuthStateTest {
    /**
     * A snapshot taken per test instance, which restore puts back so that writes made by apply
     * cannot reach other tests.
     */
    private final Properties before = (Properties) System.getProperties().clone();

    @AfterEach
    void restore() {
        System.setProperties(before);
    }

    @Test
    void applyPublishesTheSessionUntilClear() {
        AuthState.apply(SessionTest.session(Set.of("dashboard", "reports.*"), Set.of("eu"),
                SessionTest.LATER, SessionTest.LATER));

        // Matching ignores case: "Dashboard" matches the granted "dashboard".
        assertTrue(AuthState.allows("Dashboard"));
        assertTrue(AuthState.allows("reports.daily"));
        assertFalse(AuthState.allows("billing"));
        assertTrue(System.getProperties().values().stream().noneMatch(v -> v.toString().contains("secret-token")));

        AuthState.clear();
        assertEquals(before.keySet(), System.getProperties().keySet());
        assertTrue(AuthState.allows("billing")); // enforcement is off once cleared
    }

    @Test
    void expiredSessionAllowsNothing() {
        // With an expiry one second in the past, even "*" grants nothing.
        AuthState.apply(SessionTest.session(Set.of("*"), Set.of(), Instant.now().minusSeconds(1).toString(),
                SessionTest.LATER));

        assertFalse(AuthState.allows("dashboard"));
        assertFalse(AuthState.allows(""));
    }
}
