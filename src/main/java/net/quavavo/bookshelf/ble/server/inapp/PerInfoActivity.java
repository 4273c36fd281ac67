/*
 * Shows a consent screen where back and close both just finish, and ticking the checkbox opens
 * RegActivity and closes this screen.
 */
package net.quavavo.bookshelf.ble.server.inapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class PerInfoActivity extends Activity {

	private Button back_btn, close_btn;
	private CheckBox check_submit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_per_info);

		back_btn = (Button) findViewById(R.id.perinfo_back_btn);
		close_btn = (Button) findViewById(R.id.perinfo_close_btn);

		back_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		close_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		check_submit = (CheckBox) findViewById(R.id.perinfo_check);
		// Only a change to checked reacts, so unticking does nothing; because this activity
		// finishes, returning from RegActivity does not land back here.
		check_submit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					Intent joinintent = new Intent(PerInfoActivity.this, RegActivity.class);
					startActivity(joinintent);
					finish();
				}
			}
		});
		

	}
}
