/*
 * Keeps one BLE GATT connection to the pen and relays it to the rest of the app as local
 * broadcasts. A bound client calls initialize, then connect with a device address. The callback
 * reports connection, disconnection and successful service discovery as broadcast actions. Only
 * after discovery do enableTXNotification and writeRXCharacteristic find the UART service.
 * Incoming data arrives as TX notifications and outgoing data is written to RX, all through the
 * single mBluetoothGatt field shared by every method.
 */
package net.quavavo.bookshelf.ble.server.inapp;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.UUID;

/**
 * 펜과의 BLE 연결 (Nordic UART 서비스)
 */
public class UartService extends Service {
	public static final String TAG = "UartService";

	/**
	 * getUartService finds the service by the first identifier. Writes go to the RX
	 * characteristic, and notifications come back on TX.
	 */
	public static final UUID RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
	/**
	 * enableTXNotification writes ENABLE_NOTIFICATION_VALUE to this descriptor so the remote
	 * device starts sending TX notifications.
	 */
	public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	// 펜에 보내는 앱 종료 코드
	private static final String END_CODE = "B1";

	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;

	private final IBinder mBinder = new LocalBinder();

	/**
	 * onBind returns this binder so a client in the same process can call getService and use this
	 * instance directly. getService is package-private.
	 */
	public class LocalBinder extends Binder {
		UartService getService() {
			return UartService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcastUpdate("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED", null);
				// Discovery starts right after connecting, and its outcome comes back in
				// onServicesDiscovered.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				broadcastUpdate("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED", null);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// A failed discovery sends nothing, so a listener waiting for the discovered action
			// gets no answer.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED", null);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Only TX changes are forwarded, and the raw bytes ride in the data extra.
			if (TX_CHAR_UUID.equals(characteristic.getUuid())) {
				broadcastUpdate("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE", characteristic.getValue());
			}
		}
	};

	private void broadcastUpdate(String action, byte[] data) {
		Intent intent = new Intent(action);
		if (data != null) {
			intent.putExtra("com.nordicsemi.nrfUART.EXTRA_DATA", data);
		}
		// LocalBroadcastManager keeps these intents inside the app's own process.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Must succeed before connect. Returns false when the system has no Bluetooth service or
	 * adapter.
	 */
	public boolean initialize() {
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager != null) {
			mBluetoothAdapter = bluetoothManager.getAdapter();
		}
		return mBluetoothAdapter != null;
	}

	/**
	 * Returns true once the request is made, not when the link is up, and the real outcome arrives
	 * as a broadcast. autoConnect is false, so it makes one direct attempt.
	 */
	public boolean connect(String address) {
		if (mBluetoothAdapter == null || address == null) {
			Log.w(TAG, "not initialized or no address");
			return false;
		}
		mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
		return true;
	}

	public void disconnect() {
		// Only disconnects. The mBluetoothGatt object is kept until a later connect replaces it.
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
		}
	}

	/**
	 * Returns null and broadcasts the unsupported action when there is no connection or discovery
	 * has not found the service, so callers must wait for the discovered broadcast.
	 */
	private BluetoothGattService getUartService() {
		BluetoothGattService service = mBluetoothGatt == null ? null : mBluetoothGatt.getService(RX_SERVICE_UUID);
		if (service == null) {
			broadcastUpdate("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART", null);
		}
		return service;
	}

	public void enableTXNotification() {
		BluetoothGattService service = getUartService();
		if (service == null) {
			return;
		}
		BluetoothGattCharacteristic txChar = service.getCharacteristic(TX_CHAR_UUID);
		// Both steps are needed: the local flag routes notifications to the callback, and the
		// descriptor write asks the remote side to send them.
		mBluetoothGatt.setCharacteristicNotification(txChar, true);
		BluetoothGattDescriptor descriptor = txChar.getDescriptor(CCCD);
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		mBluetoothGatt.writeDescriptor(descriptor);
	}

	public void writeRXCharacteristic(byte[] value) {
		BluetoothGattService service = getUartService();
		if (service == null) {
			return;
		}
		BluetoothGattCharacteristic rxChar = service.getCharacteristic(RX_CHAR_UUID);
		rxChar.setValue(value);
		mBluetoothGatt.writeCharacteristic(rxChar);
	}

	public void writeRXEndCharacteristic() {
		// getBytes uses the platform default charset, which gives one byte per character for these
		// ASCII letters.
		writeRXCharacteristic(END_CODE.getBytes());
	}
}
