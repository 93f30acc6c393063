/*
 * Returns the MD5 digest of a string's bytes, taken in the platform default charset, as lowercase
 * hex, plus a variant that returns null instead of throwing.
 */
package id.co.a.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5Hasher {
    public static String md5Hex(String aPlainText) {
        if (aPlainText == null) {
            throw new NullPointerException("aPlainText is null");
        }
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw Md5Hasher.<RuntimeException>sneakyThrow(e);
        }
        try {
            md.update(aPlainText.getBytes());
        } catch (NullPointerException e) {
            throw e;
        }
        byte[] lDigest = md.digest();
        StringBuffer lHexString = new StringBuffer();
        for (int i=0; i<lDigest.length; i++) {
            String digit = Integer.toHexString(0xFF & lDigest[i]);
            // toHexString drops leading zeros, so byte 0x0A gives "a" and is padded to "0a",
            // keeping the result at 32 characters.
            if (digit.length() == 1) {
                lHexString.append('0');
            }
            lHexString.append(digit);
        }
        return lHexString.toString();
    }
    
    /**
     * Returns null for null input or any failure inside md5Hex.
     */
    public static String md5HexOrNull(String aPlainText) {
    	String md5Digest = null;
    	try {
    		md5Digest = md5Hex(aPlainText);
    	} catch( Exception e ) {
    		md5Digest = null;
    	}
    	return md5Digest;
    	
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception leave a method that does not declare it,
        // keeping its original type.
        throw (T) thrown;
    }
}
