package ca.velvavex.btle.platform;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serializes a BluetoothGatt's discovered services. The serialized information is returned as a
 * list of maps so that it can be passed over the Flutter method channel.
 */
public class DiscoverySerializer {

  /**
   * Static helpers only; no instances are created.
   */
  private DiscoverySerializer() {}

  /**
   * Returns one map per service, in the order the gatt lists them. An empty service list gives an
   * empty list, not null.
   */
  public static List<Object> serializeDiscoveredServices(BluetoothGatt gatt) {
    List<Object> discoveredServices = new ArrayList<>(gatt.getServices().size());
    for (BluetoothGattService service : gatt.getServices()) {
      discoveredServices.add(serializeService(service));
    }
    return discoveredServices;
  }

  /** Serializes a BLE service as Map<String, Object>. */
  private static Map<String, Object> serializeService(BluetoothGattService service) {
    // DiscoveredService fields:
    //   1. uuid (String)
    //   2. isPrimary (boolean)
    //   3. characteristics (List<dynamic>)
    Map<String, Object> discoveredService = new HashMap<>(3);

    // UUIDs are sent as strings because the method channel has no UUID type.
    discoveredService.put("uuid", service.getUuid().toString());
    // Only primary services are flagged true; secondary or any other type becomes false.
    discoveredService.put("isPrimary", service.getType() == BluetoothGattService.SERVICE_TYPE_PRIMARY);
    List<Object> discoveredCharacteristics = new ArrayList<>(service.getCharacteristics().size());
    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
      discoveredCharacteristics.add(serializeCharacteristic(characteristic));
    }
    discoveredService.put("characteristics", discoveredCharacteristics);
    return discoveredService;
  }

  /** Serializes a BLE characteristic as Map<String, Object>. */
  private static Map<String, Object> serializeCharacteristic(BluetoothGattCharacteristic characteristic) {
    // DiscoveredCharacteristic fields:
    //   1. uuid (String)
    //   2. properties (int)
    //   3. permissions (int)
    //   4. writeType (int)
    //   5. descriptors (List<dynamic>)
    Map<String, Object> discoveredCharacteristic = new HashMap<>(5);

    // The int bit fields are passed as-is so the Dart side decodes the same flags as the platform
    // constants.
    discoveredCharacteristic.put("uuid", characteristic.getUuid().toString());
    discoveredCharacteristic.put("properties", characteristic.getProperties());
    discoveredCharacteristic.put("permissions", characteristic.getPermissions());
    discoveredCharacteristic.put("writeType", characteristic.getWriteType());
    List<Object> discoveredDescriptors = new ArrayList<>(characteristic.getDescriptors().size());
    for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
      discoveredDescriptors.add(serializeDescriptor(descriptor));
    }
    discoveredCharacteristic.put("descriptors", discoveredDescriptors);
    return discoveredCharacteristic;
  }

  /** Serializes a BLE descriptor as Map<String, Object>. */
  private static Map<String, Object> serializeDescriptor(BluetoothGattDescriptor descriptor) {
    // DiscoveredDescriptor fields:
    //   1. uuid (String)
    //   2. permissions (int)
    Map<String, Object> discoveredDescriptor = new HashMap<>(2);

    // Descriptors carry only uuid and permissions; the map size of 2 matches these keys.
    discoveredDescriptor.put("uuid", descriptor.getUuid().toString());
    discoveredDescriptor.put("permissions", descriptor.getPermissions());
    return discoveredDescriptor;
  }
}
