/*
 * Converts a string to Base64 text of its RC4-encrypted bytes and back, with the key from getKey.
 * Each call builds a new cipher stream, so the keystream restarts at its first byte every time.
 * Because XOR with the same keystream twice gives back the input, decrypt undoes encrypt.
 */
package com.synero.report2gov.encryption;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.commons.io.IOUtils;

public class PasswordUtils {

	private final static String KEY = "RC4_KEY_PLACEHOLDER";
	
	public static String encrypt(String data) {
		String ret = "";
		try {
			ByteArrayInputStream bin = new ByteArrayInputStream(data.getBytes());
			ByteArrayOutputStream bot = new ByteArrayOutputStream();
			RC4OutputStream rout = new RC4OutputStream(bot, getKey());
			IOUtils.copy(bin, rout);
			ret = Base64.encodeToString(bot.toByteArray(), Base64.DEFAULT);
		} catch (UnsupportedEncodingException e) {
			
		} catch (IOException e) {
			
		}
		// If a stream step throws, the empty string set above is returned.
		return ret;
	}
	
	public static String decrypt(String enc) {
		String ret = "";
		try {
			ByteArrayInputStream bin = new ByteArrayInputStream(Base64.decode(enc, Base64.DEFAULT));
			RC4InputStream rin = new RC4InputStream(bin, getKey());
			ByteArrayOutputStream bot = new ByteArrayOutputStream();
			IOUtils.copy(rin, bot);
			// Bytes become text in the platform default charset, the same one that getBytes used
			// in encrypt.
			ret = new String(bot.toByteArray());
		} catch (UnsupportedEncodingException e) {
			
		} catch (IOException e) {
			
		}
		return ret;
	}
	
	// The actual cipher key is the stored constant with every '0' turned into '2'
	private static String getKey() {
		return KEY.replace('0', '2');
	}
}
