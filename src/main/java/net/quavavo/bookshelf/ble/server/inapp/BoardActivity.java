/*
 * Shows a web page in a WebView with JavaScript and wide viewport enabled and keeps any link the
 * page follows inside that same view. The hardware back key steps back through the view's history
 * until none is left, then falls back to the default handling. Both on-screen buttons simply
 * finish the activity.
 */
package net.quavavo.bookshelf.ble.server.inapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

public class BoardActivity extends Activity implements View.OnClickListener {

	Button back_btn;
	Button close_btn;
	private WebView board_webview;
	private WebSettings websetting;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_board);

		board_webview = (WebView)findViewById(R.id.board_webview);

		back_btn = (Button)findViewById(R.id.board_back_btn);
		close_btn = (Button)findViewById(R.id.board_close_btn);
		back_btn.setOnClickListener(this);
		close_btn.setOnClickListener(this);

		// The client is set before the first load so that links followed from the first page stay
		// in this view too.
		board_webview.setWebViewClient(new mWebClient());
		websetting = board_webview.getSettings();
		websetting.setJavaScriptEnabled(true);
		websetting.setUseWideViewPort(true);
		// The address is passed through TFunction.server, and whatever string that returns is what
		// gets loaded.
		board_webview.loadUrl(TFunction.server("http://203.0.113.10/saygo/saygo_board_index.php"));
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The key is consumed only while the view has history; on the first page it goes to the
		// default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK && board_webview.canGoBack()){
			board_webview.goBack();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	class mWebClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the URL here and returning true keeps each followed link inside this
			// WebView.
			view.loadUrl(url);
			return true;
		}
	}
	
	@Override
	public void onClick(View v) {
		// Both buttons finish the activity; neither steps back through the web history the way the
		// hardware back key does.
		switch (v.getId()) {
		case R.id.board_back_btn:
			finish();
			break;
		case R.id.board_close_btn:
			finish();
			break;
		default:
			break;
		}

	}
}
