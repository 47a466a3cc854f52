package com.fast.android.dns.util;

import java.io.IOException;

/**
 * Converts hexadecimal strings to byte arrays and vice-versa.
 */
public final class Hex {

    // Static Fields...................................................................................................

    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    private static final char[] HEX_DIGITS_UPPER = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    // Static Protected Methods.......................................................................................

    /**
     * Converts a hexadecimal character to an integer.
     *
     * @param ch    A character to convert to an integer digit
     * @param index The index of the character in the source
     * @return An integer
     * @throws HexDecodeException Thrown if ch is an illegal hex character
     */
    protected static int digitOf(char ch, int index) throws HexDecodeException {
        final int digit = Character.digit(ch, 16);
        if (digit == -1) {
            throw new HexDecodeException("Illegal hexadecimal character " + ch + " at index " + index);
        }
        return digit;
    }

    // Static Methods.................................................................................................

    /**
     * Creates a new byte[] containing the binary data decoded from the supplied char[].
     *
     * @param data A char[] of hex characters to convert to binary data
     * @return A byte[] containing binary data decoded from the supplied byte array (represented by characters).
     * @throws HexDecodeException Thrown if an odd number of characters or an illegal character is supplied to this function
     */
    public static byte[] decodeHex(final char[] data) throws HexDecodeException {
        final int len = data.length;
        if ((len & 0x01) != 0) {
            throw new HexDecodeException("Odd number of characters.");
        }

        final byte[] out = new byte[len >> 1];

        // two characters form the hex value.
        for (int i = 0, j = 0; j < len; i++) {
            int f = digitOf(data[j], j) << 4;
            j++;
            f = f | digitOf(data[j], j);
            j++;
            out[i] = (byte) (f & 0xFF);
        }

        return out;
    }

    /**
     * Encodes a array of bytes to their hex representation. The output is returned as a char[] packed so that the two
     * hex digits are adjacent without any separators.
     */
    public static  char[] encodeHex(byte[] data) {
        return encodeHex(data, true);
    }

    public static char[] encodeHex(byte[] data, boolean toLowerCase) {
        return encodeHex(data, toLowerCase ? HEX_DIGITS : HEX_DIGITS_UPPER);
    }

    private static char[] encodeHex(byte[] data, char[] digits) {
        final int len = data.length;
        final char[] out = new char[len << 1];
        // two characters form the hex value.
        for (int i = 0, j = 0; i < len; i++) {
            out[j++] = digits[(0xF0 & data[i]) >>> 4];
            out[j++] = digits[0x0F & data[i]];
        }
        return out;
    }

    public static String encodeHexString(byte[] data) {
        return new String(encodeHex(data));
    }

    // inner classes..................................................................................................

    public static class HexDecodeException extends IOException {
        public HexDecodeException(String message) {
            super(message);
        }
    }
}
