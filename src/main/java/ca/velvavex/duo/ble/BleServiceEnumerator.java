/*
 * Builds an indented, human-readable text dump of a connected device's GATT tree for diagnostics.
 * enumerateServices writes a header with the device address, then passes one shared StringBuilder
 * down through printService, printCharacteristic and printDescriptor. Each of these starts its
 * line with printIndent and ends it with a newline, so indentation depth follows the service,
 * characteristic and descriptor nesting. The bitmask helpers write comma-separated labels inside
 * parentheses that their caller has already opened and later closes.
 */
package ca.velvavex.duo.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

/** Utility methods to print a Bluetooth device's services, characteristics, and descriptors. */
public class BleServiceEnumerator {
  /**
   * Spaces per indent level: level 1 gives 3 spaces, level 2 gives 6 and level 3 gives 9.
   */
  private static final int INDENT_MULTIPLIER = 3;
  private BleServiceEnumerator() {}

  /** Enumerate all services of a Bluetooth device and return the details as a string. */
  public static String enumerateServices(BluetoothGatt bluetoothGatt) {
    StringBuilder builder = new StringBuilder();
    builder
        .append("Enumerated services for device ")
        .append(bluetoothGatt.getDevice().getAddress())
        .append(":\n");
    // Top-level services start at indent 1, so their characteristics land at 2 and their
    // descriptors at 3. A device with no services yields only the header line.
    for (BluetoothGattService service : bluetoothGatt.getServices()) {
      BleServiceEnumerator.printService(builder, 1, service);
    }
    return builder.toString();
  }

  /** Prints a GATT service's details. */
  private static void printService(
      StringBuilder builder, int indent, BluetoothGattService service) {
    printIndent(builder, indent);
    builder.append("SERVICE ");
    printServiceDetails(builder, service);

    // Each included service gets a single details line one level deeper. Its own characteristics
    // and included services are not walked; only the parent's characteristics are printed below.
    for (BluetoothGattService includedService : service.getIncludedServices()) {
      printIndent(builder, indent + 1);
      builder.append("INCLUDED SERVICE ");
      printServiceDetails(builder, includedService);
    }

    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
      printCharacteristic(builder, indent + 1, characteristic);
    }
  }

  /** Prints a GATT service's details (all information directly available from the service). */
  private static void printServiceDetails(StringBuilder builder, BluetoothGattService service) {
    // The raw type number is printed before the decoded label, so unexpected values stay visible
    // in the output.
    builder.append("UUID: ").append(service.getUuid()).append(", Type: ").append(service.getType());
    builder.append(" (");
    switch (service.getType()) {
      case BluetoothGattService.SERVICE_TYPE_PRIMARY:
        builder.append("Primary");
        break;
      case BluetoothGattService.SERVICE_TYPE_SECONDARY:
        builder.append("Secondary");
        break;
      // Any type other than primary or secondary is shown as "???", with the raw number already
      // printed just before it.
      default:
        builder.append("???");
    }
    builder.append("), Instance ID: ").append(service.getInstanceId()).append("\n");
  }

  /** Prints a GATT characteristic's details. */
  private static void printCharacteristic(
      StringBuilder builder, int indent, BluetoothGattCharacteristic characteristic) {
    printIndent(builder, indent);

    builder.append("CHARACTERISTIC ");
    builder
        .append("UUID: ")
        .append(characteristic.getUuid())
        .append(", Instance ID: ")
        .append(characteristic.getInstanceId())
        .append(", Properties: ")
        .append(characteristic.getProperties())
        .append(" (");

    // Called between "(" and ")" so the decoded flags appear inside the parentheses; for example,
    // a characteristic with Read and Notify set shows "(Notify, Read)".
    printCharacteristicProperties(builder, characteristic.getProperties());

    builder
        .append("), Permissions: ")
        .append(characteristic.getPermissions())
        .append(" (");
    printCharacteristicPermissions(builder, characteristic.getPermissions());

    builder
        .append("), Write Type: ")
        .append(characteristic.getWriteType())
        .append(" (");
    printCharacteristicWriteTypes(builder, characteristic.getWriteType());
    // Closes the write-type parenthesis and ends the characteristic's line before its descriptors,
    // which go on their own lines one level deeper.
    builder.append(")\n");

    for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
      printDescriptor(builder, indent+1, descriptor);
    }
  }

  /**
   * Appends one label plus ", " for each set flag, in a fixed order, then cuts the last two
   * characters. With Read and Notify set it builds "Notify, Read, " and trims it to "Notify,
   * Read". Zero returns early with "None", so no trim is done on an empty list.
   */
  private static void printCharacteristicProperties(StringBuilder scratchpad, int properties) {
    if (properties == 0) {
      scratchpad.append("None");
      return;
    }
    if ((properties & BluetoothGattCharacteristic.PROPERTY_BROADCAST) > 0) {
      scratchpad.append("Broadcast, ");
    }
    if ((properties & BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS) > 0) {
      scratchpad.append("Extended Properties, ");
    }
    if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
      scratchpad.append("Indicate, ");
    }
    if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
      scratchpad.append("Notify, ");
    }
    if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
      scratchpad.append("Read, ");
    }
    if ((properties & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) > 0) {
      scratchpad.append("Signed Write, ");
    }
    if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
      scratchpad.append("Write, ");
    }
    if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
      scratchpad.append("Write No Response, ");
    }
    // Removes the ", " left after the last label appended above.
    scratchpad.setLength(scratchpad.length() - 2);
  }

  /**
   * Uses the same append-then-trim scheme as the property decoder, over the characteristic
   * permission flags. Each flag is tested on its own, so Read and Read Encrypted can both appear.
   */
  private static void printCharacteristicPermissions(StringBuilder scratchpad, int permissions) {
    if (permissions == 0) {
      scratchpad.append("None");
      return;
    }
    if ((permissions & BluetoothGattCharacteristic.PERMISSION_READ) > 0) {
      scratchpad.append("Read, ");
    }
    if ((permissions & BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED) > 0) {
      scratchpad.append("Read Encrypted, ");
    }
    if ((permissions & BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM) > 0) {
      scratchpad.append("Read Encrypted MITM, ");
    }
    if ((permissions & BluetoothGattCharacteristic.PERMISSION_WRITE) > 0) {
      scratchpad.append("Write, ");
    }
    if ((permissions & BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED) > 0) {
      scratchpad.append("Write Encrypted, ");
    }
    if ((permissions & BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM) > 0) {
      scratchpad.append("Write Encrypted MITM, ");
    }
    if ((permissions & BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED) > 0) {
      scratchpad.append("Write Signed, ");
    }
    if ((permissions & BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED_MITM) > 0) {
      scratchpad.append("Write Signed MITM, ");
    }
    scratchpad.setLength(scratchpad.length() - 2);
  }

  /**
   * Treats the write type as flags, like the other decoders, testing the default, no-response and
   * signed bits separately; zero prints "None".
   */
  private static void printCharacteristicWriteTypes(StringBuilder scratchpad, int writeTypes) {
    if (writeTypes == 0) {
      scratchpad.append("None");
      return;
    }
    if ((writeTypes & BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) > 0) {
      scratchpad.append("Default, ");
    }
    if ((writeTypes & BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) > 0) {
      scratchpad.append("No Response, ");
    }
    if ((writeTypes & BluetoothGattCharacteristic.WRITE_TYPE_SIGNED) > 0) {
      scratchpad.append("Signed, ");
    }
    scratchpad.setLength(scratchpad.length() - 2);
  }

  /** Prints a GATT descriptor's details. */
  private static void printDescriptor(
      StringBuilder builder, int indent, BluetoothGattDescriptor descriptor) {
    printIndent(builder, indent);
    builder
        .append("DESCRIPTOR ")
        .append("UUID: ")
        .append(descriptor.getUuid())
        .append(", Permissions: ")
        .append(descriptor.getPermissions())
        .append(" (");
    printDescriptorPermissions(builder, descriptor.getPermissions());
    builder
        .append(")\n");
  }

  /**
   * Descriptor counterpart of the permission decoder. It tests the BluetoothGattDescriptor flag
   * constants and keeps the same zero check and trailing-separator trim.
   */
  private static void printDescriptorPermissions(StringBuilder scratchpad, int permissions) {
    if (permissions == 0) {
      scratchpad.append("None");
      return;
    }
    if ((permissions & BluetoothGattDescriptor.PERMISSION_READ) > 0) {
      scratchpad.append("Read, ");
    }
    if ((permissions & BluetoothGattDescriptor.PERMISSION_READ_ENCRYPTED) > 0) {
      scratchpad.append("Read Encrypted, ");
    }
    if ((permissions & BluetoothGattDescriptor.PERMISSION_READ_ENCRYPTED_MITM) > 0) {
      scratchpad.append("Read Encrypted MITM, ");
    }
    if ((permissions & BluetoothGattDescriptor.PERMISSION_WRITE) > 0) {
      scratchpad.append("Write, ");
    }
    if ((permissions & BluetoothGattDescriptor.PERMISSION_WRITE_ENCRYPTED) > 0) {
      scratchpad.append("Write Encrypted, ");
    }
    if ((permissions & BluetoothGattDescriptor.PERMISSION_WRITE_ENCRYPTED_MITM) > 0) {
      scratchpad.append("Write Encrypted MITM, ");
    }
    if ((permissions & BluetoothGattDescriptor.PERMISSION_WRITE_SIGNED) > 0) {
      scratchpad.append("Write Signed, ");
    }
    if ((permissions & BluetoothGattDescriptor.PERMISSION_WRITE_SIGNED_MITM) > 0) {
      scratchpad.append("Write Signed MITM, ");
    }
    scratchpad.setLength(scratchpad.length() - 2);
  }

  /**
   * Appends indent times INDENT_MULTIPLIER spaces; an indent of 0 or less appends nothing.
   */
  private static void printIndent(StringBuilder scratchpad, int indent) {
    for (int i = 0, ilen = indent * INDENT_MULTIPLIER; i < ilen; i++) {
      scratchpad.append(' ');
    }
  }
}
