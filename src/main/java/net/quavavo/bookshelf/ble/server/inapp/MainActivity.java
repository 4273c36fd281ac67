/*
 * Connects to a BLE pen through a bound UART service and turns each code the pen sends into an
 * action: volume, play/pause, seek, home, or loading a book or content item. Pen frames arrive as
 * local broadcasts, are parsed on the UI thread and are posted to mHandler, which switches the
 * pages, the shared static MediaPlayer and the loading animation. A book code is first checked
 * against a local SQLite table and, for bought books, against an expiry date from a server. It is
 * then resolved by an HTTP POST in a background task that fills the static dto and posts
 * SEND_BOOK_URL back. A content code is resolved only after a book code has set BOOK_CODE_NUM, and
 * it adds its media URLs to the same dto. Login state is kept in shared preferences and switches
 * the drawer menu through BEHIND_LOGIN and BEHIND_LOGOUT.
 */
package net.quavavo.bookshelf.ble.server.inapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import dto.Conn_DTO;
import dto.Inapp_DTO;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends TFunction {
	public static final String TAG = "server_testapp";
	/**
	 * One MediaPlayer shared by the book-sound, content-audio and home-audio paths. Each path that
	 * builds a new player first stops and releases the old one, and onDestroy releases whatever is
	 * left. Because the field is static, a player outlives the activity instance that created it.
	 */
	public static MediaPlayer _player;
	public AudioManager audioManager;
	/**
	 * Set true when GATT services are discovered. Set false by the disconnect handler, SCAN_START
	 * and onDestroy. DATA_SEND and DataExit write to the pen only while it is true, and it is
	 * passed to DeviceScanActivity so that screen knows the current state.
	 */
	public static boolean mConnected=false;
	private static final int REQUEST_ENABLE_BT = 3;
	public BluetoothAdapter ba = null;
	protected UartService mService= null;
	private int conn_count=0;
	/**
	 * Loop condition of DataScanThread. The scan callback, onActivityResult, the disconnect
	 * handler and scanLeDevice(false) write it from the UI thread, so it is volatile and the scan
	 * thread sees the change on its next pass.
	 */
	private volatile boolean isscanning=true;
	/**
	 * Once true, a GATT disconnect no longer restarts scanning. It is set when the pen asks to
	 * close and when the user confirms exit.
	 */
	private boolean isfinish=false;

	private static final long SCAN_PERIOD = 2000;
	SQLiteDatabase db;

	/**
	 * Message codes for mHandler. They share one switch, so every what value must stay distinct
	 * from the other handler codes below.
	 */
	private static final int MESSAGE_NORDIC_DRIVER_CALL_BACK_DATA=5;
	private static final int SEND_BOOK_URL=6;
	private static final int SEND_CONTENT_URL=7;
	private static final int RETURN_BOOK_FAILE=8;
	private static final int RETURN_CONTENT_FAILE=9;
	private static final int PLAY_HOMECODE=10;
	private static final int PLAY_BOOK_SOUND=11;

	private final int DISCONN=13;
	private final int CONNECT=14;
	/**
	 * Request codes for startActivityForResult. onActivityResult handles only
	 * REQUEST_SELECT_DEVICE and REQUEST_LOGIN; the enable-Bluetooth, join and in-app results reach
	 * its default case.
	 */
	private final int REQUEST_SELECT_DEVICE = 15;
	private final int SCAN_START=23;

	private final int SHOW_DLG=24;
	private final int CLOSE_DLG=25;
	
	/**
	 * Each PAGEVIEW value is used twice: as a handler message that switches visible views, and as
	 * the value stored in cPage that the pen-code handler reads to decide what play/pause and home
	 * do.
	 */
	private final int PAGEVIEW_DEFAULT=26;
	private final int PAGEVIEW_BOOK=27;
	private final int PAGEVIEW_MOVIE=28;
	private final int PAGEVIEW_SOUND_ONLY=29;
	private final int PAGEVIEW_SOUND_IMG=30;
	private final int PAGEVIEW_WEB=31;
	
	private final int BEHIND_LOGIN=32;
	private final int BEHIND_LOGOUT=33;
	
	private final int NOT_BUY=34;
	private final int LATE_DATE=35;
	private final int CONN_ERROR=36;
	
	private final int DATA_SEND=44;
	
	private final int REQUEST_LOGIN=45;
	private final int REQUEST_JOIN=46;
	private final int REQUEST_INAPP=47;
	
	private String mDeviceAddress;
	private String mDeviceName;

	private DrawerLayout drawer;
	private ImageView draw_icon,draw_icon2;
	private LinearLayout behind_linear_name,background_view;
	private Button behind_login,behind_logout,behind_join,behind_board,behind_inapp,behind_info
	,behind_free,behind_mycontent;
	private TextView behind_email,behind_name;
	private ImageView behind_logo,btIcon;

	private Handler scanHandler;

	private RelativeLayout bookcode_page;
	private ImageView Logo_centerimg,fBookCode;

	private LinearLayout content_page;
	private ImageView thumnail_imgview,content_imgview;
	private WebView content_webview;
	private VideoView content_video;
	private ImageView loading_aniview;

	private ImageView playmp3img,saypen_logo;
	private TextView book_publisher_textview;
	private TextView book_title_textview;

	/**
	 * penspf stores the last selected pen address under penspf_key. The scan callback reads it on
	 * every advertisement to decide whether to connect.
	 */
	SharedPreferences penspf,templogin_spf,autologin_spf,tutorialspf;
	String penspf_name="penaddress";
	String penspf_key="penaddress_key";
	/**
	 * Address of the last selected pen. onActivityResult compares it with a new selection so that
	 * re-picking the already connected pen does nothing.
	 */
	public static String temp_penAddress="";
	private int scan_count=0;
	private int reconnect_count=0;

	private boolean isreturn_exit=false;
	/**
	 * Book and content data shared between the background tasks and the handler. A book response
	 * replaces it with a new object; a content response fills the audio, image, video and URL
	 * fields of the current object.
	 */
	public static Conn_DTO dto;

	ContentDBHelper dbHelper;  
	Cursor cursor;
	AnimationDrawable loadingani;
	AnimationDrawable soundani;
	/**
	 * Code of the book currently shown, or "" when none is. A content code can only be sent while
	 * this is non-empty. PAGEVIEW_DEFAULT clears it.
	 */
	public String BOOK_CODE_NUM="";
	/**
	 * 1 while a DataScanThread is running, 0 otherwise. scanLeDevice reads it so a second scan
	 * thread is not started.
	 */
	volatile int m_nConnectThreadSync=0;
	/**
	 * Set by executeClient on the background thread before its request is sent, and read after the
	 * response to choose between the book and the content parsing branch.
	 */
	private boolean send_book=false;

	String temploginspf_name="templogin_spf";
	String temploginspf_key_email="templogin_key_email";
	String temploginspf_key_name="templogin_key_name";
	String temploginspf_key_bool="temploginspf_key_bool";

	String autologinspf_name="autologin_spf";
	String autologinspf_key_email="autologin_key_email";

	String query;
	private final String login_url = server("http://203.0.113.10/user_login.php");

	String tutorial_name="tutorial";
	String tutorial_key="tutorial_key";

	/**
	 * Looks up the views and preference files, wires the drawer buttons, binds the UART service
	 * and checks BLE support. It then passes the launching intent through the device-selection
	 * result path, restores the login state and opens the tutorial until tutorial_key is set.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		
		bookcode_page=(RelativeLayout)findViewById(R.id.bookcodepage);
		Logo_centerimg=(ImageView)findViewById(R.id.center_logoimg);

		fBookCode=(ImageView)findViewById(R.id.bookfaile_img);
		btIcon = (ImageView) findViewById(R.id.bt_icon);

		content_page=(LinearLayout)findViewById(R.id.contentcodepage);
		thumnail_imgview=(ImageView)findViewById(R.id.thumnail_img);
		content_imgview=(ImageView)findViewById(R.id.content_result);
		content_webview=(WebView)findViewById(R.id.content_webview);
		background_view=(LinearLayout)findViewById(R.id.background_view);

		content_video=(VideoView)findViewById(R.id.content_videoview);

		loading_aniview=(ImageView)findViewById(R.id.loading_ani);
		playmp3img=(ImageView)findViewById(R.id.sound_img);
		saypen_logo=(ImageView)findViewById(R.id.say_logo);
		
		book_publisher_textview=(TextView)findViewById(R.id.book_publisher);
		book_title_textview=(TextView)findViewById(R.id.book_title);
		Typeface font1 = Typeface.createFromAsset(getAssets(),"fonts/NanumBarunGothic.ttf");
		Typeface font2 = Typeface.createFromAsset(getAssets(),"fonts/NanumBarunGothicBold.ttf");
		book_title_textview.setTypeface(font2);
		book_publisher_textview.setTypeface(font1);
		
		penspf=getSharedPreferences(penspf_name, MODE_PRIVATE);
		templogin_spf=getSharedPreferences(temploginspf_name, MODE_PRIVATE);
		autologin_spf=getSharedPreferences(autologinspf_name, MODE_PRIVATE);
		tutorialspf=getSharedPreferences(tutorial_name, MODE_PRIVATE);

		drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		draw_icon = (ImageView) findViewById(R.id.draw_icon);
		draw_icon2=(ImageView)findViewById(R.id.behind_menu_img);

		behind_login=(Button)findViewById(R.id.behind_btn_login);
		behind_logout=(Button)findViewById(R.id.behind_btn_logout);
		behind_join=(Button)findViewById(R.id.behind_btn_join);
		behind_inapp=(Button)findViewById(R.id.behind_btn_inapp);
		behind_info=(Button)findViewById(R.id.behind_btn_info);
		behind_board=(Button)findViewById(R.id.behind_btn_board);
		behind_logo=(ImageView)findViewById(R.id.behind_logo);
		behind_email=(TextView)findViewById(R.id.behind_email);
		behind_name=(TextView)findViewById(R.id.behind_name);
		behind_linear_name=(LinearLayout)findViewById(R.id.behind_linear_name);
		behind_free=(Button)findViewById(R.id.behind_btn_free);
		behind_mycontent=(Button)findViewById(R.id.behind_btn_mycontent);
		
		// The menu icon opens the drawer from the start edge, and the icon inside the drawer
		// closes it.
		draw_icon.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				drawer.openDrawer(Gravity.START);
			}
		});

		draw_icon2.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				drawer.closeDrawers();
			}
		});

		// Opens the device picker with the current address and connection state. The chosen device
		// comes back through onActivityResult under REQUEST_SELECT_DEVICE.
		btIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent devicescan_intent = new Intent(MainActivity.this, DeviceScanActivity.class);
				devicescan_intent.putExtra("address", temp_penAddress);
				devicescan_intent.putExtra("connected", mConnected);
				startActivityForResult(devicescan_intent,REQUEST_SELECT_DEVICE);
			}
		});

		findViewById(R.id.behind_btn_join).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				draw_icon.setTag("no");
				draw_icon.setImageResource(R.drawable.all_memu_00);
				drawer.closeDrawers();
				Intent intent=new Intent(MainActivity.this,PerInfoActivity.class);
				startActivityForResult(intent,REQUEST_JOIN);
			}
		});

		findViewById(R.id.behind_btn_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				draw_icon.setTag("no");
				draw_icon.setImageResource(R.drawable.all_memu_00);
				drawer.closeDrawers();
				Intent intent=new Intent(MainActivity.this,LoginActivity.class);
				startActivityForResult(intent,REQUEST_LOGIN);
			}
		});

		// Logout removes the session email and flag and also the stored auto-login email, so the
		// next onCreate finds no auto-login id and shows the logged-out menu.
		findViewById(R.id.behind_btn_logout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SharedPreferences.Editor editor = templogin_spf.edit();
				editor.remove(temploginspf_key_email);
				editor.remove(temploginspf_key_bool);
				editor.commit();

				SharedPreferences.Editor editor2 = autologin_spf.edit();
				editor2.remove(autologinspf_key_email);
				editor2.commit();

				draw_icon.setTag("no");
				draw_icon.setImageResource(R.drawable.all_memu_00);
				drawer.closeDrawers();

				mHandler.sendEmptyMessage(BEHIND_LOGOUT);
			}
		});

		findViewById(R.id.behind_btn_inapp).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent=new Intent(MainActivity.this,InappListActivity.class);
				startActivityForResult(intent, REQUEST_INAPP);
			}
		});
		
		// The free-content and my-content screens reuse REQUEST_INAPP, so their results are not
		// told apart in onActivityResult.
		findViewById(R.id.behind_btn_free).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent=new Intent(MainActivity.this,FreeListActivity.class);
				startActivityForResult(intent, REQUEST_INAPP);
			}
		});
		
		findViewById(R.id.behind_btn_mycontent).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent=new Intent(MainActivity.this,MyContentsActivity.class);
				startActivityForResult(intent, REQUEST_INAPP);
			}
		});

		findViewById(R.id.behind_btn_info).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent infointent=new Intent(MainActivity.this,PassCheckActivity.class);
				startActivity(infointent);
			}
		});

		findViewById(R.id.behind_btn_board).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent boardintent=new Intent(MainActivity.this,BoardActivity.class);
				startActivity(boardintent);
			}
		});

		// Binding is asynchronous: mService stays null until onServiceConnected runs. Every use of
		// mService in the scan and connect paths therefore checks for null or catches the failure.
		service_init();

		//블루투스 사용 가능한 단말이면
		ba=BluetoothAdapter.getDefaultAdapter();
		// finish() does not return from onCreate, so the remaining setup still runs after these
		// checks; the ba != null test below keeps that setup from touching a null adapter.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
		{
			Toast.makeText(this, "BLE지원 불가 기기입니다", Toast.LENGTH_SHORT).show();
			finish();
		}

		if (ba == null)
		{
			Toast.makeText(getApplicationContext(), "블루투스를 사용할 수 없는 기기입니다.", Toast.LENGTH_LONG).show();
			finish();
		}

		// Asks the user to turn Bluetooth on. The answer arrives with REQUEST_ENABLE_BT, which
		// onActivityResult has no case for.
		if (ba != null && !ba.isEnabled()) 
		{
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}
		
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		scanHandler=new Handler();
		
		// Missing network access only produces a warning toast; the screen keeps loading.
		boolean internet=getNetworkIndex(MainActivity.this);
		Log.e("net", internet+"");
		if(!internet)
		{
			Toast.makeText(getApplicationContext(),"인터넷과 연결해주세요\n 인터넷과 연결이 필요한 앱입니다", Toast.LENGTH_LONG).show();
		}

		// Passes the launching intent through the device-selection branch, so an intent carrying
		// DEVICE_ADDRESS and DEVICE_NAME starts a connection without opening the picker. The
		// CONNECT message it posts is delayed by one second, so dto, created on the next line,
		// exists before any pen data arrives.
		onActivityResult(REQUEST_SELECT_DEVICE, Activity.RESULT_OK, getIntent());
		
		dto=new Conn_DTO();

		loadingani=(AnimationDrawable)loading_aniview.getDrawable();
		// Starting value only. The sound pages replace soundani with the drawable actually placed
		// in content_imgview before starting it.
		soundani=(AnimationDrawable)getResources().getDrawable(R.drawable.sound_ani);

		Log.e("test cookie","boolean "+templogin_spf.getBoolean(temploginspf_key_bool, false));

		// A stored auto-login id longer than one character is copied into the session preferences
		// with the flag set to true, and the drawer shows the logged-in menu. Otherwise any
		// leftover session email and flag are removed and the logged-out menu is shown.
		String auto_loginid=autologin_spf.getString(autologinspf_key_email,"");
		if(auto_loginid.length()>1)
		{
			Log.e("auto id", auto_loginid);
			SharedPreferences.Editor editor = templogin_spf.edit();
			editor.putString(temploginspf_key_email, auto_loginid);
			editor.putBoolean(temploginspf_key_bool,true);
			editor.commit();

			mHandler.sendEmptyMessage(BEHIND_LOGIN);

		}
		else
		{
			SharedPreferences.Editor editor = templogin_spf.edit();
			editor.remove(temploginspf_key_email);
			editor.remove(temploginspf_key_bool);
			editor.commit();

			mHandler.sendEmptyMessage(BEHIND_LOGOUT);

		}

		// Opening the helper creates and fills the list table on first use through
		// ContentDBHelper.onCreate. The pen-code handler queries this database for book purchase
		// state.
		dbHelper = new ContentDBHelper(this);
		db=dbHelper.getReadableDatabase();

		Log.e("test", tutorialspf.getBoolean(tutorial_key, false)+"");
		if(!tutorialspf.getBoolean(tutorial_key, false))
		{
			showtutorial();
		}
	}

	private void showtutorial()
	{
		Intent tutorial_intent=new Intent(MainActivity.this, TutorialActivity.class);
		startActivity(tutorial_intent);
	}

	/**
	 * Binds UartService, creating it if needed, and registers the status receiver with
	 * LocalBroadcastManager. onServiceDisconnected and DataScanThread unregister and unbind before
	 * calling this again, and onDestroy undoes both.
	 */
	private void service_init() {
		Intent bindIntent = new Intent(this, UartService.class);
		bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
	    
	    LocalBroadcastManager.getInstance(this).registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter());
	}

	/**
	 * Each action added here has a matching branch in UARTStatusChangeReceiver, except the
	 * unsupported-UART action, which the receiver only logs.
	 */
	private IntentFilter makeGattUpdateIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE");
		intentFilter.addAction("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
		return intentFilter;
	}

	/**
	 * onServiceConnected stores the service and closes the activity if it cannot initialize.
	 * onServiceDisconnected drops the dead service, rebinds through service_init and queues
	 * SCAN_START one second later so scanning resumes with the new binding.
	 */
	private ServiceConnection mServiceConnection=new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			mService = ((UartService.LocalBinder) rawBinder).getService();
			if (!mService.initialize()) {
				Log.e("BLE", "Unable to initialize Bluetooth");
				finish();
			}
		}

		public void onServiceDisconnected(ComponentName name)
		{
			Log.e("mServiceConnection", "disconnected");
			
			mService.stopSelf();
			mService=null;
	    	
	    	ba=null;
			ba=BluetoothAdapter.getDefaultAdapter();

	    	LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(UARTStatusChangeReceiver);
	    	
	    	unbindService(mServiceConnection);
	    	
            service_init();
            mHandler.sendEmptyMessageDelayed(SCAN_START, 1000);    
		}
	};
	
	/**
	 * Turns UART status broadcasts into connection state, icon changes and pen commands. Pen data
	 * is parsed on the UI thread and handed to mHandler.
	 */
	private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			Log.e("UARTStatusChangeReceiver", action);
			
			if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED")) {
				runOnUiThread(new Runnable() {
					public void run() {
						Log.d(TAG, "UART_CONNECT_MSG");
					}
				});
			}

			// Acts only while mConnected is true, so a repeated disconnect, or a synthetic one
			// sent while not connected, changes nothing. It marks the link down, re-arms
			// isscanning and stops the current scan, then restarts scanning unless the app is
			// closing.
			if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED")) {
				runOnUiThread(new Runnable() {
					public void run() {
					    if(mConnected)
					    {
							mConnected = false;
							isscanning=true;
							invalidateOptionsMenu();
							
							btIcon.setImageResource(R.drawable.pairing_off);
							
							isreturn_exit=true;
	
							try
							{
								// The scan is stopped and the UI thread waits 500 ms before the
								// service disconnect; any failure in these steps is logged and the
								// rescan still follows.
								ba.stopLeScan(mLeScanCallback);
								SystemClock.sleep(500);
								mService.disconnect();
							}catch (Exception ignore) {
								ignore.printStackTrace();
							}
						
							if(!isfinish)
							{
								Toast.makeText(getApplicationContext(), "블루투스 연결이 끊어졌습니다", Toast.LENGTH_SHORT).show();
								scanLeDevice(true);
							}
						}
					}
				});
			}

			// The link is usable once services are discovered: scanning stops, which also drops
			// any pending SCAN_START, and TX notifications are enabled. Two seconds later
			// DATA_SEND writes "B0" to the pen, but only if the link is still connected then.
			if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED")) {
				mConnected = true;
				scanLeDevice(false);

				if (mService != null)
					mService.enableTXNotification();

				runOnUiThread(new Runnable() {
					public void run() { btIcon.setImageResource(R.drawable.pairing_on); }
				});
				
				String app_type="B0";

				Message temp_msg=mHandler.obtainMessage();
				temp_msg.what=DATA_SEND;
				temp_msg.obj=app_type;
				mHandler.sendMessageDelayed(temp_msg, (2 * 1000));
				
				reconnect_count++;
			}

			// Frames are decoded with the platform default charset, and their first two characters
			// select the command. Header "10" with exactly seven characters carries a
			// five-character pen code, for example "1001234" gives "01234". Header "11" with
			// payload "00000" closes the app. Header "99" with "B1" next triggers the disconnect
			// path. A frame shorter than the substrings need throws, and the catch only logs it.
			if (action.equals("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE")) {

				final byte[] data_ava = intent.getByteArrayExtra("com.nordicsemi.nrfUART.EXTRA_DATA");
				runOnUiThread(new Runnable() {
					public void run() {
						try 
						{
							String code=new String(data_ava, 0, data_ava.length);
							String head_code=code.substring(0, 2);
							
							Log.e("return check",code.substring(2, code.length())+"\t:"+code.length()+":"+head_code);
						
							if(code.length()==7 && head_code.equals("10"))
							{
								Message msg=mHandler.obtainMessage();
								msg.what=MESSAGE_NORDIC_DRIVER_CALL_BACK_DATA;
								msg.obj=code.substring(2, code.length());
								mHandler.sendMessage(msg);
							}
							else if(head_code.equals("11"))
							{
								// The pen asked to end the session: the link is closed, isfinish
								// stops any rescan, and the task goes to the background before the
								// activity finishes.
								if(code.substring(2, code.length()).equals("00000"))
								{
									Toast.makeText(getApplicationContext(), "펜과 연결이 끊어집니다", Toast.LENGTH_LONG).show();
									mService.disconnect();
									isfinish=true;
									
									try
									{
										scanLeDevice(false);
									}
									catch (Exception ignore) {
										ignore.printStackTrace();
									}
									
									moveTaskToBack(true);
									finish();
								}
							}
							else if(head_code.equals("99"))
							{
								// Rather than tearing down here, a local disconnect broadcast is
								// sent so the one disconnect branch above does the work; it runs
								// only if mConnected is still true.
								if(code.substring(2,4).equals("B1"))
								{
									isreturn_exit=true;

									Intent intent = new Intent("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED");
									LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
								}
						    }
						}
						catch (Exception e) 
						{
							Log.e(TAG, e.toString());
						}
					}
				});
			}
		}
	};
	
	/**
	 * Runs for every advertisement while a scan is active. When the advertised address matches the
	 * saved pen address and the service is bound, it connects and clears isscanning, so
	 * DataScanThread leaves its loop after its current sleep.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

			runOnUiThread(new Runnable() {
				public void run() {
					
					String temp=penspf.getString(penspf_key, "");
					
					if(temp.isEmpty() ==false)
					{
						if(device.getAddress().equals(temp) && mService != null)
						{
							isscanning = false;
							
							Log.e("sam","address catch");
							mService.connect(temp);
						}
					}
				}
			});
		}
	};

	/**
	 * Created on the main thread as a field initializer, so every case runs on the UI thread. The
	 * background tasks and media listeners post here whenever they need to touch views or the
	 * player.
	 */
	private final Handler mHandler=new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
			case MESSAGE_NORDIC_DRIVER_CALL_BACK_DATA :
				// The code is left-padded with zeros to five characters, for example "123" becomes
				// "00123". Codes from the receiver already have five characters and pass through
				// unchanged, and longer strings are kept as is.
				String temp=(String)msg.obj;
				String codeNum;
				int temp_code;
				
				// pad the pen code to five digits
				if(temp.length()==4)
					codeNum="0"+temp;
				else if(temp.length()==3)
					codeNum="00"+temp;
				else if(temp.length()==2)
					codeNum="000"+temp;
				else if(temp.length()==1)
					codeNum="0000"+temp;
				else
					codeNum=temp;

				// Six fixed codes are controls: volume up, volume down, play/pause, seek back,
				// seek forward and home. Any other code is treated as a book or content code in
				// the final else.
				if(codeNum.equals(SoundUp))
					audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
				else if(codeNum.equals(soundDown))
					audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
				else if(codeNum.equals(PlayPauseCode))
				{
						// Play/pause toggles the audio player on the two sound pages and the video
						// on the movie page. On other pages it does nothing.
						if(cPage==PAGEVIEW_SOUND_ONLY||cPage==PAGEVIEW_SOUND_IMG)
						{
							try{
									if(_player!=null)
									{
										if(_player.isPlaying())
											_player.pause();
										else
											_player.start();
								    }
							}catch(Exception e){ e.printStackTrace(); }
						}
						
						if(cPage==PAGEVIEW_MOVIE)
						{
							if(content_video.isPlaying())
								content_video.pause();
							else
							{
								content_video.start();
								movie_end=false;
							}
						}
				}
				else if(codeNum.equals(prevCode))
				{
					// Seek back moves 3000 ms. For example, video at 10000 ms jumps to 7000 ms. A
					// paused video is restarted after any playing audio is released. When no video
					// is visible, the audio player is moved and resumed instead, but only while
					// content_flag is false, which the audio and web paths set.
					if(content_video.getVisibility()==View.VISIBLE)
					{
						content_video.seekTo((content_video.getCurrentPosition())-3000);
						if(content_video.isPlaying()==false)
						{
							try{
								if(_player!=null)
								{
									if(_player.isPlaying())
									{
										_player.stop();
										_player.release();
										_player=null;
									}
							    }
							}catch(Exception e){ e.printStackTrace(); }
							
							content_video.start();
							movie_end=false;
						}
					}
					else
					{
						if(content_flag==false)
						{
							if(_player!=null)
							{
								_player.seekTo((_player.getCurrentPosition())-3000);
								if(_player.isPlaying()==false)
								{
									_player.start();
								}
							}
						}
					}
				}
				else if(codeNum.equals(nextCode))
				{
					// Forward works the same way with +3000 ms, except that a video whose
					// completion listener set movie_end is left alone, so a finished video cannot
					// be pushed forward.
					if(content_video.getVisibility()==View.VISIBLE)
					{
						if(movie_end==false)
						{
							content_video.seekTo((content_video.getCurrentPosition())+3000);
							if(content_video.isPlaying()==false)
							{
								try{
									if(_player!=null)
									{
										if(_player.isPlaying())
										{
											_player.stop();
											_player.release();
											_player=null;
										}
								    }
								}catch(Exception e){ e.printStackTrace(); }

								content_video.start();
								movie_end=false;
							}
						}
					}
					else
					{
						if(content_flag==false)
						{
							if(_player!=null)
							{
								_player.seekTo((_player.getCurrentPosition())+3000);
								if(_player.isPlaying()==false)
								{
									_player.start();
								}
							}
						}
					}
				}
				else if(codeNum.equals(HomeCode))
				{
					// On sound pages, home plays the book's second audio through PLAY_HOMECODE. On
					// the movie page it does nothing. On every other page it returns to the
					// default book-code page.
					if(cPage!=PAGEVIEW_SOUND_ONLY&&cPage!=PAGEVIEW_SOUND_IMG)
					{
						if(cPage!=PAGEVIEW_MOVIE)
						{
							mHandler.sendEmptyMessage(PAGEVIEW_DEFAULT);
						}
					}
					else
						mHandler.sendEmptyMessage(PLAY_HOMECODE);				
				}
				else
				{
					// A book or content code needs a logged-in email. The loading animation starts
					// first; each outcome below either posts CLOSE_DLG or ends in a task that
					// closes it.
					String login_id=templogin_spf.getString(temploginspf_key_email, "");
					if(login_id.length()>0)
					{
						mHandler.sendEmptyMessage(SHOW_DLG);
						temp_code=Integer.parseInt(codeNum);
						// The bounds are exclusive: codes strictly between 64201 and 64900, or
						// strictly between 65101 and 65534, are book codes. For example 64500 is a
						// book code, while 64201 and 64900 take the content path.
						if((temp_code>64201&&temp_code<64900)||(temp_code>65101&&temp_code<65534))
						{
							Inapp_DTO check_dto=new Inapp_DTO();
							check_dto.setBookcode(codeNum);
							check_dto.setEmail(login_id);

							query="select buy from list where server_id ='"+codeNum+"'";
							Log.e("test query", query);
							// A book with no row in the local list shows the not-released toast
							// and the failure page. A stored buy value of "0" sends the book
							// request directly. Any other value first checks the expiry date with
							// the server through BookCheckAppAsyncTask.
							cursor=db.rawQuery(query, null);

							if(cursor.getCount()==0)
							{
								Toast.makeText(getApplicationContext(),"아직 출시되지 않은 책입니다.", Toast.LENGTH_LONG).show();
								mHandler.sendEmptyMessage(CLOSE_DLG);
								mHandler.sendEmptyMessage(RETURN_BOOK_FAILE);
							}
							else if(cursor.moveToFirst())
							{
								if(cursor.getString(0).equals("0"))
								{
									check_dto.setBuy("0");
									SendPostAsyncTask sendTask=new SendPostAsyncTask();
									sendTask.execute(check_dto.getBookcode());
								}
								else
								{
									check_dto.setBuy("1");
									BookCheckAppAsyncTask checkTask=new BookCheckAppAsyncTask();
									checkTask.execute(check_dto);
								}
							}
							cursor.close();
						}
						else
						{
							// Content codes go straight to the server; executeClient refuses them
							// unless a book is already selected in BOOK_CODE_NUM.
							SendPostAsyncTask sendTask = new SendPostAsyncTask();
							sendTask.execute(codeNum);
						}
					}
					else
					{
						Toast.makeText(getApplicationContext(),"먼저 로그인을 해주세요.", Toast.LENGTH_LONG).show();
					}
				}
				break;

			// Shows a resolved book. PLAY_BOOK_SOUND and PAGEVIEW_BOOK are queued and run after
			// this case returns, in that order. Meanwhile the current video is paused and playing
			// audio is stopped. The title and publisher come from the static dto, which is the
			// same object the task posted. The thumbnail download hides the loading animation when
			// it finishes.
			case SEND_BOOK_URL:
			{
				Conn_DTO bookurl_dto=(Conn_DTO)msg.obj;
				cPage=PAGEVIEW_BOOK;
				mHandler.sendEmptyMessage(PLAY_BOOK_SOUND);
				if(content_video.getVisibility()==View.VISIBLE)
					content_video.pause();
				try
				{
					if(_player!=null)
					{
						if(_player.isPlaying())
						{
							_player.stop();
							_player.release();
							_player=null;
						}
					}
				}catch(Exception e) { e.printStackTrace(); }

				mHandler.sendEmptyMessage(PAGEVIEW_BOOK);
				book_publisher_textview.setVisibility(View.VISIBLE);
				book_title_textview.setVisibility(View.VISIBLE);
				book_publisher_textview.setText(dto.getBook_publisher());
				book_title_textview.setText(dto.getBook_title());
				content_imgview.setImageResource(R.drawable.saygo_img02);
				new DownloadImageTask(thumnail_imgview).execute(bookurl_dto.getBook_img());
				break;
			}

			// Content media is tried in a fixed order, where an empty string means absent: video
			// first, then first audio, then web URL. Only the first non-empty one is used.
			case SEND_CONTENT_URL:
			{
				Conn_DTO temp_dto=(Conn_DTO)msg.obj;
				if(temp_dto.getVideo().length()!=0)
				{
					Log.e("content", "Video");
					// content_flag true makes prev/next skip the audio-player branch.
					// PAGEVIEW_MOVIE, queued here, makes the video view visible after this case
					// ends. Playback starts in onPrepared; buffering toggles the loading
					// animation, and completion sets movie_end so forward seeks stop.
					content_flag=true;
					cPage=PAGEVIEW_MOVIE;
					mHandler.sendEmptyMessage(PAGEVIEW_MOVIE);
					if(content_video.isPlaying())
						content_video.pause();
					content_video.setVideoPath(temp_dto.getVideo());
					content_video.setOnInfoListener(new OnInfoListener()
					{
						@Override
						public boolean onInfo(MediaPlayer mp, int what, int extra) {
							switch(what)
							{
							case MediaPlayer.MEDIA_INFO_BUFFERING_START:
								Log.e("video", "buffer start");
								mHandler.sendEmptyMessage(SHOW_DLG);
								break;

							case MediaPlayer.MEDIA_INFO_BUFFERING_END:
								Log.e("video", "buffer end");
								mHandler.sendEmptyMessage(CLOSE_DLG);
								break;
							}
							return false;
						}
					});

					content_video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							movie_end=true;
						}
					});

					try
					{
						if(_player!=null)
						{
							if(_player.isPlaying())
							{
								_player.stop();
							}
							_player.release();
							_player=null;
						}
					}catch(Exception e1) { e1.printStackTrace(); }

					content_video.setOnPreparedListener(new OnPreparedListener(){
						@Override
						public void onPrepared(MediaPlayer mediaPlayer) {
							Log.e("video", "start");
							content_video.start();
						}
					});
				}
				else if(temp_dto.getAudio1().length()!=0)
				{
					Log.e("content", "Sound");
					// Audio content: the old player is released whether or not it is playing. The
					// page shows either the downloaded first image or the animated sound icon, and
					// a new player streams audio1 and starts itself once the asynchronous prepare
					// completes.
					content_flag=false;
					try
					{
						if(_player!=null)
						{
							if(_player.isPlaying())
							{
								_player.stop();
							}
							_player.release();
							_player=null;
						}
					}catch(Exception e1) { e1.printStackTrace(); }

					if(temp_dto.getImage1().length()!=0)
					{
						cPage=PAGEVIEW_SOUND_IMG;
						mHandler.sendEmptyMessage(PAGEVIEW_SOUND_IMG);
						new DownloadImageTask(playmp3img).execute(temp_dto.getImage1());
					}
					else
					{
						cPage=PAGEVIEW_SOUND_ONLY;
						mHandler.sendEmptyMessage(PAGEVIEW_SOUND_ONLY);
						content_imgview.setImageResource(R.drawable.sound_ani);

						Log.e("soundani", "start");
						soundani=(AnimationDrawable)content_imgview.getDrawable();
						soundani.start();
					}

					try
					{
						try
						{
							_player=new MediaPlayer();
							_player.setAudioStreamType(AudioManager.STREAM_MUSIC);
							// Reads audio1 from the static dto, the same object as temp_dto here.
							// A failing setDataSource is logged and the listeners are still
							// attached to the player.
							_player.setDataSource(dto.getAudio1());
							_player.prepareAsync();
							Log.e("path", temp_dto.getAudio1());
						}
						catch(IllegalArgumentException e1){
							Log.e("sound", "file not found");
							e1.printStackTrace();
						}catch(SecurityException e1){
							e1.printStackTrace();
						}catch(IllegalStateException e1){
							e1.printStackTrace();
						}catch(IOException e1){
							e1.printStackTrace();
						}

						_player.setOnInfoListener(new OnInfoListener()
						{
							@Override
							public boolean onInfo(MediaPlayer mp, int what, int extra) {
								switch(what)
								{
								case MediaPlayer.MEDIA_INFO_BUFFERING_START:
									Log.e("sound", "buffer start");
									mHandler.sendEmptyMessage(SHOW_DLG);
									break;

								case MediaPlayer.MEDIA_INFO_BUFFERING_END:
									Log.e("sound", "buffer end");
									mHandler.sendEmptyMessage(CLOSE_DLG);
									break;
								}
								return false;
							}
						});

						_player.setOnPreparedListener(new OnPreparedListener(){
							@Override
							public void onPrepared(MediaPlayer mediaPlayer) {
								Log.e("mp3", "start");
								_player.start();
							}
						});
					}
					catch(Exception e1){ e1.printStackTrace(); }
				}
				else if(temp_dto.getYoutube().length()!=0)
				{
					// Web content: the view is cleared, JavaScript is enabled and the URL is
					// loaded. The webclient then shows and hides the loading animation around the
					// page load.
					content_flag=false;
					mHandler.sendEmptyMessage(PAGEVIEW_WEB);
					cPage=PAGEVIEW_WEB;
					content_webview.stopLoading();
					content_webview.loadUrl("");
					content_webview.getSettings().setJavaScriptEnabled(true);
					content_webview.loadUrl(dto.getYoutube());
					content_webview.setWebViewClient(new webclient());
				}
				break;
			}

			// Book failure: the book-code page comes back with the failure image in place of the
			// center logo.
			case RETURN_BOOK_FAILE:
				bookcode_page.setVisibility(View.VISIBLE);
				content_page.setVisibility(View.GONE);
				fBookCode.setVisibility(View.VISIBLE);
				Logo_centerimg.setVisibility(View.GONE);
				break;

			// Content failure keeps the current book page and swaps the content image for the
			// failure picture.
			case RETURN_CONTENT_FAILE:
				bookcode_page.setVisibility(View.GONE);
				content_page.setVisibility(View.VISIBLE);
				thumnail_imgview.setVisibility(View.VISIBLE);
				content_imgview.setVisibility(View.VISIBLE);
				content_imgview.setImageResource(R.drawable.saygo_img03);
				break;

			// Plays the book's second audio, reached by the home code on sound pages. cPage is set
			// to sound-only even when an image page is shown, so later controls treat it as a
			// sound page. An empty audio2 only releases the old player.
			case PLAY_HOMECODE:
				try
				{
					if(_player!=null)
					{	
						if(_player.isPlaying())
						{
							_player.stop();
						}
						_player.release();
						_player=null;
					}
				}
				catch(Exception e){ e.printStackTrace(); }

				if(dto.getAudio2().length()!=0)
				{
					Log.e("content", "Sound");
					content_flag=false;
					cPage=PAGEVIEW_SOUND_ONLY;
					if(dto.getImage2().length()!=0)
					{
						mHandler.sendEmptyMessage(PAGEVIEW_SOUND_IMG);
						new DownloadImageTask(playmp3img).execute(dto.getImage2());
					}
					else
					{
						mHandler.sendEmptyMessage(PAGEVIEW_SOUND_ONLY);
						content_imgview.setImageResource(R.drawable.sound_ani);

						Log.e("soundani", "start");
						soundani=(AnimationDrawable)content_imgview.getDrawable();
						soundani.start();
					}

					try
					{
						try
						{
							_player=new MediaPlayer();
							_player.setAudioStreamType(AudioManager.STREAM_MUSIC);
							_player.setDataSource(dto.getAudio2());
							_player.prepareAsync();
						}
						catch(IllegalArgumentException e){
							Log.e("sound", "file not found");
							e.printStackTrace();
						}catch(SecurityException e){
							e.printStackTrace();;
						}catch(IllegalStateException e){
							e.printStackTrace();;
						}catch(IOException e){
							e.printStackTrace();;
						}

						_player.setOnInfoListener(new OnInfoListener()
						{
							@Override
							public boolean onInfo(MediaPlayer mp, int what, int extra) {
								switch(what)
								{
								case MediaPlayer.MEDIA_INFO_BUFFERING_START:
									Log.e("sound", "buffer start");
									mHandler.sendEmptyMessage(SHOW_DLG);
									break;
									
								case MediaPlayer.MEDIA_INFO_BUFFERING_END:
									Log.e("sound", "buffer end");
									mHandler.sendEmptyMessage(CLOSE_DLG);
									break;
								}
								return false;
							}
						});
						
						_player.setOnPreparedListener(new OnPreparedListener(){
							@Override
							public void onPrepared(MediaPlayer mediaPlayer) {
								Log.e("mp3", "start");
								_player.start();
							}
						});
					}
					catch(Exception e){ e.printStackTrace(); }
				}
				break;

			// Book intro sound: the old player is always released, and a new one is prepared only
			// when the book response carried a non-empty sound_url.
			case PLAY_BOOK_SOUND:
				try
				{
					if(_player!=null)
					{
						if(_player.isPlaying())
						{
							_player.stop();
						}
						_player.release();
						_player=null;
					}
				}
			    catch(Exception e){ e.printStackTrace(); }

				if(dto.getBook_sound().length()!=0)
				{
					try
					{
						_player=new MediaPlayer();
						_player.setAudioStreamType(AudioManager.STREAM_MUSIC);
						_player.setDataSource(dto.getBook_sound());
						_player.prepareAsync();

						_player.setOnInfoListener(new OnInfoListener()
						{
							@Override
							public boolean onInfo(MediaPlayer mp, int what, int extra) {
								switch(what)
								{
								case MediaPlayer.MEDIA_INFO_BUFFERING_START:
									Log.e("sound", "buffer start");
									mHandler.sendEmptyMessage(SHOW_DLG);
									break;

								case MediaPlayer.MEDIA_INFO_BUFFERING_END:
									Log.e("sound", "buffer end");
									mHandler.sendEmptyMessage(CLOSE_DLG);
									break;
								}
								return false;
							}
						});

						_player.setOnPreparedListener(new OnPreparedListener(){
							@Override
							public void onPrepared(MediaPlayer mediaPlayer) {
								Log.e("mp3", "start");
								_player.start();
							}

						});
					}catch(Exception e){ e.printStackTrace(); }
				}
				break;

			// A failed connect is turned into a disconnect broadcast. The receiver ignores it
			// unless mConnected is true, so when nothing was connected it has no effect.
			case CONNECT:
			    try
				{
					String address=(String)msg.obj;
					mService.connect(address);
				} catch (Exception ignore) {
					ignore.printStackTrace();
					Intent intent = new Intent("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED");
			    	LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
				}
				break;
				
			// Clears the connection flag and starts the scan thread, unless a scan thread is
			// already running.
			case SCAN_START:
				mConnected=false;
				scanLeDevice(true);
				break;
				
			// SHOW_DLG and CLOSE_DLG check visibility first, so repeated posts from several
			// sources start or stop the animation only once.
			case SHOW_DLG:
				if(loading_aniview.getVisibility()==View.GONE)
				{
					loading_aniview.setVisibility(View.VISIBLE);
					loadingani.start();
				}
				break;

			case CLOSE_DLG:
				if(loading_aniview.getVisibility()==View.VISIBLE)
				{
					loadingani.stop();
					loading_aniview.setVisibility(View.GONE);
				}
				break;

			// Returns to the book-code page. Clearing BOOK_CODE_NUM here means content codes fail
			// until another book code is read. Video is stopped, playing audio is released and the
			// web view is blanked.
			case PAGEVIEW_DEFAULT:
				BOOK_CODE_NUM="";
				background_view.setVisibility(View.VISIBLE);
				content_video.stopPlayback();
				content_video.setVisibility(View.GONE);
				try
				{
					if(_player!=null)
					{
						if(_player.isPlaying())
						{
							_player.stop();
							_player.release();
							_player=null;
						}
				    }
				}catch(Exception e) { e.printStackTrace(); }
				
				loadingani.stop();
				loading_aniview.setVisibility(View.GONE);
				playmp3img.setVisibility(View.GONE);
				bookcode_page.setVisibility(View.VISIBLE);
				Logo_centerimg.setVisibility(View.VISIBLE);
				fBookCode.setVisibility(View.GONE);
				content_webview.loadUrl("");
				content_webview.stopLoading();
				content_webview.setVisibility(View.GONE);
				mHandler.sendEmptyMessage(CLOSE_DLG);
				saypen_logo.setVisibility(View.GONE);
				break;

			// Book page: media views stay hidden and the loading animation runs until
			// DownloadImageTask.onPostExecute shows the thumbnail.
			case PAGEVIEW_BOOK:
				background_view.setVisibility(View.VISIBLE);
				content_video.setVisibility(View.GONE);
				bookcode_page.setVisibility(View.GONE);
				content_page.setVisibility(View.VISIBLE);
				thumnail_imgview.setVisibility(View.GONE);
				content_imgview.setVisibility(View.GONE);
				playmp3img.setVisibility(View.GONE);
				content_webview.loadUrl("");
				content_webview.stopLoading();
				content_webview.setVisibility(View.GONE);
				loading_aniview.setVisibility(View.VISIBLE);
				loadingani.start();
				
				saypen_logo.setVisibility(View.VISIBLE);
				Logo_centerimg.setVisibility(View.GONE);
				break;

			// Movie page: the web view is blanked, video is paused if it was showing, and playing
			// audio is released before the video view is shown.
			case PAGEVIEW_MOVIE:
				content_webview.loadUrl("");
				content_webview.stopLoading();
				content_webview.setVisibility(View.GONE);
				background_view.setVisibility(View.GONE);
				if(content_video.getVisibility()==View.VISIBLE)
					content_video.pause();
				try
				{
					if(_player!=null)
					{
						if(_player.isPlaying())
						{
							_player.stop();
							_player.release();
							_player=null;
						}
				    }
				}catch(Exception e) { e.printStackTrace(); }
				content_video.setVisibility(View.VISIBLE);
				break;
			case PAGEVIEW_SOUND_ONLY:
				content_flag=false;
				content_webview.loadUrl("");
				content_webview.stopLoading();
				content_webview.setVisibility(View.GONE);
				background_view.setVisibility(View.VISIBLE);
				thumnail_imgview.setVisibility(View.VISIBLE);
				content_imgview.setVisibility(View.VISIBLE);
				
				bookcode_page.setVisibility(View.GONE);
				playmp3img.setVisibility(View.GONE);
				content_page.setVisibility(View.VISIBLE);
				
				if(content_video.getVisibility()==View.VISIBLE)
					content_video.pause();
				
				try
				{
					if(_player!=null)
					{
						if(_player.isPlaying())
						{
							_player.stop();
							_player.release();
							_player=null;
						}
				    }
				}catch(Exception e) { e.printStackTrace(); }
				
				content_imgview.setImageResource(R.drawable.sound_ani);
				soundani=(AnimationDrawable)content_imgview.getDrawable();
				soundani.start();
				content_video.setVisibility(View.GONE);
				break;
			// Sound page with an image: the image sits on the book-code page while the content
			// views are hidden. Only a player that is already playing is released here, so one
			// still preparing keeps going.
			case PAGEVIEW_SOUND_IMG:
				content_flag=false;
				content_webview.loadUrl("");
				content_webview.stopLoading();
				
				Logo_centerimg.setVisibility(View.GONE);
				fBookCode.setVisibility(View.GONE);
				content_webview.setVisibility(View.GONE);
				background_view.setVisibility(View.VISIBLE);
				thumnail_imgview.setVisibility(View.GONE);
				content_imgview.setVisibility(View.GONE);

				bookcode_page.setVisibility(View.VISIBLE);
				playmp3img.setVisibility(View.VISIBLE);
				
				if(content_video.getVisibility()==View.VISIBLE)
					content_video.pause();
				
				try
				{
					if(_player!=null)
					{
						if(_player.isPlaying())
						{
							_player.stop();
							_player.release();
							_player=null;
						}
				    }
				}catch(Exception e) { e.printStackTrace(); }
				soundani.stop();
				content_video.setVisibility(View.GONE);
				break;
			// The web page hides the background, pauses any visible video and releases playing
			// audio.
			case PAGEVIEW_WEB:
				content_webview.setVisibility(View.VISIBLE);
				background_view.setVisibility(View.GONE);
				if(content_video.getVisibility()==View.VISIBLE)
					content_video.pause();
				try
				{
					if(_player!=null)
					{
						if(_player.isPlaying())
						{
							_player.stop();
							_player.release();
							_player=null;
						}
				    }
				}catch(Exception e) { e.printStackTrace(); }
				content_video.setVisibility(View.GONE);
				break;
						
			// The menu texts come from the session preferences. After an auto-login in onCreate
			// only the email is written, so the name shows whatever was stored earlier, or "".
			case BEHIND_LOGIN:
				String auto_loginid=templogin_spf.getString(temploginspf_key_email,"");
				String auto_loginname=templogin_spf.getString(temploginspf_key_name,"");
				behind_login.setVisibility(View.GONE);
				behind_logout.setVisibility(View.VISIBLE);
				behind_join.setVisibility(View.GONE);
				behind_inapp.setVisibility(View.VISIBLE);
				behind_free.setVisibility(View.VISIBLE);
				behind_mycontent.setVisibility(View.VISIBLE);
				behind_logo.setVisibility(View.GONE);
				behind_email.setVisibility(View.VISIBLE);
				behind_email.setText(auto_loginid);
				behind_name.setVisibility(View.VISIBLE);
				behind_name.setText(auto_loginname);
				behind_linear_name.setVisibility(View.VISIBLE);
				behind_info.setVisibility(View.VISIBLE);
				behind_board.setVisibility(View.VISIBLE);
				break;

			case BEHIND_LOGOUT:
				behind_login.setVisibility(View.VISIBLE);
				behind_logout.setVisibility(View.GONE);
				behind_join.setVisibility(View.VISIBLE);
				behind_inapp.setVisibility(View.GONE);
				behind_free.setVisibility(View.GONE);
				behind_mycontent.setVisibility(View.GONE);
				behind_logo.setVisibility(View.VISIBLE);
				behind_email.setVisibility(View.GONE);
				behind_name.setVisibility(View.GONE);
				behind_linear_name.setVisibility(View.GONE);
				behind_info.setVisibility(View.GONE);
				behind_board.setVisibility(View.GONE);
				break;

			// NOT_BUY, LATE_DATE and CONN_ERROR are posted by the background tasks; each stops the
			// loading animation and shows its toast.
			case NOT_BUY:
				mHandler.sendEmptyMessage(CLOSE_DLG);
				Toast.makeText(getApplicationContext(), "컨텐츠를 구매해주세요", Toast.LENGTH_LONG).show();
				break;
				
			case LATE_DATE:
				mHandler.sendEmptyMessage(CLOSE_DLG);
				Toast.makeText(getApplicationContext(), "컨텐츠 유효기간이 만료되었습니다",Toast.LENGTH_LONG).show();;
				break;
				
			case CONN_ERROR:
				mHandler.sendEmptyMessage(CLOSE_DLG);
				Toast.makeText(getApplicationContext(), "통신에러가 발생하였습니다. 다시 시도해주세요.", Toast.LENGTH_LONG).show();;
				break;
				
			// Sends a string to the pen only while connected. A message queued before a disconnect
			// is dropped when it runs.
			case DATA_SEND:
				if(mConnected)
				{
					String temp_msg=(String)msg.obj;
					mService.writeRXCharacteristic(temp_msg.getBytes());
				}
				break;
			}
		}
	};

	/**
	 * Checks whether a bought book has expired before it is loaded. All work happens in
	 * doInBackground. The return value is always null; results come back only as handler messages
	 * or a follow-up SendPostAsyncTask.
	 */
	private class BookCheckAppAsyncTask extends AsyncTask<Inapp_DTO, Void, String>
	{
		private int connect_time=15000;
		private String server_url=server("http://203.0.113.10/saygo/user_expire.php");
		Inapp_DTO check_dto=new Inapp_DTO();
		
		@Override
		protected String doInBackground(Inapp_DTO... dto) {
			String result=executeLogin(dto[0]);
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

		}
		
		public String executeLogin(Inapp_DTO dto){
			
			String result=null;
			HttpClient client=new DefaultHttpClient();
			HttpParams param=client.getParams();
			// Both the connect and the read timeout use connect_time, 15000 ms.
			HttpConnectionParams.setConnectionTimeout(param, connect_time);
			HttpConnectionParams.setSoTimeout(param, connect_time);
			List<NameValuePair> valuelist=new ArrayList<NameValuePair>();
			HttpPost post=new HttpPost(server_url);
			
			BasicNameValuePair b_email=new BasicNameValuePair("email", dto.getEmail());
			BasicNameValuePair b_bookcode=new BasicNameValuePair("bookcode", dto.getBookcode());
			
			valuelist.add(b_email);
			valuelist.add(b_bookcode);
			
			StringBuilder builder=new StringBuilder();
			String log=null;
			String line;
			Log.e("bookcheck",dto.getEmail()+" : "+dto.getBookcode());
			try
			{	
				UrlEncodedFormEntity entity=new UrlEncodedFormEntity(valuelist, HTTP.UTF_8);
				post.setEntity(entity);
				HttpResponse response=client.execute(post);
	
				// Only a 200 response is read. Any other status leaves the builder empty, so no
				// JSON is parsed and no message is posted.
				if(response.getStatusLine().getStatusCode()==200)
				{
					InputStream inst=response.getEntity().getContent();
					BufferedReader reader=new BufferedReader(new InputStreamReader(inst,"UTF-8"));
					while((line=reader.readLine())!=null)
					{
						Log.e("bookcheck", line);
						builder.append(line);
					}
					inst.close();
					reader.close();
				}

				log=builder.toString();
	
				if(builder.length()!=0)
            	{
            		try 
            		{
                		// The JSON object is cut from the first "{" to the last "}", so any text
                		// the server prints around it is ignored.
                		JSONObject root=new JSONObject(log.substring(log.indexOf("{"),log.lastIndexOf("}")+1));
                		
                		String json_result=root.getString("error");
                		
                		// error "false" means a valid purchase, and the last ten characters of
                		// error_msg are read as a yyyy-MM-dd expiry date. Any other value posts
                		// NOT_BUY.
                		if(json_result.equals("false"))
                		{
                			String date=root.getString("error_msg");
                			Log.e("test", date.substring((date.length()-10), (date.length())));

                			SimpleDateFormat simpleformat = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREA);
                			
                			Date exprie_date;	
							try {
								exprie_date = simpleformat.parse(date.substring((date.length()-10), (date.length())));
								// Today is formatted and parsed back so its time of day is
								// dropped. An expiry date equal to today therefore compares as 0
								// and still counts as valid, and only dates before today post
								// LATE_DATE.
								Date current_date=simpleformat.parse(simpleformat.format(new Date()));
								
								int compare=exprie_date.compareTo(current_date);
                   			 
                   			 	if(compare>0 || compare==0)
                   			 	{

									SendPostAsyncTask sendTask = new SendPostAsyncTask();
									sendTask.execute(dto.getBookcode());
                   			 	}
								else
									mHandler.sendEmptyMessage(LATE_DATE);
                   			 	       			    
							} catch (ParseException e) {
								e.printStackTrace();
							}
                		}
                		else
                		{
                			mHandler.sendEmptyMessage(NOT_BUY);
                		}
                    }
					catch (JSONException e)
					{
                    	e.printStackTrace();
                    }
				}
			}
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			catch (ClientProtocolException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}

			return result;
		}
	}

	/**
	 * Resolves a book or content code by POST. A book response replaces the static dto and posts
	 * SEND_BOOK_URL; a content response fills the current dto and posts SEND_CONTENT_URL. Failures
	 * post the matching failure page or CONN_ERROR.
	 */
	class SendPostAsyncTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... param)
		{
			String result=executeClient(param[0]);
			Log.d("doInBackground", "doInBackground");
			return result;
		}

		public String executeClient(String code)
		{
			String result="";
			HttpClient httpclient=new DefaultHttpClient();
			HttpParams params=httpclient.getParams();

			HttpConnectionParams.setConnectionTimeout(params, 15000);
			HttpConnectionParams.setSoTimeout(params, 15000);

			List<NameValuePair> valuelist=new ArrayList<NameValuePair>();
			HttpPost httpPost=null;
			
	       	int icode=Integer.parseInt(code);
			// Same exclusive ranges as the handler: book codes go to the book endpoint alone, and
			// all other codes go to the content endpoint together with the current book code.
			if((icode>64201&&icode<64900)||(icode>65101&&icode<65534))
			{
				httpPost=new HttpPost(server("http://203.0.113.10/abookcode.php"));
				BasicNameValuePair oidcode=new BasicNameValuePair("bookcode", code);
				valuelist.add(oidcode);
				Log.e(TAG,"send book1 "+code);
				
				send_book=true;
	       	}
	       	else
	       	{
				// With no book selected, no request is built. valuelist stays empty, the HTTP
				// block is skipped, the failure page is shown and "" is returned.
				if(BOOK_CODE_NUM.length()!=0)
				{
	       			httpPost=new HttpPost(server("http://203.0.113.10/acontentcode.php"));
	       			BasicNameValuePair bookcode=new BasicNameValuePair("bookcode",BOOK_CODE_NUM);
					BasicNameValuePair contentcode=new BasicNameValuePair("contentcode",code);

					valuelist.add(bookcode);
					valuelist.add(contentcode);
					Log.e(TAG, "send book2 :"+BOOK_CODE_NUM+"content "+code);
		       	
					send_book=false;
				}
				else
				{
					mHandler.sendEmptyMessage(CLOSE_DLG);
					mHandler.sendEmptyMessage(RETURN_BOOK_FAILE);
				}
	       	}

	       	if(valuelist.size()!=0)
	       	{
		    	StringBuilder builder=new StringBuilder();
		    	String log,temp=null;
	    	
		    	try
		    	{
		    		UrlEncodedFormEntity entity=new UrlEncodedFormEntity(valuelist, HTTP.UTF_8);
		    		httpPost.setEntity(entity);
		    		HttpResponse hres=httpclient.execute(httpPost);
		    	
		    		if(hres.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
		    		{
		    			InputStream inst=hres.getEntity().getContent();
		    			BufferedReader reader=new BufferedReader(new InputStreamReader(inst,"UTF-8"));
			    
			    		while((temp=reader.readLine()) != null)
			    		{
			    			Log.e(TAG, temp);
			    			builder.append(temp);
			    		}
			    		inst.close();
			    		reader.close();
		    		}
		    
		    		log=builder.toString();
		    
		    		if(builder.length()!=0)
		    		{
		    			try
		    			{
		    				// The JSON is cut out between the outer braces. result is "YES"
		    				// whenever that parses and has a result field, whether the server
		    				// answered "true" or not.
		    				JSONObject root=new JSONObject(log.substring(log.indexOf("{"),log.lastIndexOf("}")+1));
		    		
		    				String json_result=root.getString("result");
		    				Log.e(TAG, root.getString("result"));
		    				result="YES";
		    		
		    				if(send_book)
		    				{
					    		if(json_result.equals("true"))
					    		{
					    			// A successful book response replaces the static dto with a
					    			// new object and records this code in BOOK_CODE_NUM. Later
					    			// content codes are sent together with this book code and fill
					    			// this object.
					    			dto=new Conn_DTO();
					    			dto.setBook_img(root.getString("image_url"));
					    			dto.setBook_publisher(root.getString("publisher"));
					    			dto.setBook_title(root.getString("title"));
					    			dto.setBook_sound(root.getString("sound_url"));
					    			BOOK_CODE_NUM=code;
					    			
					    			Message msg=mHandler.obtainMessage();
					    			msg.what=SEND_BOOK_URL;
					    			msg.obj=dto;
					    			mHandler.sendMessage(msg);
					    		}
					    		else
					    		{
					    			mHandler.sendEmptyMessage(CLOSE_DLG);
									mHandler.sendEmptyMessage(RETURN_BOOK_FAILE);
					    		}
		    				}
		    				else
		    				{
					    		if(json_result.equals("true"))
					    		{
					    			dto.setAudio1(root.getString("audio1"));
					    			dto.setAudio2(root.getString("audio2"));
					    			dto.setImage1(root.getString("image1"));
					    			dto.setImage2(root.getString("image2"));
					    			dto.setVideo(root.getString("video"));
					    			dto.setYoutube(root.getString("url"));
					    			Log.e("return", dto.getAudio1()+dto.getAudio2()+dto.getVideo()+dto.getYoutube());
					    			
					    			Message msg=mHandler.obtainMessage();
					    			msg.what=SEND_CONTENT_URL;
					    			msg.obj=dto;
					    			mHandler.sendMessage(msg);	
					    		}
					    		else
					    		{
					    			mHandler.sendEmptyMessage(CLOSE_DLG);
									mHandler.sendEmptyMessage(RETURN_CONTENT_FAILE);
					    		}
		    				}
		    				
		    			}
		    			catch (JSONException | StringIndexOutOfBoundsException e)
		    			{
		    				e.printStackTrace();
		    				mHandler.sendEmptyMessage(CONN_ERROR);
		    			}
		    		}
		    	}
		    	catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(CONN_ERROR);
				}
		    	catch (ClientProtocolException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(CONN_ERROR);

				}
		    	catch (IOException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(CONN_ERROR);
				}

	       	}

			return result;
		}
	}

	/**
	 * enable starts a DataScanThread unless one is already running. disable stops the current
	 * scan, clears isscanning so a running thread leaves its loop, and drops a pending SCAN_START.
	 * Any exception, such as a null adapter after onDestroy, is logged.
	 */
	private void scanLeDevice(final boolean enable) {
		try
	    {
			if (enable) {
				
				if(m_nConnectThreadSync == 0)
				{
				    DataScanThread m_DataScanThread = new DataScanThread();
			        m_DataScanThread.setDaemon(true);
			        m_DataScanThread.start();
				}
				

			} else {
				
				ba.stopLeScan(mLeScanCallback);
				isscanning=false;
				if(mHandler.hasMessages(SCAN_START))
					mHandler.removeMessages(SCAN_START);

			}
	    }
	    catch (Exception e) {
	        e.printStackTrace();
	    }
	}

	/**
	 * Waits two seconds, then repeats a cycle until isscanning turns false: stop the scan, wait 2
	 * s, start it, wait 4 s. One cycle takes about 6 s, so a match found by the callback ends the
	 * loop within one cycle. If mService is bound at the top of a cycle, the service is stopped,
	 * unbound and bound again first.
	 */
	public class DataScanThread extends Thread
    {
	    int count =0;
		public void run()
	    {
	        // Set before the first sleep so scanLeDevice sees a running thread and does not start
	        // another during the initial wait.
	        m_nConnectThreadSync = 1;
	        try {
				sleep((1000 * 2));
			} catch (InterruptedException ignore) {
				ignore.printStackTrace();
			}
	
	        if(ba != null)
    		{
    	        while(isscanning)
    	        {
    	        	if(mService != null && ba != null)
    	        	{
    	        		try
    	        		{
    	        			mService.stopSelf();
    	        			mService=null;
    	    		    	
    	    		    	ba=BluetoothAdapter.getDefaultAdapter();
    	
    	    		    	LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(UARTStatusChangeReceiver);
    	        	    	unbindService(mServiceConnection);
    	        	    	
    	            		service_init();
    	        		
    	        		}catch(Exception e){ e.printStackTrace(); }
    	        	}
    	        			
    	        	ba.stopLeScan(mLeScanCallback);
    	        	
    	        	try {
						sleep((1000 * 2));
					} catch (InterruptedException ignore) {
						ignore.printStackTrace();
					}
    	        	
    	        	ba.startLeScan(mLeScanCallback);
    	        
    	        	try {
						sleep((1000 * 4));
					} catch (InterruptedException ignore) {
						ignore.printStackTrace();
					}
    	        }
    	        
    	        // Cleared on exit so the flag does not stay set once the loop ends. The thread
    	        // also ends this way when ba is null, because the loop is skipped.
    	        isscanning = false; 
    	        
	        }
	        
	        m_nConnectThreadSync = 0;
	    }
    }
	
	/**
	 * ProgressDialog that only applies the Progress_Dialog style.
	 */
	public class timerDialog extends ProgressDialog {
        public timerDialog(Context context) {
            super(context, R.style.Progress_Dialog);
        }
    }

	/**
	 * Device selection: picking the already connected address does nothing. Otherwise the address
	 * is saved to the preferences and temp_penAddress. If a pen is connected, a disconnect
	 * broadcast drops it and the rescan reconnects to the saved address. If not, CONNECT runs one
	 * second later. A result other than OK or CANCELED finishes the activity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
		case REQUEST_SELECT_DEVICE:
			if(resultCode == Activity.RESULT_OK && data != null) { 	
				
				// getIntent() is also routed here from onCreate, so this comparison sees the
				// launching intent's address as well as picker results.
				if(data.getStringExtra("DEVICE_ADDRESS").equals(temp_penAddress) && mConnected)
				{
					// pen address def (dup) No ACTION
				}
				else
				{
					String cDeviceName = data.getStringExtra("DEVICE_NAME");
					mDeviceAddress = data.getStringExtra("DEVICE_ADDRESS");
					Log.e("REQUEST SELECT DEVICE Adress", ""+mDeviceAddress);

					isscanning=false;
					
					temp_penAddress=mDeviceAddress;
					SharedPreferences.Editor edit = penspf.edit();
	        		edit.putString(penspf_key,mDeviceAddress);
	        		edit.commit();
	        		
	        		reconnect_count=0;

					if(mConnected)
					{
						mDeviceName=cDeviceName;
						Intent intent = new Intent("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED");
				    	LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
					}
					else
					{
						mDeviceName=cDeviceName;
						Message connmsg=mHandler.obtainMessage();
						connmsg.what=CONNECT;
						connmsg.obj=mDeviceAddress;
						mHandler.sendMessageDelayed(connmsg,1 * 1000);
					}
				}
			
			} else if(resultCode != Activity.RESULT_CANCELED)
				finish();
			
			break;
			
		// Login stores the email, name and auto-login flag for this session. Only when auto_login
		// is true is the email also kept in the auto-login preferences, which onCreate reads on
		// the next launch.
		case REQUEST_LOGIN:
			if(resultCode==Activity.RESULT_OK&&data!=null){
				String email_id=data.getStringExtra("user_email");
				boolean auto_login=data.getBooleanExtra("auto_login", false);
				
				Log.e("REQUEST_LOGIN", email_id+"\t"+auto_login+"\t"+data.getStringExtra("user_name"));
				
				SharedPreferences.Editor editor = templogin_spf.edit();
				editor.putString(temploginspf_key_email, data.getStringExtra("user_email"));
				editor.putString(temploginspf_key_name, data.getStringExtra("user_name"));
				editor.putBoolean(temploginspf_key_bool, auto_login);
				editor.commit();

				mHandler.sendEmptyMessage(BEHIND_LOGIN);

				if(auto_login)
				{
					SharedPreferences.Editor editor2 = autologin_spf.edit();
					editor2.putString(autologinspf_key_email, email_id);
					editor2.commit();
				}
			}
			break;
			
		default:
			break;

		}
	}

	/**
	 * Releases the player, stops scanning, disconnects and stops the service, then unregisters the
	 * receiver and unbinds. Any failure is logged inside the try, so dbHelper.close() and
	 * super.onDestroy() still run.
	 */
	@Override
	public void onDestroy() {
		try
		{
			if(_player!=null)
			{
				_player.release();
				_player=null;
			}
			
			scanLeDevice(false);
			if(mService!=null)
			{
				mService.disconnect();

				mService.stopSelf();
			}
			mService=null;

			ba=null;

			mConnected=false;
	    	LocalBroadcastManager.getInstance(this).unregisterReceiver(UARTStatusChangeReceiver);

			unbindService(mServiceConnection);
		
		} catch (Exception ignore) {
            ignore.printStackTrace();
		}
        

		dbHelper.close();
		super.onDestroy();    	
	}

	/**
	 * Only the first BACK event of a press opens the exit dialog; key-repeat events fall through
	 * to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ( (keyCode==KeyEvent.KEYCODE_BACK) && (event.getRepeatCount()==0) ) {
			doKeyCodeBack();
			return true;
		}
		return super.onKeyDown(keyCode, event); 
	}
	
	/**
	 * Confirming exit stops scanning, sets isfinish so a later disconnect will not restart the
	 * scan, and starts DataExit to send the end command. The activity then finishes even if these
	 * steps throw. Cancel only closes the dialog.
	 */
	public void doKeyCodeBack()
	{
		endDialog = new endDialog(MainActivity.this);
		endDialog.setOkClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try
				{
					isscanning = false;
                    isfinish=true;
                    scanLeDevice(false);
				    
	                DataExit m_DataExit = new DataExit();
	                m_DataExit.setDaemon(false);
	                m_DataExit.start();
	    	        
					endDialog.dismiss();
				}
				catch(Exception ignore) 
				{
					Log.e("doKeyFinish", ignore.toString());
				}
				finish();
			}

		});
		endDialog.setCancelListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				endDialog.dismiss();
			}

		});

		endDialog.show();
	}
	
	/**
	 * Writes the end command to the pen while connected, then sleeps 3.5 s before the thread ends.
	 */
	public class DataExit extends Thread
  	{
		public void run()
		{
			if(mConnected)
			{
				mService.writeRXEndCharacteristic();
			}
			try {
				
				sleep(3500);
			} catch (InterruptedException ignore) {
				ignore.printStackTrace();
			}
		}
	}
	
	/**
	 * Downloads one bitmap into the given view. On failure the bitmap is null, and onPostExecute
	 * still hides the loading animation, shows both content views and clears the image.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		ImageView imgview;
		
		public DownloadImageTask(ImageView imgview) {
	         this.imgview = imgview;
	    }
		
	    protected Bitmap doInBackground(String... urls) {
	        String urldisplay = urls[0];
	        Bitmap bitmap = null;
	        try {
	            InputStream in = new URL(urldisplay).openStream();
	            bitmap = BitmapFactory.decodeStream(in);
	            in.close();
	        } 
	        catch (Exception e) {
	            Log.e("Error", e.getMessage());
	            e.printStackTrace();
	        }
	        return bitmap;
	    }

	    protected void onPostExecute(Bitmap result) {
	    	mHandler.sendEmptyMessage(CLOSE_DLG);
	    	loadingani.stop();
			loading_aniview.setVisibility(View.GONE);
			thumnail_imgview.setVisibility(View.VISIBLE);
			content_imgview.setVisibility(View.VISIBLE);
	        imgview.setImageBitmap(result);
	    }
	}
	
	/**
	 * about:blank loads do not toggle the loading animation. Every other page shows it when it
	 * starts and hides it when it finishes.
	 */
	private class webclient extends WebViewClient
	{
		@Override
		public void onPageFinished(WebView view, String url) {
			Log.e("onPageFinished", url);
			if(url.equals("about:blank"))
			{
				
			}
			else
				mHandler.sendEmptyMessage(CLOSE_DLG);

			super.onPageFinished(view, url);

		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.e("onPageStarted", url);
			if(url.equals("about:blank"))
			{
				
			}
			else
				mHandler.sendEmptyMessage(SHOW_DLG);
			super.onPageStarted(view, url, favicon);
		}
	}

	/**
	 * Opens inapplist_1.sqlite at version 2. onCreate fills it through createList on first open.
	 * onUpgrade does nothing, so a database already on disk keeps its existing tables when the
	 * version rises.
	 */
	class ContentDBHelper extends SQLiteOpenHelper
	{
		public ContentDBHelper(Context context)
		{
			super(context, "inapplist_1.sqlite", null, 2);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			createList(MainActivity.this, db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{

		}

	}
}
