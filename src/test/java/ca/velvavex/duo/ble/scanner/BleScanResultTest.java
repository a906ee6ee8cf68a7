/*
 * Checks that BleScanResult returns the advertising record as bytes whichever way it was built.
 * Built from a parsed ScanRecord, it returns the same object and that record's bytes; built from
 * raw bytes, as a legacy scan delivers them, it returns no object but the same bytes.
 */
package ca.velvavex.duo.ble.scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.bluetooth.le.ScanRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BleScanResultTest {
  /**
   * The same bytes are fed in both parsed and raw, then compared byte for byte with what comes
   * out.
   */
  private static final byte[] RECORD = {0x02, 0x01, 0x06, 0x03, 0x03, 0x10, 0x18};

  @Test
  public void theScanRecordIsGivenAsBytesWhetherParsedOrRaw() {
    ScanRecord parsed = ScanRecord.parseFromBytes(RECORD);
    // The device is left null because only the record accessors are read.
    BleScanResult fromScanner = new BleScanResult(null, -61, parsed);
    assertSame(parsed, fromScanner.getScanRecordObject());
    assertArrayEquals(RECORD, fromScanner.getScanRecordByteArray());

    BleScanResult fromLegacyScan = new BleScanResult(null, -61, RECORD);
    assertNull(fromLegacyScan.getScanRecordObject());
    assertArrayEquals(RECORD, fromLegacyScan.getScanRecordByteArray());
  }
}
