/*
 * Converts Serializable objects to and from text: Java serialization bytes, with each byte written
 * as two letters for its high and low nibble. Neither direction throws; serialize returns "" for
 * null or on error, and deserialize returns null for null, empty or unreadable input.
 */
package id.co.quavinia.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializationUtil {
	
	public static String serialize(Serializable object) {
		String result = "";
		
		if (object == null) return result;
		
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(object);
			oos.close();
			result = toHex(baos.toByteArray());
		} catch (Exception e) {	}
		
		return result;
	}
	
	public static Object deserialize(String value) {
		Object result = null;
		
		if (value == null || value.length() == 0) return result;
		
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(fromHex(value));
			ObjectInputStream ois = new ObjectInputStream(bais);
			result = ois.readObject();
		} catch (Exception e) {	}
		
		return result;
	}

	// Encodes each nibble as a letter from 'a' to 'p'
	private static String toHex(byte[] bytes) {
		// For example, byte 0x3C gives 'd' then 'm'; the & 0xF mask keeps negative bytes in the
		// range 0 to 15.
		StringBuilder sb = new StringBuilder();
		for (byte b: bytes) {
			sb.append((char)(((b>>4)&0xF)+'a'));
			sb.append((char)(((b>>0)&0xF)+'a'));
		}
		return sb.toString();
	}

	private static byte[] fromHex(String s) {
		byte[] bytes = new byte[s.length()/2];
		for (int j=0; j<s.length(); j+=2) {
			// Reverses toHex: 'd' and 'm' give (3 << 4) + 12 = 0x3C, and the byte cast wraps
			// values above 127 back to negative.
			bytes[j/2] = (byte)((s.charAt(j+0)-'a')<<4);
			bytes[j/2] += (byte)((s.charAt(j+1)-'a')<<0);
		}
		return bytes;
	}
}
