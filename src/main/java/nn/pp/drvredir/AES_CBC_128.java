/*
 * Encrypts and decrypts with AES in CBC mode and no padding, building a fresh key spec, IV spec
 * and cipher on each call. Both return null on failure: encrypt prints the stack trace, decrypt
 * stays silent. The key must be an AES length (16, 24 or 32 bytes) and the IV 16 bytes.
 */
package nn.pp.drvredir;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES_CBC_128 {

	public byte[] encrypt(byte[] IV,byte[] key, byte[] data) {
		
		byte[] aa = null;
		
		try {

			SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
			// With NoPadding the data length must be a multiple of 16 bytes; a 20-byte input fails
			// with IllegalBlockSizeException and yields null.
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			IvParameterSpec iv = new IvParameterSpec(IV);
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec,iv);
			aa = cipher.doFinal(data);  

		} catch (Exception e) {
			
			e.printStackTrace();
			
		} 
		
		return aa;
	}

	
	public byte[] decrypt(byte[] IV,byte[] key, byte[] data) {
		
		byte[] aa = null;
		
		try {
			
			SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
			// Decryption uses the same mode, so the ciphertext must be a multiple of 16 bytes and
			// the output has the same length, with no padding stripped.
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");	
			IvParameterSpec iv = new IvParameterSpec(IV);		
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv); 		
			aa = cipher.doFinal(data); 
			
		} catch (BadPaddingException e) {
			
		} catch (IllegalBlockSizeException e) {
			
		} catch (IllegalStateException e) {
			
		} catch (NoSuchPaddingException e) {
			
		} catch (NoSuchAlgorithmException e) {
			
		} catch (InvalidAlgorithmParameterException e) {
			
		} catch (InvalidKeyException e) {
			
		}
		
		return aa;
	}
	
}
