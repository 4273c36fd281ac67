/*
 * Launcher step that at once opens DeviceScanActivity for a result and, when a device is picked,
 * starts MainActivity with the device name and address.
 */
package net.quavavo.bookshelf.ble.server.inapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class IntroDeviceScanActivity extends Activity {

	/**
	 * Matched in onActivityResult so only the scan screen's answer is acted on.
	 */
	private final int REQUEST_SELECT_DEVICE = 15;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intro_device_list);

		Intent devicescan_intent = new Intent(this, DeviceScanActivity.class);
		startActivityForResult(devicescan_intent, REQUEST_SELECT_DEVICE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled scan or missing data skips MainActivity. finish runs in every case, so this
		// screen leaves the back stack.
		if (requestCode == REQUEST_SELECT_DEVICE && resultCode == RESULT_OK && data != null) {
			Intent main_intent = new Intent(this, MainActivity.class);
			main_intent.putExtra("DEVICE_NAME", data.getStringExtra("DEVICE_NAME"));
			main_intent.putExtra("DEVICE_ADDRESS", data.getStringExtra("DEVICE_ADDRESS"));
			startActivity(main_intent);
		}
		// 펜을 고르지 않으면 앱 종료
		finish();
	}
}
