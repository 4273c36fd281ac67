/*
 * Shows the intro layout for 3000 ms, then opens IntroDeviceScanActivity and closes itself. The
 * isFinishing check skips this if the screen was already closing.
 */
package net.quavavo.bookshelf.ble.server.inapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class PassActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intro);
		
		Handler ihandler = new Handler();
		ihandler.postDelayed(new Runnable() {
			public void run() {
				if (isFinishing()) {
					return;
				}
				Intent scan_intent = new Intent(PassActivity.this,
						IntroDeviceScanActivity.class);
				startActivity(scan_intent);
				finish();
			}
		}, 3000);
	}
}
