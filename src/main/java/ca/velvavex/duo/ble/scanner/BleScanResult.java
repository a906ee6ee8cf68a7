/*
 * Holds one device sighting from a BLE scan: the device, its signal strength and the raw
 * advertisement record. The record is kept untyped because the legacy scan API delivers bytes
 * while the newer API delivers a ScanRecord object, and the two getters turn whichever form was
 * stored into what the caller asks for.
 */
package ca.velvavex.duo.ble.scanner;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.os.Build;

import androidx.annotation.RequiresApi;

public class BleScanResult {

    private BluetoothDevice mDevice;
    private int mRssi;
    /**
     * Either a byte[] (legacy callback) or a ScanRecord (Lollipop and later), or null.
     */
    private Object mScanRecord;

    public BleScanResult(BluetoothDevice device, int rssi, Object scanRecord) {
        mDevice = device;
        mRssi = rssi;
        mScanRecord = scanRecord;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public int getRssi() {
        return mRssi;
    }

    /**
     * Returns null when the stored record is a byte array, so callers on the legacy path get
     * nothing here.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ScanRecord getScanRecordObject() {
        if (mScanRecord == null) {
            return null;
        }
        if (mScanRecord instanceof ScanRecord) {
            return (ScanRecord) mScanRecord;
        }

        return null;
    }

    /**
     * Works for both stored forms: bytes are returned as they are, and a ScanRecord is turned into
     * its raw bytes via getBytes().
     */
    public byte[] getScanRecordByteArray() {
        if (mScanRecord == null) {
            return null;
        }
        if (mScanRecord instanceof byte[]) {
            return (byte[]) mScanRecord;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                mScanRecord instanceof ScanRecord) {
            return getScanRecordObject().getBytes();
        }

        return null;
    }

    @Override
    public String toString() {
        return "BleScanResult{" +
                "address=" + mDevice.getAddress() +
                ", name=" + mDevice.getName() +
                ", RSSI=" + mRssi +
                '}';
    }
}
