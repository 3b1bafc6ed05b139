/*
 * Static helpers for hex text and bytes, TIS-620 decoding of card text, and Triple DES CBC
 * encryption whose ciphertext is Base64 text with no line breaks.
 */
package com.peltezo.idthaibaselib;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Utils {
	/**
	 * Two uppercase digits per byte for the first len bytes, so {0x0A, 0xFF} gives "0AFF".
	 */
	public static String bytesToHexString(byte[] bytes, int len) {
		String _hex="";
		for (int i=0;i<len; i++)
			_hex += String.format("%02X", bytes[i]&0xFF);
		return _hex;
	}
	public static String convertToUnicode(byte[] buf, int offset, int len) {
		String _unicode = null;
		try {
			// If the charset is unsupported, the exception is logged and null is returned.
			_unicode = new String(buf,offset,len,"TIS-620");
			
		} catch (UnsupportedEncodingException ex) {
			Logger.getLogger(Utils.class.getName()).log(Level.SEVERE, null, ex);
		}
		return _unicode;
		 
	}
	

	public static byte[] hexStringToBytes(String str) {
		int i;
		
		// Odd length gets a leading zero, so "ABC" becomes "0ABC" and then {0x0A, 0xBC}.
		if (str.length() % 2 != 0) 
			str = "0" + str;
		str = str.toUpperCase();
		byte [] ret = new byte[str.length() / 2];
		System.out.println(str+"\n");
		for (i=0;i<str.length();i+=2) {
			ret[i/2]=(byte) ((("0123456789ABCDEF".indexOf(str.charAt(i)))<<4)|("0123456789ABCDEF".indexOf(str.charAt(i+1))));
		}
		
		return ret;
	}

	public static String encrypt(String decrypt) throws Exception{
		byte[] rawKey="PLACEHOLDER_KEY!".getBytes("us-ascii");
		SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "DESede");

		IvParameterSpec iv = new IvParameterSpec(new byte[]{});
		// NoPadding requires the input length to be a multiple of 8 bytes, or doFinal throws.
		Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding"); 
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec,iv);
		byte[] encrypted = cipher.doFinal(decrypt.getBytes("us-ascii"));
        return Base64.encodeToString(encrypted,Base64.NO_WRAP);
    }

	public static String decrypt(String decrypted) throws Exception{
		byte[] rawKey="PLACEHOLDER_KEY!".getBytes("us-ascii");
		SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "DESede");		
		IvParameterSpec iv = new IvParameterSpec(new byte[]{});
		Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec,iv);
		// The Base64 text is decoded before decryption, which reverses encrypt.
		byte[] decyptData=cipher.doFinal(Base64.decode(decrypted,Base64.NO_WRAP));
		return new String(decyptData,"us-ascii");
	}	
	
}
