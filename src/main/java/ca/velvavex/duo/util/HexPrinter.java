package ca.velvavex.duo.util;

/**
 * Converts byte values to hexadecimal strings.
 */
public class HexPrinter {

    /**
     * Look-up table with hex character values.
     */
    final private static char[] hexArray = "0123456789ABCDEF".toCharArray();


    private HexPrinter() {
    }


    public static String bytesToHexString(byte[] bytes) {
        if(bytes == null || bytes.length == 0) {
            return "";
        }
        char[] hexChars = new char[bytes.length * 2]; // Each byte is twice as many chars as hex values
        for ( int j = 0; j < bytes.length; j++ ) {
            int currentValue = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[currentValue >>> 4];
            hexChars[j * 2 + 1] = hexArray[currentValue & 0x0F];
        }
        return new String(hexChars);
    }


    public static String bytesToHexString(byte[] bytes, char delimiter) {
        if(bytes == null || bytes.length == 0) {
            return "";
        }
        char[] hexChars = new char[bytes.length * 3 - 1]; // Each byte is twice as many chars as hex values, plus delimiters
        for ( int j = 0; j < bytes.length; j++ ) {
            int currentValue = bytes[j] & 0xFF;
            hexChars[j * 3] = hexArray[currentValue >>> 4];
            hexChars[j * 3 + 1] = hexArray[currentValue & 0x0F];
            // Add delimiter character except for last byte
            if(j < bytes.length -1) {
                hexChars[j * 3 + 2] = delimiter;
            }
        }
        return new String(hexChars);
    }


    public static String byteToHexString(byte b) {
        return bytesToHexString(new byte[]{b});
    }

    public static String shortToHexString(short i) {
        return bytesToHexString(new byte[]{(byte) ((i >> 8) & 0xFF), (byte) (i & 0xFF)});
    }

    public static String intToHexString(int i) {
        return bytesToHexString(new byte[]{(byte) ((i >> 24) & 0xFF), (byte) ((i >> 16) & 0xFF), (byte) ((i >> 8) & 0xFF), (byte) (i & 0xFF)});
    }

}
