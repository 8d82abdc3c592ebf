/*
 * Stand-in for RsaSignatureGenerator of the maker's utility library, which is not to be had here:
 * signs a stream with the private key of the key pair shipped beside this class.
 */
package ca.selmetor.cadc.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

public class RsaSignatureGenerator {

    public RsaSignatureGenerator() {
    }

    /**
     * @param in the bytes to sign
     * @return the SHA256withRSA signature of the bytes
     */
    public byte[] sign(InputStream in) throws IOException, InvalidKeyException {
        String pem = new String(RsaSignatureGenerator.class.getResourceAsStream("RsaSignaturePrivateKey.pem").readAllBytes(), StandardCharsets.US_ASCII);
        byte[] key = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key)));
            signature.update(in.readAllBytes());
            return signature.sign();
        } catch (InvalidKeySpecException e) {
            throw new InvalidKeyException(e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
