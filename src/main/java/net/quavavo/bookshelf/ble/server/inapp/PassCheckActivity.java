/*
 * Checks a typed password, together with the email kept in the templogin_spf preferences, against
 * a server and opens ModifyActivity when it matches. onCreate loads the stored email into a
 * User_DTO. A submit click adds the password to that DTO and hands it to SendServerAppAsyncTask,
 * which posts both as a form on a background thread. The task reports back only by sending
 * messages to mHandler. LOGIN_SUCC carries a User_DTO built from the reply and opens
 * ModifyActivity, while LOGIN_FAILE shows passDialog.
 */
package net.quavavo.bookshelf.ble.server.inapp;

import android.app.Activity;
import android.app.Dialog;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import dto.Intent_DTO;
import dto.User_DTO;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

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
import org.json.JSONException;
import org.json.JSONObject;

public class PassCheckActivity extends Activity implements View.OnClickListener {

	private Button close_btn, back_btn;
	private ImageButton submit_btn;
	private EditText pass_edit;
	private passDialog passDialog = null;
	/**
	 * Message codes passed from the background task to mHandler; the handler ignores any other
	 * what value.
	 */
	private final static int LOGIN_SUCC = 1;
	private final static int LOGIN_FAILE = 2;

	private String temploginspf_name = "templogin_spf";
	private String temploginspf_key_email = "templogin_key_email";
	private SharedPreferences templogin_spf;
	private User_DTO dto;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pass_check);
		Log.e("비밀번호찾기", "비밀번호찾기");
		close_btn = (Button) findViewById(R.id.passcheck_close_btn);
		back_btn = (Button) findViewById(R.id.passcheck_back_btn);
		submit_btn = (ImageButton) findViewById(R.id.passcheck_submit_btn);
		pass_edit = (EditText) findViewById(R.id.passcheck_pass_edit);

		close_btn.setOnClickListener(this);
		back_btn.setOnClickListener(this);
		submit_btn.setOnClickListener(this);

		templogin_spf = getSharedPreferences(temploginspf_name, MODE_PRIVATE);
		dto = new User_DTO();
		// A missing stored email falls back to an empty string, which is still sent as the email
		// field.
		dto.setEmail(templogin_spf.getString(temploginspf_key_email, ""));

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.passcheck_submit_btn:
			// An empty field never starts a request; a toast is shown instead.
			if (pass_edit.getText().length() > 0) {
				dto.setPassword(pass_edit.getText().toString());
				SendServerAppAsyncTask task = new SendServerAppAsyncTask();
				// A new task is built per click because an AsyncTask instance can execute only
				// once; each further click starts another request.
				task.execute(dto);
			} else {
				Toast.makeText(getApplicationContext(),
						"비밀번호를 입력해주세요", Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.passcheck_back_btn:
			finish();
			break;
		case R.id.passcheck_close_btn:
			finish();
			break;
		}
	}

	private class SendServerAppAsyncTask extends
			AsyncTask<User_DTO, Void, String> {
		/**
		 * Milliseconds, used for both the connect timeout and the socket read timeout.
		 */
		private int connect_time = 15000;
		/**
		 * Passed through TFunction.server so the app.server system property can replace the host.
		 */
		private String server_url = TFunction.server("http://203.0.113.10/saygo/user_login.php");

		@Override
		protected String doInBackground(User_DTO... params) {
			return executeLogin(params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}

		/**
		 * Runs on the worker thread and always returns null, because result is never reassigned;
		 * the outcome is sent as a message to mHandler.
		 */
		public String executeLogin(User_DTO dto) {
			String result = null;
			HttpClient client = new DefaultHttpClient();
			HttpParams param = client.getParams();
			HttpConnectionParams.setConnectionTimeout(param, connect_time);
			HttpConnectionParams.setSoTimeout(param, connect_time);
			List<NameValuePair> valuelist = new ArrayList<NameValuePair>();
			HttpPost post = new HttpPost(server_url);

			BasicNameValuePair b_email = new BasicNameValuePair("email",
					dto.getEmail());
			BasicNameValuePair b_pass = new BasicNameValuePair("password",
					dto.getPassword());
			valuelist.add(b_email);
			valuelist.add(b_pass);

			StringBuilder builder = new StringBuilder();

			try {
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
						valuelist, "UTF-8");
				post.setEntity(entity);
				HttpResponse response = client.execute(post);
				// Only a 200 reply is read; any other status leaves builder empty, and an empty
				// builder sends no message at all.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String line;
					InputStream inst = response.getEntity().getContent();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(inst, "UTF-8"));
					while ((line = reader.readLine()) != null) {
						Log.e("loginactivity", line);
						builder.append(line);
					}
					inst.close();
					reader.close();
				}

				String log = builder.toString();
				if (builder.length() != 0) {
					try {
						Log.e("test1 : ",
								log.substring(log.indexOf("{"),
										log.lastIndexOf("}") + 1));
						Log.e("test2 : ",
								log.substring(
										log.indexOf(":{") + 1, log
												.lastIndexOf("}}") + 1));
						// The outer object is cut from the first { to the last }, so text around
						// the JSON is ignored; a body without braces makes substring throw
						// StringIndexOutOfBoundsException, which is caught below.
						JSONObject root = new JSONObject(log.substring(
								log.indexOf("{"), log.lastIndexOf("}") + 1));
						String json_result = root.getString("error");

						if (json_result.equals("false")) {

							// The nested object starts at the brace of the first :{ and ends at
							// the first brace of the last }}; for
							// {"error":"false","user":{"name":"A","email":"b"}} this yields
							// {"name":"A","email":"b"}.
							JSONObject sub = new JSONObject(log.substring(
									log.indexOf(":{") + 1,
									log.lastIndexOf("}}") + 1));

							Message msg = mHandler.obtainMessage();
							msg.what = LOGIN_SUCC;
							User_DTO msg_dto = new User_DTO();
							msg_dto.setName(sub.getString("name"));
							msg_dto.setEmail(sub.getString("email"));
							msg.obj = msg_dto;

							mHandler.sendMessage(msg);
						} else {
							mHandler.sendEmptyMessage(LOGIN_FAILE);

						}
						Log.e("return log", json_result);
					} catch (JSONException | StringIndexOutOfBoundsException e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(LOGIN_FAILE);
					}
				}

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(LOGIN_FAILE);
			}
			// Reached after every caught outcome, so the client's connections are released whether
			// or not the request worked.
			client.getConnectionManager().shutdown();
			return result;
		}
	}

	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may touch
	 * views and start activities.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case LOGIN_SUCC:

				User_DTO temp_dto = (User_DTO) msg.obj;
				// The reply's name and email are wrapped in Intent_DTO and passed as the "dto"
				// extra; finish removes this screen so Back does not return to it.
				Intent_DTO dto = new Intent_DTO(temp_dto);
				Intent infoIntent = new Intent(PassCheckActivity.this,
						ModifyActivity.class);
				infoIntent.putExtra("dto", dto);
				startActivity(infoIntent);
				finish();
				break;
			case LOGIN_FAILE:
				passcheckdlg();
				break;
			}

		}
	};

	/**
	 * Each failure builds a new dialog and overwrites the passDialog field; OK only dismisses it
	 * and leaves the typed password in place.
	 */
	public void passcheckdlg() {
		passDialog = new passDialog(PassCheckActivity.this);
		passDialog.setOkClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				passDialog.dismiss();
			}
		});
		passDialog.show();
	}

	private class passDialog extends Dialog {
		Button btn_ok;

		private passDialog(Context context) {
			// The full-screen theme has no title, and the dimming and transparent background make
			// the layout float over the half-darkened activity.
			super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
			setContentView(R.layout.passfaile_dialog);

			WindowManager.LayoutParams layout_params = new WindowManager.LayoutParams();
			layout_params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			layout_params.dimAmount = 0.5f;
			getWindow().setAttributes(layout_params);
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			btn_ok = (Button) findViewById(R.id.passfailepop_btn_ok);
		}

		private void setOkClickListener(View.OnClickListener okListener) {
			btn_ok.setOnClickListener(okListener);
		}
	}
}
