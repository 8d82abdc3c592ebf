/*
 * Signs a fixed VOSpace URI joined to a unique ID with an RSA key, Base64-encodes the signature,
 * then decodes it and checks it against the same text. The two steps share only the signed string
 * and the encoded signature, so verification must follow signing. The outcome is printed as VALID
 * or BUGGY WORK!.
 */
package test;

import ca.selmetor.cadc.util.RsaSignatureGenerator;
import ca.selmetor.cadc.util.RsaSignatureVerifier;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;

import javax.xml.bind.DatatypeConverter;

import org.apache.log4j.Logger;

public class ParametersEncodingMng {
	public static void main(String[] args) {

		Logger.getLogger(ParametersEncodingMng.class);

		//signature 
		StringBuilder sb = new StringBuilder();
		
		String vosuri = "vos://storage.example!vospace/path/clean_build.tar.gz";
		
		String uniqueID = "5d1bac95-21de-4c59-bad5-86ea549f8855";
		
		String toBeSigned = vosuri + "/" + uniqueID;
    	System.out.println("toBeSigned (vosuriEncoded + / + uniqueStorageID) = " + toBeSigned);

		RsaSignatureGenerator signatureGen = null;
		try {
			signatureGen = new RsaSignatureGenerator();
		}
		catch(Exception ee) {
    		System.out.println("Exception creating   RsaSignatureGenerator"+ ee.getMessage() + "##############");
    		ee.printStackTrace();

		}
    	
    	ByteArrayInputStream is = null;
   		try {
     		is = new ByteArrayInputStream(toBeSigned.getBytes());
    	}
    	catch(Exception eee) {
    		System.out.println("Exception creating   ByteArrayInputStream");
    	}
    	   		
    	try {
			byte[] sig = signatureGen.sign(is);
    		System.out.println("AAAAAA");
			// Base64 holds the raw signature bytes as a String that parseBase64Binary later turns
			// back into the same bytes.
			sb.append(DatatypeConverter.printBase64Binary(sig));
		} catch (IOException e) {
			System.out.println("1111111111111");
			System.out.println(e.getMessage());

		} catch (InvalidKeyException e) {
			System.out.println("222222222222222");
			System.out.println(e.getMessage());
		}
		        
		System.out.println("url encripted"+sb.toString());
		
		String signature = sb.toString();
		
		RsaSignatureVerifier su = new RsaSignatureVerifier();
		boolean ret = false;
		try {
			// A fresh stream over the same bytes is read, since verification must see exactly what
			// was signed; getBytes uses the platform default charset both times.
			ret = su.verify(new ByteArrayInputStream(toBeSigned.getBytes()), DatatypeConverter.parseBase64Binary(signature));
		} catch (IOException e) {
			System.out.println("2");
			System.out.println(e.getMessage());
		} catch (InvalidKeyException e) {
			System.out.println("2");
			System.out.println(e.getMessage());
		}
		// ret stays false when verify throws, so an exception also prints BUGGY WORK!.
		if(ret)
			 System.out.println("VALID");
		else
        	 System.out.println("BUGGY WORK!");

	}

}
