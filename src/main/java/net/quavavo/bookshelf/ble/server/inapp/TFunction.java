/*
 * Gathers shared helpers: static state flags, rewriting of the server address, creation of the
 * list table from a bundled asset, a network-availability check and a dimmed confirmation dialog.
 * The static methods need only a Context, a database or a URL and are called without an instance.
 * endDialog is an inner class, so building one needs a TFunction instance.
 */
package net.quavavo.bookshelf.ble.server.inapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class TFunction extends Activity {
	
	/**
	 * Static, so the process holds one value of each, shared by every class that reads or writes
	 * it.
	 */
	public static boolean movie_end = false;
	public static boolean content_flag = false;
	public static int cPage=0;	
	
	//리모컨 키코드
	public String HomeCode = "63548";
	public String HomeCode2 = "00257";
	public String nextCode = "63539";
	public String prevCode = "63538";
	public String PlayPauseCode = "63525";
	public String SoundUp = "63530";
	public String soundDown = "63531";

	//서버 주소 설정 (시스템 속성 app.server, 예: 127.0.0.1:8080). 없으면 코드의 주소 그대로
	public static String server(String url) {
		String address = System.getProperty("app.server", "");
		return address.length() == 0 ? url : url.replaceFirst("//[^/]+", "//" + address);
	}

	//목록 테이블 생성: 앱과 함께 배포되는 assets/inapplist.tsv 의 행들
	public static void createList(Context context, SQLiteDatabase db) {
		// The statement has no if-not-exists clause, so this must run only on a database that
		// lacks the list table.
		db.execSQL("create table list (inapp_id text, list_img_path text, detail_img_path text, server_id text, buy text)");
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("inapplist.tsv"), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// Each tab-separated line binds to the five columns in order; split drops trailing
				// empty fields, so such a line supplies fewer values.
				db.execSQL("insert into list values (?, ?, ?, ?, ?)", line.split("\t"));
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	//네트워크 관련 함수
	public static boolean getNetworkIndex(Context context)
	{	
		// Starts as available and is cleared only by the checks below.
		boolean network_status=true;
		
		ConnectivityManager conn_mgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		WifiManager wifi_mgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifi_info = wifi_mgr.getConnectionInfo();
		try {
			TelephonyManager tel_mgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// A non-empty device id takes the telephony path: the device counts as offline only
			// when neither mobile nor Wi-Fi is connected and Wi-Fi is not enabled with a non-null
			// SSID.
			if (TextUtils.isEmpty(tel_mgr.getDeviceId()) == false) {
				if (conn_mgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() != NetworkInfo.State.CONNECTED
					&& conn_mgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() != NetworkInfo.State.CONNECTED
					&& !(wifi_mgr.isWifiEnabled() && wifi_info.getSSID() != null)) {
					
					// Both branches set false, so the outcome does not depend on this inner test.
					if(conn_mgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() != NetworkInfo.State.DISCONNECTED && conn_mgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() != NetworkInfo.State.DISCONNECTED && !(wifi_mgr.isWifiEnabled() && wifi_info.getSSID() != null))
					{
						network_status=false;
					}
					else
					{
						network_status=false;
					}
					
				}
			} else if (!(wifi_mgr.isWifiEnabled() && wifi_info.getSSID() != null)) {
				// no device id: only wi-fi counts
				network_status=false;
			}
		} catch (Exception e) {
			Log.w("media app", "wifi전용 모델");
			ConnectivityManager conn_mgr2 = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifi = conn_mgr2.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (!wifi.isConnected()) {
				network_status=false;
			}
		}
		return network_status;
	}
	
	
	public endDialog endDialog = null;

	/**
	 * Being an inner class, it needs a TFunction instance; it uses the same full-screen,
	 * dim-behind, transparent styling as passDialog.
	 */
	public class endDialog extends Dialog
	{
		ImageView btn_ok,btn_cancel,btn_end;
		public endDialog(Context context) {
			super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
			setContentView(R.layout.end_dialog);
			
			WindowManager.LayoutParams layout_params = new WindowManager.LayoutParams();
			layout_params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			layout_params.dimAmount = 0.5f;
			getWindow().setAttributes(layout_params);
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));	
			
			
			btn_cancel 	= (ImageView) findViewById(R.id.pop_btn_cancel);
			btn_ok = (ImageView) findViewById(R.id.pop_btn_ok);
			btn_end = (ImageView) findViewById(R.id.pop_btn_ex);
			
		}	
	
		public void setOkClickListener(View.OnClickListener okListener) {
			btn_ok.setOnClickListener(okListener);		
		}
		
		/**
		 * One listener serves both the cancel image and the pop_btn_ex image, so both close paths
		 * act alike.
		 */
		public void setCancelListener(View.OnClickListener cancelListener)
		{
			btn_cancel.setOnClickListener(cancelListener);
			btn_end.setOnClickListener(cancelListener);
		}		
	}
	
}
