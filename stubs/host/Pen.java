/*
 * Stand-in for the reading pen, a BLE device (not rebuilt), on Robolectric's Bluetooth shadows:
 * it advertises its name and address to the app's scan, accepts the GATT link with the Nordic
 * UART service, keeps what the app writes to it, and sends codes as TX notifications.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.quavavo.bookshelf.ble.server.inapp.UartService;

public class Pen {
    public final BluetoothDevice device;
    private final BluetoothGattService uart;
    private final BluetoothGattCharacteristic tx;

    public Pen(String name, String address) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        uart = new BluetoothGattService(UartService.RX_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        tx = new BluetoothGattCharacteristic(UartService.TX_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        tx.addDescriptor(new BluetoothGattDescriptor(UartService.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        uart.addCharacteristic(tx);
        uart.addCharacteristic(new BluetoothGattCharacteristic(UartService.RX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
    }

    /** Advertises once to each scan the app runs; false while none runs. */
    public boolean advertise(int rssi) {
        List<BluetoothAdapter.LeScanCallback> scans = new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks());
        for (BluetoothAdapter.LeScanCallback scan : scans) {
            scan.onLeScan(device, rssi, new byte[0]);
        }
        return !scans.isEmpty();
    }

    /** The link the app opened last, or null. */
    public BluetoothGatt gatt() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        return gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
    }

    /** Accepts the app's link; with uart false, as a device with a battery service alone. */
    public void accept(boolean withUart) {
        if (withUart) {
            shadowOf(gatt()).addDiscoverableService(uart);
            shadowOf(gatt()).allowCharacteristicNotification(tx);
        } else {
            shadowOf(gatt()).addDiscoverableService(new BluetoothGattService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY));
        }
        shadowOf(gatt()).notifyConnection(device.getAddress());
    }

    public void send(String code) {
        tx.setValue(code.getBytes());
        shadowOf(gatt()).getGattCallback().onCharacteristicChanged(gatt(), tx);
    }

    /** What the app wrote to the pen last, or null. */
    public String written() {
        byte[] bytes = shadowOf(gatt()).getLatestWrittenBytes();
        return bytes == null ? null : new String(bytes);
    }

    public void drop() {
        shadowOf(gatt()).notifyDisconnection(device.getAddress());
    }
}
