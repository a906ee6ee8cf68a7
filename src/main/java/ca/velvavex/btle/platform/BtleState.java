package ca.velvavex.btle.platform;

/** Bluetooth device state. */
public enum BtleState {
  /**
   * No Bluetooth scanning, connections, or disconnections are in progress and there is no scan
   * timeout timer running.
   */
  IDLE,

  /** Bluetooth scanning is in progress. */
  SCANNING,

  /** Bluetooth connection in progress. */
  CONNECTING,

  /** Service discovery in progress. */
  DISCOVERING_SERVICES,

  /** Bluetooth device currently connected. */
  CONNECTED,

  /** Scan timeout timer has expired. */
  SCAN_TIMED_OUT
}
