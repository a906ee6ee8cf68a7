package ca.velvavex.duo.ble.scanner;

/**
 * Receives each scan result and a notice when the scan ends.
 */
public interface BleScannerListener {
    void onScanResult(BleScanResult bleScanResult);
    void onScanStopped();
}
