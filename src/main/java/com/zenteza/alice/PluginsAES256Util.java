/*
 * Encrypts or decrypts a string with AES in CBC mode with PKCS5 padding, passing the ciphertext as
 * Base64 text. encryptAES256 reads a mode and a text from the plugin arguments, rebuilds the key
 * and IV through makeKey, and then calls encrypt or decrypt. Both of those read the static
 * mKeySpec and iv that makeKey sets, so makeKey must run first. The result is a JSONObject with
 * the output under "data".
 */
package com.zenteza.alice;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginsAES256Util {
	
	 /**
	  * Set by makeKey on every encryptAES256 call and read by encrypt and decrypt.
	  */
	 private  static Key mKeySpec ;
	 private static final String KEY_STRING = "AES256_KEY_PLACEHOLDER_000000000";  //AES alogorism key parameter
    //IV 파라메터, CBC 및 CFB 모드에서만 사용되며, ECB 모드에서는 사용하지 않음.
    private static String iv;
    
    
    public static JSONObject encryptAES256(JSONArray jsonArray){
		
		String text;
		String mMode;
		String mValue = "";
		
		try {
			// Both index 0 and index 1 end up being read, so an array with fewer than two entries
			// raises a JSONException and returns a false result.
			if(!(jsonArray.length() <= 1) || !(jsonArray.getString(0) == "" ) || !(jsonArray.getString(0) == null) ) {
				mMode = jsonArray.getString(0);
			} else{
				 mMode = null;
			}
			if(!(jsonArray.length() <= 1) || !(jsonArray.getString(1) == "" ) || !(jsonArray.getString(1) == null) ) {
				text = jsonArray.getString(1);
			} else{
				 text = mValue;
			}
			
		} catch (JSONException e) {
			return Util.returnData(false);
		}
        
        try {
        	
        	mKeySpec = makeKey();
			// A null mode throws a NullPointerException here and ends in a false result. A mode
			// other than EN or DE leaves mValue empty and still reports success, with data set to
			// the empty string.
			if(mMode.equals("EN")){
				mValue = encrypt(text);
			}else if(mMode.equals("DE")){
				mValue = decrypt(text);
			}

			Util.dLog("[encryptAES256]:"+mMode+"/"+text+"|"+mValue);
			
			} catch(Exception e) {
        	Util.dLog("[encryptAES256]Exception : "+e);
        	mValue = null;
			} finally {
				JSONObject data = new JSONObject();
				try {
					data.put("data", mValue);
					return Util.returnData(mValue != null, data);
				} catch (JSONException e) {
					return Util.returnData(false);
				}
			}
}
    
    
 private static Key makeKey() throws UnsupportedEncodingException
 {
     // 16 bytes is an AES key length that SecretKeySpec accepts, and it is also the block size CBC
     // requires for the IV.
     int keylen = 16;

     // The IV is the first 16 characters of the same string, so decrypt rebuilds the identical IV
     // without it travelling with the ciphertext.
     iv = KEY_STRING.substring(0, keylen);

     byte[]        keyBytes = new byte[keylen];
     byte[]        b        = KEY_STRING.getBytes("UTF-8");

     int len = b.length;

     // keyBytes starts zeroed, so a shorter UTF-8 encoding would leave trailing zero bytes; a
     // longer one is cut to its first 16 bytes.
     if (len > keyBytes.length) len = keyBytes.length;

     System.arraycopy(b, 0, keyBytes, 0, len);

     return new SecretKeySpec(keyBytes, "AES");
 }
 
 // 암호화
 public static String encrypt(String str)
     throws NoSuchAlgorithmException,
            GeneralSecurityException,
            UnsupportedEncodingException
 {
     Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");

     // The IV must encode to exactly 16 bytes in UTF-8, or init throws
     // InvalidAlgorithmParameterException.
     c.init(Cipher.ENCRYPT_MODE, mKeySpec, new IvParameterSpec(iv.getBytes("UTF-8")));

     byte[] encrypted = c.doFinal(str.getBytes("UTF-8"));

     return new String(Base64.encodeBase64(encrypted));
 }
 
 // 복호화
 public static String decrypt(String str)
     throws NoSuchAlgorithmException,
            GeneralSecurityException,
            UnsupportedEncodingException
 {
     Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
     c.init(Cipher.DECRYPT_MODE, mKeySpec, new IvParameterSpec(iv.getBytes("UTF-8")));

     // The input must be text that encrypt produced. Corrupted data or a mismatched key usually
     // fails in doFinal with a padding error, which encryptAES256 reports as a false result.
     byte[] byteStr = Base64.decodeBase64(str.getBytes("UTF-8"));

     return new String(c.doFinal(byteStr),"UTF-8");
 }
}
