/*
 * Checks that HexPrinter writes each byte as two uppercase hex digits, optionally separated by a
 * delimiter, and writes bytes, shorts and ints at full width.
 */
package ca.velvavex.duo.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HexPrinterTest {

  @Test
  public void bytesPrintAsUpperCaseHexWithOrWithoutADelimiter() {
    // 0x80 and 0xFF are negative as Java bytes, yet they must print as 80 and FF rather than
    // sign-extended.
    byte[] bytes = {0x00, 0x7F, (byte) 0x80, (byte) 0xFF};
    assertEquals("007F80FF", HexPrinter.bytesToHexString(bytes));
    assertEquals("00,7F,80,FF", HexPrinter.bytesToHexString(bytes, ','));
    // An empty array and a null array both give the empty string, so callers need no null check.
    assertEquals("", HexPrinter.bytesToHexString(new byte[0], ','));
    assertEquals("", HexPrinter.bytesToHexString(null));
    assertEquals("A5", HexPrinter.byteToHexString((byte) 0xA5));
    assertEquals("8001", HexPrinter.shortToHexString((short) 0x8001));
    assertEquals("DEADBEEF", HexPrinter.intToHexString(0xDEADBEEF));
  }
}
