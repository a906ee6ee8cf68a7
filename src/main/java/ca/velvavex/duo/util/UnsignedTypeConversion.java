package ca.velvavex.duo.util;

/**
 * Utility class for converting unsigned data types (byte, short, int) into integral data types.
 */
public class UnsignedTypeConversion {

    private UnsignedTypeConversion() {
    }


    /**
     * Converts an "unsigned byte" value into an integer.
     * <p/>
     * Unsigned byte values are stored in a byte in two's complement form, using values between
     * -128 (Java's Byte.MIN_VALUE) and 127 (Java's Byte.MAX_VALUE). A real unsigned byte value from
     * the device may have values between 128 and 255, which are thus represented as negative values.
     * <p/>
     * To read such unsigned bytes, call this method.
     *
     * @param b a byte representing an unsigned value
     * @return a value from 0 to 255
     */
    public static int byteAsUnsignedInt(byte b) {
        return b & 0xFF;
    }

    /**
     * Converts an "unsigned int" value into a long.
     * <p/>
     * Unsigned int values are stored in an int in two's complement form, using values between
     * -2,147,483,648 (Java's Integer.MIN_VALUE) an 2,147,483,647 (Java's Integer.MAX_VALUE).
     * A real unsigned int value from the device may have values between 2,147,483,648 and 4,294,967,295,
     * which are thus represented as negative values.
     * <p/>
     * To read such unsigned int values, call this method.
     *
     * @param i an int representing an unsigned value
     * @return a value from 0 to 4,294,967,295
     */
    public static long intAsUnsignedLong(int i) {
        return i & 0x00000000FFFFFFFFL;
    }

    /**
     * Converts an "unsigned short" value into an integer.
     * <p/>
     * Unsigned short values are stored in a short in two's complement form, using values between
     * -32,768 (Java's Short.MIN_VALUE) and 32,767 (Java's Short.MAX_VALUE). A real unsigned short value from
     * the device may have values between 32,768 and 65,535, which are thus represented as negative values.
     * <p/>
     * To read such unsigned short values as a regular integer, call this method.
     *
     * @param s a short representing an unsigned value
     * @return a value from 0 to 65,535
     */
    public static int shortAsUnsignedInt(short s) {
        return s & 0xFFFF;
    }
}
