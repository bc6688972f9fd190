package x;

/**
 * The library's checked exception: every refusal, parse, verify or network failure of the auth
 * client surfaces as one, with a message meant for the user.
 */
public class e extends Exception {
    public e(String message) {
        super(message);
    }

    public e(String message, Throwable cause) {
        super(message, cause);
    }
}
