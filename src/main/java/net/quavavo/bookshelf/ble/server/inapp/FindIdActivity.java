/*
 * Lets a user recover their account email from a name and phone number. onCreate wires the views
 * and onClick handles navigation and submission. A submit builds a Server_DTO and hands it to
 * SendServerAppAsyncTask, which posts it as a form to the server off the UI thread. The background
 * task never touches views: it reports FIND_SUCC (with the email) or FIND_FAILE through mHandler,
 * which either swaps in the result panel showing a masked address or shows idDialog. The static
 * succ_submit flag blocks a second submit from the tap until mHandler handles the outcome, while a
 * progress dialog stays up until onPostExecute dismisses it.
 */
package net.quavavo.bookshelf.ble.server.inapp;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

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

public class FindIdActivity extends Activity implements OnClickListener {
	
	ImageButton login_btn;
	ImageButton submit_btn;
	ImageButton findpass_btn;
	Button close_btn;
	Button back_btn;
	
	Spinner phone_first;
	EditText phone_midl;
	EditText phone_last;
	EditText name_edit;
	TextView email_text;
	LinearLayout mainview;
	LinearLayout resultview;
	
	/**
	 * Area-code prefix for the phone number. It starts as "010" and is replaced by the spinner's
	 * selection, while midl and last are read from their text fields only at submit time.
	 */
	String first = "010";
	String midl = "";
	String last = "";
	private ProgressDialog progressdlg;
	/**
	 * Static, so one flag is shared by every instance of this activity. False means a lookup is in
	 * flight, and further submit taps are ignored until mHandler sets it back to true.
	 */
	private static boolean succ_submit = true;
	/**
	 * Message codes sent from the background task to mHandler to choose between the result panel
	 * and the failure popup.
	 */
	private static final int FIND_SUCC = 1;
	private static final int FIND_FAILE = 2;
	
	private idDialog idDialog = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_id);
		
		submit_btn = (ImageButton)findViewById(R.id.findid_submit_btn);
		close_btn = (Button)findViewById(R.id.findid_close_btn);
		back_btn = (Button)findViewById(R.id.findid_back_btn);
		phone_first = (Spinner)findViewById(R.id.findid_spinner);
		phone_midl = (EditText)findViewById(R.id.findid_midcall_edit);
		phone_last = (EditText)findViewById(R.id.findid_lastcall_edit);
		name_edit = (EditText)findViewById(R.id.findid_name_edit);
		findpass_btn = (ImageButton)findViewById(R.id.findid_findpass_btn);
		login_btn = (ImageButton)findViewById(R.id.findid_login_btn);
		email_text = (TextView)findViewById(R.id.findid_result_email);
		mainview = (LinearLayout)findViewById(R.id.findid_mainview);
		resultview = (LinearLayout)findViewById(R.id.findid_resultview);
		
		 // Each selection overwrites first; onNothingSelected leaves the previous value in place.
		 phone_first.setOnItemSelectedListener(
	                new AdapterView.OnItemSelectedListener() {
	                    @Override
	                    public void onItemSelected(
	                            AdapterView<?> parent, View view, int position, long id) {
	                    	first = parent.getItemAtPosition(position).toString();
	                    }
	                    @Override
	                    public void onNothingSelected(AdapterView<?> parent) {
	                    }
	             });
		 submit_btn.setOnClickListener(this);
		 close_btn.setOnClickListener(this);
		 back_btn.setOnClickListener(this);
		 findpass_btn.setOnClickListener(this);
		 login_btn.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
		// Back and close both return RESULT_CANCELED to the caller, while login returns RESULT_OK
		// so the caller can tell the user wants to sign in.
		case R.id.findid_back_btn :
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.findid_close_btn :
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.findid_login_btn:
			setResult(RESULT_OK);
			finish();
			break;
		// finish() only marks this screen to close once the click handler returns, so the
		// following startActivity still runs. FindPassActivity then takes this screen's place
		// instead of stacking on it, and since no result is set, the caller receives the default
		// RESULT_CANCELED.
		case R.id.findid_findpass_btn:
			finish();
			Intent findpassintent = new Intent(this,FindPassActivity.class);
			startActivity(findpassintent);
			
			break;
		case R.id.findid_submit_btn:
			// The flag is cleared before the task starts so that a quick second tap cannot launch
			// a duplicate request.
			if(succ_submit){
				succ_submit = false;
				progressdlg = new ProgressDialog(this);
				progressdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressdlg.setMessage("처리중입니다.....");
				progressdlg.show();
				Log.e("findid", "show dlg");
				midl = phone_midl.getText().toString();
				last = phone_last.getText().toString();
				Server_DTO dto = new Server_DTO();
				// The parts are joined with no separators, e.g. "010" + "1234" + "5678" becomes
				// "01012345678". Empty fields are not checked and simply add nothing.
				dto.setPhonenum(first+midl+last);
				dto.setName(name_edit.getText().toString());
				SendServerAppAsyncTask sendservertask = new SendServerAppAsyncTask();
				sendservertask.execute(dto);
				
			}
			break;
		}
	}
	/**
	 * Shows the failure popup. Its OK button only dismisses it, leaving the form as entered for
	 * another try.
	 */
	public void showdlg(){
		idDialog = new idDialog(this);
		idDialog.setOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                idDialog.dismiss();
            }
        });
		idDialog.show();
	}
	/**
	 * Full-screen untitled dialog with a transparent window background and the activity dimmed to
	 * half behind it, so the idfaile_dialog layout appears as a floating popup.
	 */
	private class idDialog extends Dialog{
		Button btn_ok;
		private idDialog(Context context){
			super(context,android.R.style.Theme_NoTitleBar_Fullscreen);
			setContentView(R.layout.idfaile_dialog);
			WindowManager.LayoutParams layout_params = new WindowManager.LayoutParams();
			layout_params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			layout_params.dimAmount = 0.5f;
			getWindow().setAttributes(layout_params);
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			btn_ok = (Button)findViewById(R.id.idfailepop_btn_ok);
		}
		private void setOkClickListener(View.OnClickListener okListener) {
            btn_ok.setOnClickListener( okListener );
        }
	}
	
	/**
	 * Runs the lookup request on a background thread. The outcome reaches the screen through
	 * mHandler messages rather than the String result, and onPostExecute only dismisses the
	 * progress dialog.
	 */
	private class SendServerAppAsyncTask extends AsyncTask<Server_DTO, Void, String>{
		/**
		 * Used for both the connect timeout and the socket-read timeout, in milliseconds (15
		 * seconds).
		 */
		private int connect_time = 15000;
		private String server_url = TFunction.server("http://203.0.113.10/saygo/find_id.php");
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(Server_DTO... params) {
			return executeFindId(params[0]);
		}
		
		@Override
		protected void onPostExecute(String result){
			progressdlg.dismiss();
			super.onPostExecute(result);
		}
		
		/**
		 * Posts name and phone_num as a UTF-8 form to server_url, reads the response body, and
		 * turns it into a FIND_SUCC or FIND_FAILE message for mHandler.
		 */
		public String executeFindId(Server_DTO dto){
			String result = null;
			InputStream inst = null;
			HttpClient client = new DefaultHttpClient();
			HttpParams param = client.getParams();
			HttpConnectionParams.setConnectionTimeout(param, connect_time);
			HttpConnectionParams.setSoTimeout(param, connect_time);
			List<NameValuePair> valuelist = new ArrayList<NameValuePair>();
			
			HttpPost post = new HttpPost(server_url);
			Log.e("test", dto.getName()+" : "+dto.getPhonenum());
			BasicNameValuePair b_name = new BasicNameValuePair("name", dto.getName());
			BasicNameValuePair b_phone = new BasicNameValuePair("phone_num", dto.getPhonenum());
		
			valuelist.add(b_name);
			valuelist.add(b_phone);
			StringBuilder builder = new StringBuilder();
			try{
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(valuelist, HTTP.UTF_8);
				post.setEntity(entity);
				HttpResponse response = client.execute(post);
				StatusLine status = response.getStatusLine();
				// Only a 200 response body is read. Any other status leaves builder empty, and the
				// length check below turns that into FIND_FAILE.
				if(status.getStatusCode() == HttpStatus.SC_OK){
					HttpEntity hentity = response.getEntity();
					
					inst = hentity.getContent();
					BufferedReader reader =
							new BufferedReader(new InputStreamReader(inst, HTTP.UTF_8));
					String line;
					// Lines are concatenated without their line breaks, which the JSON parse below
					// tolerates.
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
						JSONObject root = new JSONObject(log.substring(log.indexOf("{"), log.lastIndexOf("}")+1));
						String json_email = root.getString("email");
						Log.e("return log", log);
						Log.e("return log", json_email);
						// An empty email string means no match and is reported the same way as any
						// other failure.
						if(json_email.length()>0){
							Message msg = mHandler.obtainMessage();
							msg.what = FIND_SUCC;
							msg.obj = json_email;
							mHandler.sendMessage(msg);
						}else{
							mHandler.sendEmptyMessage(FIND_FAILE);
						}
					}catch(JSONException | StringIndexOutOfBoundsException e){
						e.printStackTrace();
						mHandler.sendEmptyMessage(FIND_FAILE);
						
					}
				}else{
					mHandler.sendEmptyMessage(FIND_FAILE);
				}
			}catch(UnsupportedEncodingException e1){
				e1.printStackTrace();
			}catch(ClientProtocolException e1){
				e1.printStackTrace();
				mHandler.sendEmptyMessage(FIND_FAILE);
			}catch(IOException e1){
				e1.printStackTrace();
				mHandler.sendEmptyMessage(FIND_FAILE);
			}
			// Runs after each of the caught exceptions above, releasing the client's connections
			// before returning.
			client.getConnectionManager().shutdown();
			
			return result;
		}
	}
	/**
	 * Created with the activity on the UI thread, so messages sent from doInBackground are handled
	 * on that thread, where views may be changed. Both cases re-enable submission first.
	 */
	private final Handler mHandler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
			case FIND_SUCC:
				succ_submit = true;
				hidekeyboard();
				String email = (String) msg.obj;
				Log.e("find", "succ"+email);
				mainview.setVisibility(View.GONE);
				resultview.setVisibility(View.VISIBLE);
				// Mask the last three characters of the local part (all of a shorter one)
				String[] email_split = email.split("@");
				String email_mail = email_split[0].substring(0,Math.max(0,email_split[0].length()-3));
				email_mail += "***";
				email_text.setText(email_mail+"@"+email_split[1]);
				break;
			case FIND_FAILE:
				succ_submit = true;
				showdlg();
				Log.e("find","faile");
				break;
			}
		}
	};
	/**
	 * Hides the soft keyboard using the window token of the currently focused view, before the
	 * result panel is shown.
	 */
	public void hidekeyboard(){
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
