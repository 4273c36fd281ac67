/*
 * Signs a user in against a remote login endpoint and hands the result back to whatever started
 * this screen. A click on the login button copies the typed email and password into a Server_DTO,
 * shows a spinner and runs SendServerAppAsyncTask. That task posts the form off the main thread,
 * parses the JSON reply and reports only through mHandler, with LOGIN_SUCC or LOGIN_FAILE. On the
 * main thread, the handler either saves or clears the remembered email, returns email, name and
 * the auto-login choice with RESULT_OK and finishes, or shows the failure dialog. The click, the
 * task and the handler share the dto field.
 */
package net.quavavo.bookshelf.ble.server.inapp;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import dto.Server_DTO;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {

	private static final int LOGIN_SUCC = 1;
	private static final int LOGIN_FAILE = 2;
	private static final int REQUEST_FINDID = 3;
	
	private static final String save_id = "save_id";
	private static final String auto  = "auto_login";
	private static final String id  = "user_email";
	private static final String name = "user_name";
	/**
	 * Preferences file that holds the remembered email under idsavespf_key. It is read in onCreate
	 * and written or cleared after each successful login.
	 */
	SharedPreferences idsave_spf;
	String idsavespf_name = "idsave_spf";
	String idsavespf_key = "idsavespf_key";
	
	private ProgressDialog progressdlg;
	private Server_DTO dto;
	
	private ImageButton btn_login, btn_findid, btn_findpass, btn_join;
	private Button btn_close, btn_back;
	private CheckBox check_autologin,check_idsave;
	private EditText edit_email,edit_pass;
	private passDialog passDialog = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		btn_login = (ImageButton)findViewById(R.id.login_login_btn);
		btn_close = (Button)findViewById(R.id.login_close_btn);
		check_idsave=(CheckBox)findViewById(R.id.login_idsave_check);
		check_autologin=(CheckBox)findViewById(R.id.login_auto_check);
		edit_email=(EditText)findViewById(R.id.login_email_edit);
		edit_pass=(EditText)findViewById(R.id.login_pass_edit);
		btn_back=(Button)findViewById(R.id.login_back_btn);
		btn_findid=(ImageButton)findViewById(R.id.login_findid_btn);
		btn_findpass=(ImageButton)findViewById(R.id.login_findpass_btn);
		btn_join=(ImageButton)findViewById(R.id.login_join_btn);
		
		btn_login.setOnClickListener(this);
		btn_close.setOnClickListener(this);
		btn_back.setOnClickListener(this);
		btn_findid.setOnClickListener(this);
		btn_findpass.setOnClickListener(this);
		btn_join.setOnClickListener(this);
		
		idsave_spf = getSharedPreferences(idsavespf_name, MODE_PRIVATE);
		String save_id = idsave_spf.getString(idsavespf_key,"");
		// Only an id longer than one character is restored. With nothing saved, the default "" has
		// length 0, so the field stays empty and the box stays unchecked.
		if(save_id.length()>1){
			edit_email.setText(save_id);
			check_idsave.setChecked(true);
		}
		// Auto-login starts checked on every opening. Its state is read only after a successful
		// login and is sent back as the auto_login extra.
		check_autologin.setChecked(true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_back_btn:
			finish();
			break;
		case R.id.login_close_btn:
			finish();
			break;
		case R.id.login_login_btn:
			Log.e("onclick", "submit login");
			// 로그인 통신 메소드
			dto = new Server_DTO();
			dto.setEmail(edit_email.getText().toString());
			dto.setPass(edit_pass.getText().toString());
			
			// The spinner is dismissed in onPostExecute, after executeLogin has already posted its
			// outcome to the handler.
			progressdlg = new ProgressDialog(this);
			progressdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressdlg.setMessage("로그인중입니다.....");
			progressdlg.show();
			SendServerAppAsyncTask sendservertask = new SendServerAppAsyncTask();
			sendservertask.execute(dto);
			
			break;
		case R.id.login_findid_btn:
			Intent findintent = new Intent(this, FindIdActivity.class);
			// The result is handled in onActivityResult, where a cancelled id search also closes
			// this screen.
			startActivityForResult(findintent, REQUEST_FINDID);
			break;
		case R.id.login_findpass_btn:
			// finish() only marks this activity to close, so the startActivity below still runs
			// and the password screen replaces login instead of stacking on it.
			finish();
			Intent findpassintent = new Intent(this, FindPassActivity.class);
			startActivity(findpassintent);
			break;
		case R.id.login_join_btn:
			finish();
			Intent regintent = new Intent(this, PerInfoActivity.class);
			startActivity(regintent);
			break;
		default:
			break;
		}
	}
	/** 로그인 통신 */
	private class SendServerAppAsyncTask extends AsyncTask<Server_DTO, Void, String> {
		/**
		 * Milliseconds, used for both the connect timeout and the socket read timeout, so a silent
		 * server fails after about 15 seconds in either phase.
		 */
		private int connect_time = 15000;
		private String server_url = TFunction.server("http://203.0.113.1/saygo/user_login.php");
		@Override
		protected String doInBackground(Server_DTO... params) {
			// Runs on a worker thread. The outcome reaches the UI through mHandler, not through
			// the returned value.
			return executeLogin(params[0]);
		}
		@Override
		protected void onPostExecute(String result) {
			progressdlg.dismiss();
			super.onPostExecute(result);
		}
		/** 로그인 메소드 */
		public String executeLogin(Server_DTO dto) {
			String result = null;
			HttpClient client = new DefaultHttpClient();
			HttpParams param = client.getParams();
			HttpConnectionParams.setConnectionTimeout(param, connect_time);
			HttpConnectionParams.setSoTimeout(param, connect_time);

			List<NameValuePair> valuelist = new ArrayList<NameValuePair>();
			HttpPost post = new HttpPost(server_url);
			//////////////////__post 파라미터 추가 
			BasicNameValuePair b_email = new BasicNameValuePair("email", dto.getEmail());
			BasicNameValuePair b_pass = new BasicNameValuePair("password", dto.getPass());
			valuelist.add(b_email);
			valuelist.add(b_pass);

			StringBuilder builder = new StringBuilder();
			try {
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(valuelist, "UTF-8");
				post.setEntity(entity);
				HttpResponse response = client.execute(post);
				StatusLine status = response.getStatusLine();
				// Any status other than 200 leaves the builder empty, which falls through to
				// LOGIN_FAILE below.
				if (status.getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity hentity = response.getEntity();
					InputStream inst = hentity.getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(inst, "UTF-8"));
					while (true) {
						String line = reader.readLine();
						if (line==null) {
							inst.close();
							reader.close();
							break;
						}
						Log.e("loginactivity", line);
						// readLine drops line breaks, so a multi-line reply is joined into one
						// string before parsing.
						builder.append(line);
					}
				}
				
				String log = builder.toString();
				
				if (builder.length() != 0) {
					try {
						// Cuts from the first "{" to the last "}" so text around the JSON object
						// is ignored; for example, a reply of ok{"error":"false"} parses only the
						// braced part. With no "{", indexOf gives -1, substring throws
						// StringIndexOutOfBoundsException, and the catch below turns that into
						// LOGIN_FAILE.
						JSONObject root = new JSONObject(log.substring(log.indexOf("{"), log.lastIndexOf("}") + 1));
						String json_result = root.getString("error");
						// Compared as text, so the value must read exactly "false". Anything else
						// ends in a failure message, and so does a missing user object, which
						// throws JSONException.
						if(json_result.equals("false")){ // json_result == false
							// The "user" value is read as text and parsed again. Its "name" is
							// stored in the shared dto so the handler can return it.
							JSONObject temp = new JSONObject(root.getString("user"));
							dto.setName(temp.getString("name"));
							mHandler.sendEmptyMessage(LOGIN_SUCC);
						}else{
							mHandler.sendEmptyMessage(LOGIN_FAILE);
						}
						Log.e("return log", json_result);

					} catch (JSONException | StringIndexOutOfBoundsException e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(LOGIN_FAILE);
					}
				} else {
					mHandler.sendEmptyMessage(LOGIN_FAILE);
				}

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(LOGIN_FAILE);
			}
			// Releases the client's connections once the exchange is over, whether or not it
			// succeeded.
			client.getConnectionManager().shutdown();

			return result;
		}
	}
	/** 핸들러 메소드 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOGIN_SUCC: {
				Intent result = new Intent();
				if (check_autologin.isChecked()) {
					result.putExtra("auto_login", true);
				} else {
					result.putExtra("auto_login", false);
				}
				// A checked box stores the email that just succeeded. An unchecked box removes the
				// key, so the next opening starts with a blank field.
				if(check_idsave.isChecked()){ // 아이디저장체크시 sharedpref에 저장
					SharedPreferences.Editor editor = idsave_spf.edit();
					editor.putString(idsavespf_key, dto.getEmail());
					editor.commit();
				}else{
					SharedPreferences.Editor editor = idsave_spf.edit();
					editor.remove(idsavespf_key);
					editor.commit();
				}

				result.putExtra("user_email", dto.getEmail());
				result.putExtra("user_name", dto.getName());
				// The caller receives auto_login, user_email and user_name in this intent, and the
				// finish() right after delivers it.
				LoginActivity.this.setResult(RESULT_OK, result);
				finish();
				break;
			}
			case LOGIN_FAILE: {
				showdlg();
				break;
			}
			default:
				break;
			}
		}
	};
	/** 로그인 실패시 다이얼로그 */
	private class passDialog extends Dialog {
		Button btn_ok;
		private passDialog(Context context) {
			super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
			setContentView(R.layout.passfaile_dialog);
			WindowManager.LayoutParams layout_params = new WindowManager.LayoutParams();
			layout_params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			layout_params.dimAmount = 0.5f;
			getWindow().setAttributes(layout_params);
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			btn_ok=(Button)findViewById(R.id.passfailepop_btn_ok);
		}
		private void setOkClickListener(View.OnClickListener okListener){
			btn_ok.setOnClickListener(okListener);
		}
	}
	/** 로그인 실패시 다이얼로그 호출 */
	public void showdlg(){
		// A new dialog is built on every failure. Its OK button only dismisses it, leaving the
		// typed email and password in place.
		passDialog = new passDialog(this);
		passDialog.setOkClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				passDialog.dismiss();
			}
		});
		passDialog.show();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);	
		switch(requestCode){
		case REQUEST_FINDID:
			// Cancelling the id search closes the login screen as well, while any other result
			// leaves it open.
			if(resultCode == RESULT_CANCELED){
				finish();
			}
			break;
		}
	}
	
}
