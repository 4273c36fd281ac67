/*
 * Requests a password reset for an email address. onClick checks that the field is non-empty,
 * builds a Server_DTO holding only the email and starts SendServerAppAsyncTask, which posts it as
 * a form and reports SEND_SUCC or SEND_FAILE through mHandler. Success opens endDialog, whose OK
 * button closes both the dialog and the activity; failure shows a toast and leaves the form for
 * another attempt. A static succ_submit flag blocks repeat submits from the tap until mHandler
 * handles the outcome, while a progress dialog stays up until onPostExecute dismisses it.
 */
package net.quavavo.bookshelf.ble.server.inapp;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class FindPassActivity extends Activity implements OnClickListener {

	Button close_btn;
	Button back_btn;
	EditText email_edit;
	ImageButton submit_btn;
	private endDialog endDialog = null;
	private ProgressDialog progressdlg;
	/**
	 * Static, so it is shared by every instance of this activity and is separate from
	 * FindIdActivity's flag of the same name. It is false while a reset request is outstanding.
	 */
	private static boolean succ_submit = true;
	private static final int SEND_SUCC = 1;
	private static final int SEND_FAILE = 2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_pass);
		Log.e("비밀번호찾기 페이지","비밀번호 찾기 페이지");
		close_btn = (Button)findViewById(R.id.findpass_close_btn);
		back_btn = (Button)findViewById(R.id.findpass_back_btn);
		email_edit = (EditText)findViewById(R.id.findpass_email_edit);
		submit_btn = (ImageButton)findViewById(R.id.findpass_submit_btn);
		
		close_btn.setOnClickListener(this);
		back_btn.setOnClickListener(this);
		submit_btn.setOnClickListener(this);
	}
	/**
	 * Shows the success popup. Dismissing it also finishes the activity, returning the user to the
	 * previous screen.
	 */
	public void senddlg(){
		endDialog = new endDialog(this);
		endDialog.setOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                endDialog.dismiss();
                finish();
            }
        });
		endDialog.show();
	}
	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
		case R.id.findpass_back_btn :
			finish();
			break;
		case R.id.findpass_close_btn :
			finish();
			break;
		case R.id.findpass_submit_btn :
			// The flag is cleared before validation, so the empty-field branch must restore it, or
			// the button would ignore every later tap.
			if(succ_submit){
				succ_submit = false;
				// Only emptiness is checked; the address format is left to the server.
				if(email_edit.getText().length()>0){
					progressdlg = new ProgressDialog(this);
					progressdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressdlg.setMessage("처리중입니다.....");
					progressdlg.show();
					String email_addr = email_edit.getText().toString();
					Server_DTO dto = new Server_DTO();
					dto.setEmail(email_addr);
					SendServerAppAsyncTask sendservertask = new SendServerAppAsyncTask();
					sendservertask.execute(dto);
				}else{
					succ_submit = true;
					Toast.makeText(getApplicationContext(), "이메일 주소를 입력해주세요", Toast.LENGTH_LONG).show();
				}
			}
			
			break;
		}
	}
	/**
	 * Background request for the reset. As on the lookup screen, the outcome is delivered through
	 * mHandler, and the returned string plays no part.
	 */
	private class SendServerAppAsyncTask extends AsyncTask<Server_DTO, Void, String>{
		private int connect_time = 15000;
		private String server_url = TFunction.server("http://203.0.113.10/saygo/resetpasswordtest.php");
		
		@Override
		protected String doInBackground(Server_DTO... params) {
			return executeFindPass(params[0]);
		}
		@Override
		protected void onPostExecute(String result){
			progressdlg.dismiss();
			super.onPostExecute(result);
		}
		/**
		 * Posts a single "email" field as a UTF-8 form to server_url with 15-second connect and
		 * read timeouts, then reads and parses the body.
		 */
		public String executeFindPass(Server_DTO dto){
			String result = null;
			InputStream inst = null;
			HttpClient client = new DefaultHttpClient();
			HttpParams param = client.getParams();
			HttpConnectionParams.setConnectionTimeout(param, connect_time);
			HttpConnectionParams.setSoTimeout(param, connect_time);
			List<NameValuePair> valuelist = new ArrayList<NameValuePair>();
			
			HttpPost post = new HttpPost(server_url);
			Log.e("test", dto.getEmail());
			
			BasicNameValuePair b_email = new BasicNameValuePair("email", dto.getEmail());
		
			valuelist.add(b_email);
			
			StringBuilder builder = new StringBuilder();
			try{
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(valuelist, HTTP.UTF_8);
				post.setEntity(entity);
				HttpResponse response = client.execute(post);
				StatusLine status = response.getStatusLine();
				// A non-200 status skips reading, so builder stays empty and SEND_FAILE is sent
				// below.
				if(status.getStatusCode() == HttpStatus.SC_OK){
					HttpEntity hentity = response.getEntity();
					
					inst = hentity.getContent();
					BufferedReader reader =
							new BufferedReader(new InputStreamReader(inst, HTTP.UTF_8));
					String line;
					while((line = reader.readLine())!= null){
						Log.e("findidactivity", line);
						builder.append(line);
					}
					inst.close();
					reader.close();
				}
				String log = builder.toString();
				if(builder.length() !=0){
					try{
						// Parses the text between the first '{' and the last '}', so surrounding
						// output is ignored. A body with no braces makes substring throw
						// StringIndexOutOfBoundsException, and a missing "error" key throws
						// JSONException; both end in SEND_FAILE.
						JSONObject root = new JSONObject(log.substring(log.indexOf("{"), log.lastIndexOf("}")+1));
						String json_result = root.getString("error");
						// Success requires the exact text "false" in the error field. Any other
						// value, such as "true" or a message, counts as failure.
						if(json_result.equals("false")){
							mHandler.sendEmptyMessage(SEND_SUCC);
						}else{
							mHandler.sendEmptyMessage(SEND_FAILE);
						}
					}catch(JSONException | StringIndexOutOfBoundsException e){
						e.printStackTrace();
						mHandler.sendEmptyMessage(SEND_FAILE);
					}
				}else{
					mHandler.sendEmptyMessage(SEND_FAILE);
				}
			}catch(UnsupportedEncodingException e1){
				e1.printStackTrace();
			}catch(ClientProtocolException e1){
				e1.printStackTrace();
				mHandler.sendEmptyMessage(SEND_FAILE);
			}catch(IOException e1){
				e1.printStackTrace();
				mHandler.sendEmptyMessage(SEND_FAILE);
			}
			client.getConnectionManager().shutdown();
			
			
			
			return result;
		}
	
	}
	/**
	 * Runs on the UI thread, where the dialog and toast are created. Each case re-enables
	 * submission before giving feedback.
	 */
	private final Handler mHandler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
			case SEND_SUCC:
				succ_submit = true;
				senddlg();
				break;
			case SEND_FAILE:
				succ_submit = true;
				Toast.makeText(getApplicationContext(), "다시 확인해주세요",Toast.LENGTH_LONG).show();
				break;
			}
		}
	};
	/**
	 * Uses the same popup setup as the lookup screen's dialog: a full-screen untitled theme, a
	 * transparent window background, and the activity dimmed to half behind the findpass_dialog
	 * layout.
	 */
	private class endDialog extends Dialog{
		Button btn_ok;
		private endDialog(Context context){
			super(context,android.R.style.Theme_NoTitleBar_Fullscreen);
			setContentView(R.layout.findpass_dialog);
			WindowManager.LayoutParams layout_params = new WindowManager.LayoutParams();
			layout_params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			layout_params.dimAmount = 0.5f;
			getWindow().setAttributes(layout_params);
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			btn_ok = (Button)findViewById(R.id.findpasspop_btn_ok);
		}
		public void setOkClickListener(View.OnClickListener okListener) {
            btn_ok.setOnClickListener( okListener );
        }
	}

}
