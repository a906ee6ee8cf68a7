package ca.velvavex.btle.platform;

/**
 * The enum used for returning the result of initialising Bluetooth Low Energy. Can be checked
 * against in order to see if something must be fixed in order for the app to work.
 */
public enum InitBtleResult {
  /** Successfully initialised. */
  SUCCESS,

  /** Bluetooth not supported by device. */
  BTLE_NOT_AVAILABLE,

  /** Bluetooth not turned on. */
  BTLE_NOT_ENABLED,

  /** Location permission not yet granted. */
  FINE_LOCATION_PERMISSION_NOT_GRANTED
}
