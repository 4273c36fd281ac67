/*
 * Collects email, password and name for a new account and registers them with a server. A submit
 * click copies the fields into a Server_DTO and rejects a password that differs from the repeat
 * field. Otherwise SendServerAppAsyncTask posts the three values on a background thread. The task
 * parses the JSON reply and sends REG_SUCC or REG_FAILE to mHandler. On success the handler
 * returns RESULT_OK and closes the screen; on failure it shows a toast and keeps the form.
 */
package net.quavavo.bookshelf.ble.server.inapp;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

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

public class RegActivity extends Activity implements View.OnClickListener {

	private EditText reg_email, reg_pass, reg_repass, reg_name, reg_date,
			reg_addr;
	private Button reg_submit;
	private Server_DTO dto;

	private final static int REG_SUCC = 1;
	private final static int REG_FAILE = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inforeg);

		reg_email = (EditText) findViewById(R.id.inforeg_email_edit);
		reg_pass = (EditText) findViewById(R.id.inforeg_pass_edit);
		reg_repass = (EditText) findViewById(R.id.inforeg_repass_edit);
		reg_name = (EditText) findViewById(R.id.inforeg_name_edit);
		reg_date = (EditText) findViewById(R.id.inforeg_date_edit);
		reg_addr = (EditText) findViewById(R.id.inforeg_addr_edit);
		reg_submit = (Button) findViewById(R.id.inforeg_submit_btn);
		reg_submit.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.inforeg_submit_btn:
			// A fresh DTO is built per click, so values from an earlier attempt never carry over.
			dto = new Server_DTO();
			dto.setEmail(reg_email.getText().toString());
			dto.setPass(reg_pass.getText().toString());
			dto.setName(reg_name.getText().toString());
			// A mismatch uses the same REG_FAILE toast as a server rejection and sends nothing.
			if (!dto.getPass().equals(reg_repass.getText().toString())) {
				mHandler.sendEmptyMessage(REG_FAILE);
				break;
			}
			SendServerAppAsyncTask sendservertask = new SendServerAppAsyncTask();
			sendservertask.execute(dto);
			break;
		}
	}

	private class SendServerAppAsyncTask extends
			AsyncTask<Server_DTO, Void, String> {
		/**
		 * Milliseconds, used for both the connect timeout and the socket read timeout.
		 */
		private int connect_time = 15000;
		private String server_url = TFunction.server("http://203.0.113.10/user_register_test.php");

		@Override
		protected String doInBackground(Server_DTO... params) {
			return executeRegister(params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}

		/**
		 * Always returns null; the outcome reaches the UI only as a message to mHandler.
		 */
		public String executeRegister(Server_DTO dto) {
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
					dto.getPass());
			BasicNameValuePair b_name = new BasicNameValuePair("name",
					dto.getName());

			valuelist.add(b_email);
			valuelist.add(b_pass);
			valuelist.add(b_name);

			StringBuilder builder = new StringBuilder();

			try {
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
						valuelist, "UTF-8");
				post.setEntity(entity);
				HttpResponse response = client.execute(post);
				StatusLine status = response.getStatusLine();

				// A non-200 status skips reading and leaves builder empty, which the else branch
				// below turns into REG_FAILE.
				if (status.getStatusCode() == HttpStatus.SC_OK) {
					String line;
					HttpEntity hentity = response.getEntity();
					InputStream inst = hentity.getContent();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(inst, "UTF-8"));
					while ((line = reader.readLine()) != null) {
						Log.e("regactivity", line);
						builder.append(line);
					}
					inst.close();
					reader.close();
				}

				String log = builder.toString();
				if (builder.length() != 0) {
					try {
						// Only the text from the first { to the last } is parsed; registration
						// succeeds only when error is the string "false", and any other value
						// counts as a rejection.
						JSONObject root = new JSONObject(log.substring(
								log.indexOf("{"), log.lastIndexOf("}") + 1));
						String json_result = root.getString("error");
						Log.e("return log", json_result);
						if (json_result.equals("false")) {

							mHandler.sendEmptyMessage(REG_SUCC);
							
						} else {
							mHandler.sendEmptyMessage(REG_FAILE);
						}
						
					} catch (JSONException | StringIndexOutOfBoundsException e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(REG_FAILE);
					}
				} else {
					mHandler.sendEmptyMessage(REG_FAILE);
				}

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(REG_FAILE);
			}
			// Reached after every caught outcome, so connections are released in each case.
			client.getConnectionManager().shutdown();
			return result;
		}
	}

	/**
	 * Built on the main thread with the activity, so handleMessage can show toasts and finish.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REG_SUCC:
				// Signals success to a caller that started this screen for a result; a failure
				// leaves the form filled in so it can be corrected.
				RegActivity.this.setResult(RESULT_OK);
				finish();
				break;
			case REG_FAILE:
				Toast.makeText(getApplicationContext(),
						"기재하신 내용을 다시 확인해주세요", Toast.LENGTH_LONG).show();
				break;
			}
		}
	};
}
