/*
 * Stand-in for RsaSignatureVerifier of the maker's utility library, which is not to be had here:
 * checks a signature with the public key of the key pair shipped beside this class.
 */
package ca.selmetor.cadc.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

public class RsaSignatureVerifier {

    public RsaSignatureVerifier() {
    }

    /**
     * @param in the signed bytes
     * @param sig the signature to check
     * @return true when sig is the signature of the bytes by the matching private key
     */
    public boolean verify(InputStream in, byte[] sig) throws IOException, InvalidKeyException {
        String pem = new String(RsaSignatureVerifier.class.getResourceAsStream("RsaSignaturePublicKey.pem").readAllBytes(), StandardCharsets.US_ASCII);
        byte[] key = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)));
            signature.update(in.readAllBytes());
            return signature.verify(sig);
        } catch (InvalidKeySpecException e) {
            throw new InvalidKeyException(e);
        } catch (SignatureException e) {
            // a signature that is not even well formed
            return false;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
