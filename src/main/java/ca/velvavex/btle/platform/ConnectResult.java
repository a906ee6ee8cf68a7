package ca.velvavex.btle.platform;

/** Return codes of {@link FlutterBtleChannelListener#connect}. */
public enum ConnectResult {
  /** Successful. */
  SUCCESS,

  /** Connection attempt failed because state is not idle. */
  STATE_NOT_IDLE,

  /** Specified sensor device not in cached scan results. */
  NO_SUCH_DEVICE_IN_CACHED_SCAN_RESULTS,

  /** Failed to connect to the BLE device. */
  CONNECTION_FAILED,

  /** Disconnect invoked. */
  DISCONNECT_INVOKED
}
