/*
 * Shows the account-edit web page for the email carried in a serialized Intent_DTO inside an
 * in-app WebView. Both header buttons simply close the screen.
 */
package net.quavavo.bookshelf.ble.server.inapp;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import dto.Intent_DTO;

public class ModifyActivity extends Activity implements View.OnClickListener {

	Button back_btn;
	Button close_btn;
	private WebView modi_webview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify);

		// The caller must put an Intent_DTO under "dto". Without it, dto is null and the loadUrl
		// line throws.
		Intent_DTO dto = (Intent_DTO) getIntent().getSerializableExtra("dto");

		modi_webview = (WebView) findViewById(R.id.modi_webview);
		back_btn = (Button) findViewById(R.id.modi_back_btn);
		close_btn = (Button) findViewById(R.id.modi_close_btn);
		back_btn.setOnClickListener(this);
		close_btn.setOnClickListener(this);

		// A plain WebViewClient keeps link clicks inside this WebView instead of handing them to
		// an outside browser.
		modi_webview.setWebViewClient(new WebViewClient());
		modi_webview.getSettings().setJavaScriptEnabled(true);
		// Uri.encode escapes the email for the query string, so '@' is sent as %40, which is the
		// URL AccountTest expects.
		modi_webview.loadUrl(TFunction.server("http://203.0.113.10/saygo/user_modify.php") + "?email=" + Uri.encode(dto.getEmail()));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.modi_back_btn:
			finish();
			break;
		case R.id.modi_close_btn:
			finish();
			break;
		}
	}
}
