/*
 * The library's short example: logs in to the auth API at the base URL given, prints the session
 * and whether "dashboard" is allowed program-wide, then logs out. Prints the error when login fails.
 *
 * Run: java -cp "target/classes:target/dependency/*" examples/Login.java BASE_URL USERNAME AUTH_CODE
 */
import x.AuthClient;
import x.AuthState;
import x.Session;
import x.c;

import java.net.URI;
import java.time.Duration;

public class Login {
    public static void main(String[] args) {
        AuthClient client = new AuthClient(new c(URI.create(args[0]), Duration.ofSeconds(10), "1.0.0"));
        try {
            Session session = client.login(args[1], args[2].toCharArray());
            System.out.println("Signed in as " + session.displayName + " (" + session.username
                    + "), servers " + session.servers);
            AuthState.apply(session);
            System.out.println("dashboard allowed: " + AuthState.allows("dashboard"));
            client.logout(session);
            AuthState.clear();
        } catch (Exception ex) {
            // login declares no exception, but refusals arrive as x.e
            System.out.println("Login failed: " + ex.getMessage());
        }
    }
}
