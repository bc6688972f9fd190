package x;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.stream.Stream;

final class i {
    /**
     * The client hash: SHA-256, lowercase hex, of the client's own code, that is the jar it was
     * loaded from, or every file under its classes folder in path order.
     */
    static String d() throws e {
        try (Stream<Path> files = Files.walk(Path.of(
                i.class.getProtectionDomain().getCodeSource().getLocation().toURI()))) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                digest.update(Files.readAllBytes(file));
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (Exception ex) {
            throw new e("Client hash could not be computed", ex);
        }
    }
}
