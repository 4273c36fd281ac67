/*
 * Shows the tutorial with two buttons: save stores true under tutorial_key in the tutorial
 * preferences and closes, while close just closes without storing anything.
 */
package net.quavavo.bookshelf.ble.server.inapp;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

public class TutorialActivity extends Activity implements View.OnClickListener {

	private ImageButton save_btn, close_btn;
	String tutorial_name = "tutorial";
	String tutorial_key = "tutorial_key";

	/**
	 * Set in onCreate; onClick relies on it being set before any click.
	 */
	SharedPreferences tutorialspf;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);

		save_btn = (ImageButton) findViewById(R.id.tutorial_save_btn);
		close_btn = (ImageButton) findViewById(R.id.tutorial_close_btn);

		save_btn.setOnClickListener(this);
		close_btn.setOnClickListener(this);

		tutorialspf = getSharedPreferences(tutorial_name, MODE_PRIVATE);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tutorial_save_btn:
			SharedPreferences.Editor editor = tutorialspf.edit();
			editor.putBoolean(tutorial_key, true);
			// commit writes synchronously, so the flag is stored before finish closes the screen.
			editor.commit();
			finish();
			break;
		case R.id.tutorial_close_btn:
			finish();
			break;
		}
	}
}
