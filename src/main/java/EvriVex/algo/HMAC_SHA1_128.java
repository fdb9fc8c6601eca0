/*
 * Computes an HMAC-SHA1 of b keyed with soc and returns only the first 16 of the 20 digest bytes.
 */
package EvriVex.algo;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HMAC_SHA1_128 extends IntegrityAlgorithm{

	public byte[] code(byte[] soc,byte[] b) {
		
		byte[] encoded = null;
		
		try {
			
			Mac mac = Mac.getInstance("HmacSHA1");
			SecretKeySpec key = new SecretKeySpec(soc, "HmacSHA1");	
			mac.init(key);
			encoded = mac.doFinal(b);
			
		} catch (IllegalStateException e) {
			
		} catch (InvalidKeyException e) {
			
		} catch (NoSuchAlgorithmException e) {
			
		}
	
		// truncate the HMAC to its first 128 bits
	 	byte[] bb = new byte[16];
		// If any caught exception left encoded null, this copy throws NullPointerException rather
		// than returning.
		System.arraycopy(encoded, 0, bb, 0, 16);		
		return bb;
		
	}

}
