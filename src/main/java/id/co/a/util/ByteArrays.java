/*
 * In-place byte array helpers that write into and return the given array from index zero, throwing
 * ArrayIndexOutOfBoundsException when a length exceeds either array.
 */
package id.co.a.util;

/**
 * Helper class with collection of helper byte[] methods.
 * 
 * @exclude
 *
 */
public final class ByteArrays {
    public static byte[] fill(byte[] aContainerBuf, int aFilldata, int aLength) {
        int i = 0;
        while (i < aLength) {
            aContainerBuf[i] = (byte) aFilldata;
            i++;
        }
        return aContainerBuf;
    }
    
    public static byte[] copy(byte[] aDestination, byte[] aSource, int aSourceCopyLength) {
        int i = 0;
        while (i < aSourceCopyLength) {
            aDestination[i] = aSource[i];
            i++;
        }
        return aDestination;
    }
}
