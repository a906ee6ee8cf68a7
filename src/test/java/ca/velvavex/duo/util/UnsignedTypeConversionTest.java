/*
 * Checks that negative values read as the upper half of the unsigned range, which means adding
 * 2^8, 2^16 or 2^32 to them.
 */
package ca.velvavex.duo.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UnsignedTypeConversionTest {

  @Test
  public void negativeValuesReadAsTheUpperHalfOfTheUnsignedRange() {
    assertEquals(127, UnsignedTypeConversion.byteAsUnsignedInt(Byte.MAX_VALUE));
    assertEquals(128, UnsignedTypeConversion.byteAsUnsignedInt(Byte.MIN_VALUE));
    // -1 plus 256 is 255; likewise Short.MIN_VALUE, -32768 + 65536, gives 32768.
    assertEquals(255, UnsignedTypeConversion.byteAsUnsignedInt((byte) -1));
    assertEquals(32768, UnsignedTypeConversion.shortAsUnsignedInt(Short.MIN_VALUE));
    assertEquals(65535, UnsignedTypeConversion.shortAsUnsignedInt((short) -1));
    // The result must be a long, since 2147483648 is one more than Integer.MAX_VALUE.
    assertEquals(2147483648L, UnsignedTypeConversion.intAsUnsignedLong(Integer.MIN_VALUE));
    assertEquals(4294967295L, UnsignedTypeConversion.intAsUnsignedLong(-1));
    assertEquals(0L, UnsignedTypeConversion.intAsUnsignedLong(0));
  }
}
