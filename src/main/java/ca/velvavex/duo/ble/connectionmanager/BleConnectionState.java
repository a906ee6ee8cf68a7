package ca.velvavex.duo.ble.connectionmanager;

/**
 * Enumeration of connection manager states.
 */
public enum BleConnectionState {
    /**
     * Normal path: INIT, BONDING, CONNECTING, DISCOVERING_SERVICES, CONNECTED, then DISCONNECTED.
     */
    INIT,
    BONDING,
    CONNECTING,
    DISCOVERING_SERVICES,
    CONNECTED,
    DISCONNECTED,
    BOND_FAILED,
    /**
     * This class never sets this state.
     */
    CONNECTION_FAILED
}
