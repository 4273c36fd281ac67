/*
 * Lets the user pick a Bluetooth LE device from a list and returns its name and address to the
 * caller as RESULT_OK extras DEVICE_NAME and DEVICE_ADDRESS. A background DataScanThread
 * repeatedly stops the LE scan, waits 2 s, restarts it and waits 4 s for as long as the volatile
 * mScanning flag stays true. Each scan result is posted to the UI thread and added to a list
 * shared with DeviceAdapter when its name passes a filter. When not marked connected and a found
 * address equals the one stored in preferences, the scan stops and that device is returned at
 * once. The back key opens a dialog whose OK button ends the whole process.
 */
package net.quavavo.bookshelf.ble.server.inapp;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity for scanning and displaying available Bluetooth LE devices.
 */
public class DeviceScanActivity extends Activity {
	public static final String TAG = "DeviceListActivity"; // LogCat 출력을 위한 문자열
	/**
	 * Set in onCreate from BluetoothManager, but DataScanThread replaces it with
	 * BluetoothAdapter.getDefaultAdapter() on each cycle of its loop.
	 */
	private BluetoothAdapter mBluetoothAdapter;
	// BLE장치를 검색하기 위한 BluetoothAdapter
	private volatile boolean mScanning;
	// 디바이스를 찾고 리스트에 채워주는 메소드를 호출할지에 대한 정보를 가지고 있는 변수
	private DeviceAdapter deviceAdapter;
	// 연결할 디바이스의 정보를 가지고 있는 객체

	Map<String, Integer> devRssiValues;
	// 블루투스 장치의 MAC주소와 RSSI 값을 저장하기 위한 Map
	private static final int REQUEST_ENABLE_BT = 1;
	// 블루투스 활성화 요청의 요청 코드
	private static final int SCAN_START = 2;
	// 장치검색 시작을 나타내기 위한 핸들러 메시지 값
	private static final int SCAN_STOP = 3;
	// 장치검색 중단을 나타내기 위한 핸들러 메시지 값
	public static final String rainbow = "RAINBOW";
	public static final String bluecon = "BLUECON";
	/**
	 * populateList creates this list and hands the same object to DeviceAdapter, so adding here
	 * and then calling notifyDataSetChanged updates the view; onPause clears it.
	 */
	List<BluetoothDevice> deviceList;
	// 검색된 장치를 저장하기 위한 ArrayList

	Button cancelButton;
	// 블루투스 장치 검색을 취소하기 위한 등록/취소 버튼

	private TextView mEmptyList;
	// 장치가 검색되지 않았을 경우 문구를 보여주기 위한 텍스트뷰

	String saveAddress = "";
	/**
	 * The empty default makes the isEmpty check in the scan callback list every matching device
	 * whenever no stored address has been read.
	 */
	String searchAddress = ""; // 저장된 기존 펜의 주소. 같은 주소가 검색되면 BLE연결 시도.

	/**
	 * Taken from the "connected" intent extra; when true, the scan callback never auto-returns the
	 * stored address and lists every matching device instead.
	 */
	private boolean mConnected = false;

	SharedPreferences penspf;
	/**
	 * Preference key and file name from which onCreate reads searchAddress; nothing in this class
	 * writes them.
	 */
	String penspf_key = "penaddress_key";
	String penspf_name = "penaddress";



	/**
	 * Created anew on each back key press in doKeyCodeBack; its listeners read this field to
	 * dismiss it.
	 */
	public endDialog endDialog = null;

	// 검색 스레드 실행 여부 (1: 실행 중)
	volatile int m_nConnectThreadSync = 0;



	/**
	 * Reads the "address" and "connected" extras, wires the buttons and starts scanning through
	 * populateList before searchAddress is read; the scan thread waits 2 s before its first
	 * startLeScan.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("DeviceScanActivity", "start");
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_bar);
		setContentView(R.layout.device_list);
//		현재 사용하고 있는 Layout의 파일 이름
		
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.gravity = Gravity.TOP;
		params.y = 200;
		
		mEmptyList = (TextView) findViewById(R.id.empty);

		// BLE가 지원되는 장치인지 알아내기위한 코드
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(
					this,
					"BLE기능을 지원하지 않는 단말기입니다\n 연결하실수 없습니다",
					Toast.LENGTH_LONG).show();
			finish();
		}
		// Initializes a Bluetooth adapter. For API level 18 and above, get a
		// reference to // BluetoothAdapter through
		// BluetoothManager.

		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		// Checks if Bluetooth is supported on the device.
		if (mBluetoothAdapter == null) {
			Toast.makeText(this,
					"BLE기능을 지원하지 않는 단말기입니다",
					Toast.LENGTH_SHORT).show();

			finish();
			// Returning here skips the rest of setup, which needs the adapter.
			return;
		} else {
			Intent intent = getIntent();
			// Null when the caller passes no "address" extra; onResume checks for null before
			// looking up the device.
			saveAddress = intent.getStringExtra("address");
			mConnected = intent.getBooleanExtra("connected", false);

			cancelButton = (Button) findViewById(R.id.btn_cancel);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					// Toggles the scan; the button label itself is changed by the SCAN_START and
					// SCAN_STOP handler messages sent from scanLeDevice.
					if (!mScanning) {
						scanLeDevice(true);
						mEmptyList.setText(R.string.scanning);
					} else {
						mEmptyList.setText(R.string.empty);
						scanLeDevice(false);
					}
				}
			});

			// Exit 버튼을 눌렀을때
			final Button exitButton = (Button) findViewById(R.id.btn_exit);
			exitButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					final Intent result = new Intent();
					// Exiting returns RESULT_CANCELED with an empty intent, so the caller gets no
					// device extras.
					setResult(RESULT_CANCELED, result);
					finish();
				}
			});

			// Must run before onResume and getView, which both read deviceList, deviceAdapter and
			// devRssiValues.
			populateList();
			// deviceList를 초기화해 주는 메소드.
			penspf = getSharedPreferences(penspf_name, MODE_PRIVATE);
			searchAddress = penspf.getString(penspf_key, "");
			// penstore의 정보를 가진 저장공간을 만들어서 저장된 주소값을 가져옴.
			Log.e("DeviceScanActivity", "end");
		}
	}
//=====================뒤로가기 버튼===========================//
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first event of a press opens the dialog; repeated events from a held key go to
		// the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

			doKeyCodeBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * OK stops the scan, dismisses the dialog, moves the task back, finishes and kills this
	 * process; a failure while stopping or dismissing is only logged, so the exit still happens.
	 * The cancel and third buttons only dismiss.
	 */
	public void doKeyCodeBack() {
		endDialog = new endDialog(this);
		endDialog.setOkClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				try {
					scanLeDevice(false);
					endDialog.dismiss();
				} catch (Exception e) {
					Log.e("doKeyFinish", e.toString());
				}
				moveTaskToBack(true);
				finish();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
		// 종료
		endDialog.setCancelListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				endDialog.dismiss();
			}
		});
		// 종료취소
		endDialog.show();
	}
//=============================================================//
	// 블루투스 연결 리스트를 설정하고 블루투스 디바이스를 검색

	private void populateList() {
		// Each call replaces the list, adapter and RSSI map with new empty ones, binds them to the
		// ListView, then starts scanning.
		Log.d(TAG, "populateList");
		deviceList = new ArrayList<BluetoothDevice>();
		deviceAdapter = new DeviceAdapter(this, deviceList);
		devRssiValues = new HashMap<String, Integer>();

		final ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);

		newDevicesListView.setAdapter(deviceAdapter);
		newDevicesListView.setOnItemClickListener(mDeviceClickListener);
		scanLeDevice(true);
	}

	// Device connect 시도 리스너
	private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(final AdapterView<?> parent, final View view,
				final int position, final long id) {

			Log.e("onclick", "onclick");

			// The position indexes deviceList directly because the adapter's getItem reads the
			// same list.
			final BluetoothDevice device = deviceList.get(position);
			// The LE scan is stopped before the chosen device's name and address are returned as
			// RESULT_OK.
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			final Intent result = new Intent();
			result.putExtra("DEVICE_NAME", device.getName());
			result.putExtra("DEVICE_ADDRESS", device.getAddress());
			setResult(RESULT_OK, result);
			finish();
		}
	};

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		// User chose not to enable Bluetooth.
		if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
			finish();
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	protected void onResume() {
		super.onResume();
		// Asks the system to enable Bluetooth, but the rest of onResume runs without waiting for
		// the answer.
		if(!mBluetoothAdapter.isEnabled()){

			final Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			Log.d("블루투스 연결", "connect");
		}
		

		// The caller's address is added with RSSI 0, which getView shows as blank text; addDevice
		// still drops it unless its name passes the filter.
		if (saveAddress != null) {
			Log.e("device scan", saveAddress);
			BluetoothDevice mdevice = mBluetoothAdapter
					.getRemoteDevice(saveAddress);
			addDevice(mdevice, 0);
		}
		// Guards against starting the scan again when it is already running.
		if (!mScanning) {
			scanLeDevice(true);
		}
		mEmptyList.setText(R.string.scanning);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// mScanning이 false가 되면 블루투스 장치검색도 중단됨.
		scanLeDevice(false);
		// Because the list is cleared here, onResume re-adds the saved device and scans again;
		// devRssiValues keeps its entries.
		deviceList.clear();
	}

	@Override
	public void onStart() {
		super.onStart();

		final IntentFilter filter = new IntentFilter(
				BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Make sure we're not doing discovery anymore
		mBluetoothAdapter.stopLeScan(mLeScanCallback);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Make sure we're not doing discovery anymore
		if (mBluetoothAdapter == null) {
			// onCreate may have finished early with no adapter, so there is nothing to stop.
			return;
		}
		mBluetoothAdapter.stopLeScan(mLeScanCallback);
		scanLeDevice(false);
	}

	// 블루투스 장치를 검색하는 메소드 //
	private void scanLeDevice(final boolean enable) {

		// With enable true it sends SCAN_START, sets mScanning and starts a new daemon
		// DataScanThread only while m_nConnectThreadSync is 0; the thread sets that flag to 1 when
		// it runs. With false it stops the scan, clears mScanning so a running thread leaves its
		// loop, and sends SCAN_STOP. Any exception is printed, and invalidateOptionsMenu runs in
		// either case.
		try {
			if (enable) {
				mHandler.sendEmptyMessage(SCAN_START);
				// The empty-list text is reset only while nothing has been found yet.
				if (deviceList.size() == 0) {
					mEmptyList.setText(R.string.empty);

				}

				mScanning = true;
				if (m_nConnectThreadSync == 0) {

					DataScanThread m_DataScanThread = new DataScanThread();
					m_DataScanThread.setDaemon(true);
					m_DataScanThread.start();

				}

			} else {
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
				mScanning = false;
				mHandler.sendEmptyMessage(SCAN_STOP);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		invalidateOptionsMenu();
	}

	// 검색된 장치 목록을 보여주는 어댑터

	class DeviceAdapter extends BaseAdapter {
		Context context;
		List<BluetoothDevice> devices;
		LayoutInflater inflater;
		HashMap<String, String> map;

		public DeviceAdapter(Context context, List<BluetoothDevice> devices) {
			this.context = context;
			inflater = LayoutInflater.from(context);
			this.devices = devices;
			map = new HashMap<String, String>();
		}

		public int getCount() {
			return devices.size();
		}

		public Object getItem(int position) {
			return devices.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewGroup vg;

			if (convertView != null) {
				vg = (ViewGroup) convertView;
			} else {
				vg = (ViewGroup) inflater.inflate(R.layout.device_element,
						null);
			}

			final BluetoothDevice device = devices.get(position);
			final TextView tvadd = ((TextView) vg.findViewById(R.id.address));
			final TextView tvname = ((TextView) vg.findViewById(R.id.name));
			final TextView tvpaired = (TextView) vg.findViewById(R.id.paired);
			final TextView tvrssi = (TextView) vg.findViewById(R.id.rssi);

			// addDevice stores the RSSI before adding a device, so every listed address has an
			// entry. The cast to byte leaves values from -128 to 127 unchanged, so -60 shows as
			// "Rssi = -60", while the 0 stored for the saved address shows blank.
			int rssi = devRssiValues.get(device.getAddress());
			byte rssival = (byte) rssi;
			if (rssival != 0) {
				tvrssi.setText("Rssi = " + String.valueOf(rssival));
			} else {
				tvrssi.setText("");
			}

			tvname.setText(device.getName());
			tvadd.setText(device.getAddress());
			
			// Both branches set colours because a recycled row keeps whatever colours it had
			// before: the saved address gets blue text on a pale yellow background, every other
			// device white on transparent.
			if((device.getAddress()).equals(saveAddress)){
				tvname.setTextColor(Color.BLUE);	
				tvname.setBackgroundColor(Color.parseColor("#FAF4C0"));
				tvadd.setTextColor(Color.BLUE);	
				tvadd.setBackgroundColor(Color.parseColor("#FAF4C0"));
			}else{
				tvname.setTextColor(Color.WHITE);
				tvname.setBackgroundColor(Color.parseColor("#00ffffff"));
				tvadd.setTextColor(Color.WHITE);
				tvadd.setBackgroundColor(Color.parseColor("#00ffffff"));
			}

			return vg;
		}
	}

	// Device scan callback. 장치 검색 시 콜백
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
				final byte[] scanRecord) {
			// The work is posted to the UI thread because it changes deviceList, the adapter and
			// views.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					if (mConnected) {
						addDevice(device, rssi);
					} else {

						// With no stored address every matching device is listed; otherwise only
						// an exact address match triggers the automatic return below.
						if (searchAddress.isEmpty()) {
							// 펜스토어의 주소 정보가 비어있을때
							addDevice(device, rssi);
						} else {
							// 펜스토어의 주소 정보에 값이 존재하면 진행.
							// 검색된 장치의 주소와 펜스토어에 저장된 주소가 일치하는지 여부를  판단한다
							if (device.getAddress().equals(searchAddress)) {
								// 기존장치를 찾았다면 즉시 검색 중단.
								scanLeDevice(false);
								Toast.makeText(
										getApplicationContext(),
										"기존펜과 동일한 펜이 검색되어 자동연결 시도합니다",
										Toast.LENGTH_SHORT).show();
								// Returns the same extras as a manual pick from the list.
								Intent result = new Intent();
								result.putExtra("DEVICE_NAME",
										device.getName());
								result.putExtra("DEVICE_ADDRESS",
										device.getAddress());
								setResult(RESULT_OK, result);
								finish();
							} else {
								addDevice(device, rssi);
							}
						}
					}
				}
			});
		}
	};

	// 검색된 장치를 목록에 추가
	private void addDevice(final BluetoothDevice device, final int rssi) {
		// A null name is skipped. Because contains("SAY") accepts every name the two patterns and
		// the last equals accept, a name passes when it equals RAINBOW or BLUECON or contains SAY:
		// "MYSAY1" passes, "rainbow" does not.
		boolean deviceFound = false;
		if (device.getName() != null) {

			Log.e(TAG, "^^device.getName(): " + device.getName());

			if (device.getName().equals(rainbow)
					|| device.getName().equals(bluecon)
					|| device.getName().matches("SAYCAR.*")
					|| device.getName().matches("SAYPEN_.*")
					|| device.getName().contains("SAY")
					|| device.getName().equals("SAYPEN_TeachingPen")) {

				for (final BluetoothDevice listDev : deviceList) {
					if (listDev.getAddress().equals(device.getAddress())) {
						deviceFound = true;
						break;
					}
				}
				// The RSSI is updated even for a device already listed, but the adapter is
				// notified only for a new one, so a new value shows on the next redraw.
				devRssiValues.put(device.getAddress(), rssi);
				if (!deviceFound) {
					deviceList.add(device);
					mEmptyList.setVisibility(View.GONE);
					deviceAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class DataScanThread extends Thread {

		int count = 0;

		public void run() {

			// Set when the thread begins and cleared at its end; scanLeDevice reads it to decide
			// whether to start another thread.
			m_nConnectThreadSync = 1;

			try {
				// Initial 2 s delay before the first cycle; an interrupt is printed and the thread
				// continues.
				Thread.sleep(2000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			if (mBluetoothAdapter != null) {

				// 검색을 2초 멈췄다가 4초 동안 다시 수행하는 것을 반복
				while (mScanning) {

					try {
						mBluetoothAdapter = BluetoothAdapter
								.getDefaultAdapter();
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Each cycle stops the scan, waits 2 s, restarts it if still wanted, then
					// waits 4 s, so after mScanning turns false the thread can take up to about 6
					// s to leave the loop.
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}

					if (mScanning) {
						mBluetoothAdapter.startLeScan(mLeScanCallback);
					}

					try {
						Thread.sleep(4000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}

				// Stops the scan once the loop ends and leaves mScanning false.
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
				mScanning = false;
			}

			// Clearing the flag lets the next scanLeDevice(true) start a fresh thread.
			m_nConnectThreadSync = 0;
		}
	}

	// 검색 상태에 따라 버튼 문구를 바꾸는 핸들러
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// Created as a field initializer, so messages run on the thread that built the
			// activity, where the button label can be changed.
			switch (msg.what) {

			case SCAN_START:
				cancelButton.setText(R.string.cancel);
				break;

			case SCAN_STOP:
				cancelButton.setText(R.string.scan);
				break;
			}
		}
	};
	/**
	 * Full-screen dialog with no title and a transparent window background, holding three image
	 * buttons loaded from end_dialog.
	 */
	public class endDialog extends Dialog {

		ImageView btn_cancel;
		ImageView btn_ok;
		ImageView btn_end;
		public endDialog(Context context) {		
			super(context , android.R.style.Theme_NoTitleBar_Fullscreen);
			setContentView(R.layout.end_dialog);
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			btn_cancel = (ImageView) findViewById(R.id.pop_btn_cancel);
			btn_ok = (ImageView) findViewById(R.id.pop_btn_ok);
			btn_end = (ImageView) findViewById(R.id.pop_btn_ex);
		}

//		종료
		public void setOkClickListener(android.view.View.OnClickListener okListener){
			btn_ok.setOnClickListener(okListener);
		}
//		종료취소
		public void setCancelListener(android.view.View.OnClickListener cancelListener){
			// The cancel and third buttons share one listener, so both act the same way.
			btn_cancel.setOnClickListener(cancelListener);
			btn_end.setOnClickListener(cancelListener);
		}
	}

}
