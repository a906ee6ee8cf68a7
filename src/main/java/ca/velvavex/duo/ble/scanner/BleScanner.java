/*
 * Runs Bluetooth LE scans with the newer BluetoothLeScanner on Lollipop and later, or with the
 * adapter's legacy startLeScan before it. Each sighting from either callback goes through
 * onBleScanResult, which keeps the latest result per device address and passes it to every
 * registered listener. startScan clears the results and can post a timeout on the handler that
 * calls stopScan. stopScan ends the scan on whichever API started it and then tells listeners the
 * scan stopped.
 */
package ca.velvavex.duo.ble.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleScanner {

    private static final String TAG = "BleScanner";

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBluetoothLeScanner;
    private BleScanCallback mBleScanCallback;
    private LegacyScanCallback mLegacyScanCallback;
    /**
     * Keyed by device address, so a later sighting of the same device replaces the earlier one;
     * getScanResults hands out this live map, not a copy.
     */
    private Map<String, BleScanResult> mScanResults = new HashMap<>();
    private boolean mScanning = false;
    /**
     * A no-argument Handler is bound to the looper of the thread that creates the scanner, so the
     * scan timeout runs on that thread.
     */
    private Handler mHandler = new Handler();
    private List<BleScannerListener> mListeners = new ArrayList<>();


    /**
     * Only the callback matching the running API level is created; the other field stays null for
     * the object's lifetime.
     */
    public BleScanner(BluetoothAdapter bluetoothAdapter) {
        if (bluetoothAdapter == null) {
            throw new IllegalArgumentException("Argument bluetoothAdapter must not be null.");
        }
        mBluetoothAdapter = bluetoothAdapter;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBleScanCallback = new BleScanCallback();
        } else {
            mLegacyScanCallback = new LegacyScanCallback();
        }
    }

    public Map<String, BleScanResult> getScanResults() {
        return mScanResults;
    }

    public void addListener(BleScannerListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(BleScannerListener listener) {
        mListeners.remove(listener);
    }

    public boolean isScanning() {
        return mScanning;
    }

    /**
     * A null UUID array or null address means no restriction on that criterion; a timeout of zero
     * or less leaves the scan running until stopScan is called.
     */
    public void startScan(UUID[] serviceUUIDsToScanFor, String deviceMacAddress, int scanTimeoutMillis) {
        if (mScanning) {
            Log.w(TAG, "Scan already running, call to startScan will be ignored.");
            return;
        }
        mScanning = true;
        mScanResults.clear();
        // A scan that stopped before its timeout leaves that timeout posted; it must not end this one.
        mHandler.removeCallbacksAndMessages(null);
        Log.i(TAG, "Starting BLE scan");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ScanSettings settings = new ScanSettings.Builder().build();
            List<ScanFilter> filters = new ArrayList<>();
            // Adds a single filter holding only the address, which may be null. For example, null
            // UUIDs and a null address give one empty filter that matches every device. An empty
            // array with a null address adds nothing here.
            if (serviceUUIDsToScanFor == null || (serviceUUIDsToScanFor.length == 0 && deviceMacAddress != null)) {
                // scan for all UUIDs
                ScanFilter.Builder filterBuilder = new ScanFilter.Builder();
                filterBuilder.setDeviceAddress(deviceMacAddress);
                filters.add(filterBuilder.build());
            }
            // One filter per UUID, each also carrying the address if one was given; a result need
            // only match one filter, so two UUIDs find devices advertising either.
            if (serviceUUIDsToScanFor != null) {
                for (UUID serviceUUID : serviceUUIDsToScanFor) {
                    ScanFilter.Builder filterBuilder = new ScanFilter.Builder();
                    filterBuilder.setServiceUuid(new ParcelUuid(serviceUUID));
                    if (deviceMacAddress != null) {
                        filterBuilder.setDeviceAddress(deviceMacAddress);
                    }
                    filters.add(filterBuilder.build());
                }
            }
            // The scanner is fetched again on every start and kept so stopScan can stop the same
            // instance.
            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            mBluetoothLeScanner.startScan(filters, settings, mBleScanCallback);
        } else {
            // startLeScan accepts only UUIDs, so the address is checked inside the legacy callback
            // instead.
            mLegacyScanCallback.deviceMacAddress = deviceMacAddress;
            boolean success = mBluetoothAdapter.startLeScan(serviceUUIDsToScanFor, mLegacyScanCallback);
            // A failed start is only logged; mScanning stays true until stopScan runs.
            if (!success) {
                Log.e(TAG, "BLE scan (legacy) failed");
            }
        }

        if (scanTimeoutMillis > 0) {
            mHandler.postDelayed(this::stopScan, scanTimeoutMillis);
        }
    }


    /**
     * Does nothing when no scan is running, so a timeout arriving after a manual stop has no
     * effect.
     */
    public void stopScan() {
        if (!mScanning) {
            return;
        }
        Log.i(TAG, "Stopping BLE scan");
        if (!mBluetoothAdapter.isEnabled()) {
            // Turning Bluetooth off ended the scan already, and the adapter refuses to stop it.
            mBluetoothLeScanner = null;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mBluetoothLeScanner != null) {
                mBluetoothLeScanner.stopScan(mBleScanCallback);
                mBluetoothLeScanner = null;
            }
        } else {
            //noinspection deprecation
            mBluetoothAdapter.stopLeScan(mLegacyScanCallback);
        }

        // Cleared before listeners are told, so a listener may call startScan from onScanStopped
        // and begin a new scan.
        mScanning = false;

        for (BleScannerListener listener : mListeners) {
            listener.onScanStopped();
        }
    }


    /**
     * Every sighting reaches listeners, including repeat sightings of a device already in the map.
     */
    private void onBleScanResult(BleScanResult bleScanResult) {
        String address = bleScanResult.getDevice().getAddress();
        Log.d(TAG, "onScanResult: " + address + " " + bleScanResult.getDevice().getName());
        mScanResults.put(address, bleScanResult);
        for (BleScannerListener listener : mListeners) {
            listener.onScanResult(bleScanResult);
        }
    }

    private class LegacyScanCallback implements BluetoothAdapter.LeScanCallback {

        /**
         * Written by startScan before each legacy scan; null accepts every device, and otherwise
         * addresses are compared ignoring case.
         */
        String deviceMacAddress;

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (deviceMacAddress != null && !device.getAddress().equalsIgnoreCase(deviceMacAddress)) {
                return;
            }
            onBleScanResult(new BleScanResult(device, rssi, scanRecord));
        }
    }


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private class BleScanCallback extends ScanCallback {

        @Override
        public void onScanResult(int callbackType, ScanResult scanResult) {
            onBleScanResult(
                    new BleScanResult(scanResult.getDevice(), scanResult.getRssi(), scanResult.getScanRecord()));
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                // Batched results are passed on one by one, with -1 as the callback type.
                onScanResult(-1, result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG, "BLE scan failed with code " + errorCode);
            // Ends the scan and notifies listeners, just as a timeout or manual stop would.
            stopScan();
        }
    }
}
