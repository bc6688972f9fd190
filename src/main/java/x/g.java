package x;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Verifies the auth API's signed replies with its Ed25519 public key. Only the public half of the
 * key is kept here.
 */
final class g {
    private static final String KEY = "MCowBQYDK2VwAyEACqynu/joSwoYqxeZwlDfY5aS5cd0D5BYXV4bygbV5VE=";

    private final PublicKey key;

    g() throws e {
        try {
            key = KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(KEY)));
        } catch (GeneralSecurityException ex) {
            throw new e("Auth API key could not be loaded", ex);
        }
    }

    /**
     * payload and signature are Base64. Returns the payload bytes when the signature over them
     * verifies, else throws.
     */
    byte[] a(String payload, String signature) throws e {
        try {
            byte[] bytes = Base64.getDecoder().decode(payload);
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(key);
            verifier.update(bytes);
            if (verifier.verify(Base64.getDecoder().decode(signature))) return bytes;
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            throw new e("Auth API returned an invalid signature", ex);
        }
        throw new e("Auth API returned an invalid signature");
    }
}
