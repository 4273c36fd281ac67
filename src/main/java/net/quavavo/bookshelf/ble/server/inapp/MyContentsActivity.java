/*
 * Lists the books the signed-in user has bought, pairing each purchase from the server with a
 * cover image recorded in a local SQLite table. onCreate reads the email and name saved under
 * templogin_spf, starts SendServerAppAsyncTask with that email, opens the database and attaches an
 * empty MyListAdapter. The task parses the server's JSON array into Inapp_DTO objects in
 * list_array and hands that list to mHandler. On the main thread, the handler looks each product
 * id up in the table "list" and adds to the adapter only the purchases that found an image row.
 * The empty-list text and the list view are then toggled from the final count.
 */
package net.quavavo.bookshelf.ble.server.inapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import dto.Inapp_DTO;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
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
import org.json.JSONArray;
import org.json.JSONException;

public class MyContentsActivity extends Activity implements View.OnClickListener{
	
 	private static final int SEARCH_SUCC = 1;
 	private static final int SEARCH_FAILE = 2;
 	
 	/**
 	 * Preferences file and keys from which this screen reads the signed-in email and name. Nothing
 	 * in this class writes them.
 	 */
 	private String loginspf_name = "templogin_spf";
 	private String loginspf_key_email = "templogin_key_email";
 	private String loginspf_key_name = "templogin_key_name";
 	
 	private SharedPreferences login_spf;
 	
	private ImageButton allcon_btn, mycon_btn, back_btn;
	private ListView my_listview;
	private TextView email_textview, name_textview, empty_text;
	
	private String email_id, name_id;
	
	private MyListAdapter listadapter;
	
	/**
	 * Static, so the helper and the open database outlive this instance, and each onCreate
	 * replaces both.
	 */
	private static ContentDBHelper dbHelper ;
	private Cursor cursor_list;
	public static SQLiteDatabase inapp_db;
	
	private String query;
	
	private ArrayList<Inapp_DTO> list_array;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_contents);
		
		my_listview = (ListView)findViewById(R.id.mycontents_listview);
		
		back_btn = (ImageButton)findViewById(R.id.mycontents_back_btn);
		allcon_btn = (ImageButton)findViewById(R.id.mycontents_allcontent_btn);
		mycon_btn = (ImageButton)findViewById(R.id.mycontents_mycontent_btn);
		email_textview = (TextView)findViewById(R.id.mycontents_email_text);
		name_textview = (TextView)findViewById(R.id.mycontents_name_text);
		
		empty_text = (TextView)findViewById(R.id.mycontents_emptytext);
		
		back_btn.setOnClickListener(this);
		allcon_btn.setOnClickListener(this);
		mycon_btn.setOnClickListener(this);
		
		
        login_spf = getSharedPreferences(loginspf_name, MODE_PRIVATE);
		email_id = login_spf.getString(loginspf_key_email,"");
		name_id = login_spf.getString(loginspf_key_name,"");
		
		// The header is filled only for an email longer than one character. With nothing saved,
		// the default "" leaves the views as laid out.
		if(email_id.length()>1){
			email_textview.setText("("+email_id+")");
			name_textview.setText(name_id);
		}
		
		list_array = new ArrayList<Inapp_DTO>();
		
		// 서버 통신
		Inapp_DTO dto = new Inapp_DTO();
		dto.setEmail(email_id);
		
		// The task starts before inapp_db and listadapter are set below. This works because
		// mHandler's messages run on the main thread only after onCreate returns, by which time
		// both exist.
		SendServerAppAsyncTask sendservertask = new SendServerAppAsyncTask();
		sendservertask.execute(dto);
		
		dbHelper = new ContentDBHelper(this);
		inapp_db = dbHelper.getReadableDatabase();
		// Column 0 of each row is compared with a purchase's product id and column 1 is taken as
		// its image file name, so the order of the table's columns matters.
		query = "select * from list";
		
		
		
		// The adapter keeps its own list, filled only through addItem from the handler, so it
		// starts empty.
		listadapter = new MyListAdapter(getApplicationContext(), list_array);
		my_listview.setAdapter(listadapter);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.mycontents_back_btn:
			finish();
			break;
		
		case R.id.mycontents_allcontent_btn:
			
			Intent all_intent = new Intent(MyContentsActivity.this, InappListActivity.class);
			// Opens the full content list and closes this screen. The my-contents button has no
			// case here and does nothing.
			startActivity(all_intent);
			
			finish();
			
			break;
			
		}
	}
	
	/** 서버에서 내가 구매한 책 가져오기 */
	private class SendServerAppAsyncTask extends AsyncTask<Inapp_DTO, Void, String> {
		/**
		 * Milliseconds, used for both the connect timeout and the read timeout.
		 */
		private int connect_time = 15000;
		private String server_url = TFunction.server("http://203.0.113.1/saygo/user_purchaselist.php");
		@Override
		protected String doInBackground(Inapp_DTO... params) {
			return executePurchaseList(params[0]);
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
		/**
		 * Posts the email as a UTF-8 form and reads a 200 reply into one string. Each array
		 * element becomes an Inapp_DTO, and the list is posted with SEARCH_SUCC, or SEARCH_FAILE
		 * is sent for an empty array. Returns null, since results travel only through mHandler.
		 */
		public String executePurchaseList(Inapp_DTO dto) {
			String result = null;
			HttpClient client = new DefaultHttpClient();
			HttpParams param = client.getParams();
			HttpConnectionParams.setConnectionTimeout(param, connect_time);
			HttpConnectionParams.setSoTimeout(param, connect_time);

			List<NameValuePair> valuelist = new ArrayList<NameValuePair>();
			HttpPost post = new HttpPost(server_url);
			//////////////////__post 파라미터 추가 
			BasicNameValuePair b_email = new BasicNameValuePair("email", dto.getEmail());
			valuelist.add(b_email);
			
			StringBuilder builder = new StringBuilder();
			try {
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(valuelist, "UTF-8");
				post.setEntity(entity);
				HttpResponse response = client.execute(post);
				StatusLine status = response.getStatusLine();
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
						Log.e("mycon activity", line);
						builder.append(line);
					}
				}
				
				String log = builder.toString();
				
				// A reply other than 200 leaves the builder empty, and an IOException skips this
				// block, so in both cases no message is sent and the screen keeps its initial
				// state.
				if (builder.length() != 0) {
					try {
						// Only the text from the first "[" to the last "]" is parsed, so anything
						// the server prints around the array is skipped.
						JSONArray jarray = new JSONArray(log.substring(log.indexOf("["), log.lastIndexOf("]") + 1));
						if(jarray.length()>0){
							for(int i = 0; i < jarray.length(); i++){
								Inapp_DTO send_dto = new Inapp_DTO();
								send_dto.setBookcode(jarray.getJSONObject(i).getString("bookcode"));
								send_dto.setPrice(jarray.getJSONObject(i).getString("price"));
								send_dto.setInapp_id(jarray.getJSONObject(i).getString("product_id"));
								send_dto.setPurchase_date(jarray.getJSONObject(i).getString("purchase_at"));
								send_dto.setExprie_date(jarray.getJSONObject(i).getString("expire"));
								// Appended from the worker thread. The list is then handed to the
								// main thread as msg.obj and read there.
								list_array.add(send_dto);
							}
							
							Message msg = mHandler.obtainMessage();
							msg.what = SEARCH_SUCC;
							msg.obj = list_array;
							mHandler.sendMessage(msg);
						}else{
							mHandler.sendEmptyMessage(SEARCH_FAILE);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return result;
		}
	}
	
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SEARCH_SUCC: {
				
				ArrayList<Inapp_DTO> result = (ArrayList<Inapp_DTO>)msg.obj;
				
				// For each purchase, the cursor is rewound to before the first row and scanned
				// until the first row whose column 0 equals the purchase's product id. That row's
				// column 1 becomes the image path.
				cursor_list = inapp_db.rawQuery(query, null);
				for(int i=0; i<result.size();i++){
					cursor_list.moveToPosition(-1);
					while(cursor_list.moveToNext()){
						if(result.get(i).getInapp_id().equals(cursor_list.getString(0))){
							Log.e("test", cursor_list.getString(1));
							result.get(i).setList_img_path(cursor_list.getString(1));
							break;
						}
					}
					// A purchase with no matching row keeps a null path and is left out. For
					// example, purchases for products P1 and P2 with only P1 in the table show one
					// item.
					if(result.get(i).getList_img_path()!=null){
						listadapter.addItem(result.get(i));
					}
				}
				
				// The empty-state text replaces the list whenever nothing matched, not only when
				// the server sent no purchases.
				if(listadapter.getCount()>0){
					empty_text.setVisibility(View.GONE);
					my_listview.setVisibility(View.VISIBLE);
				}else{
					empty_text.setVisibility(View.VISIBLE);
					my_listview.setVisibility(View.GONE);
				}
				
				Log.e("server", "reg_succ" + listadapter.getCount());
				
				break;
			}
			// Sent for an empty purchase array, and shows the empty-state text.
			case SEARCH_FAILE: {
				Log.e("server", "reg_faile");
				empty_text.setVisibility(View.VISIBLE);
				my_listview.setVisibility(View.GONE);
				break;
			}
			}
		}
	};
	
	/**
	 * Opens inapplist_1.sqlite at version 2. Its tables are created by TFunction.createList when
	 * the file is first made.
	 */
	class ContentDBHelper extends SQLiteOpenHelper{
		public ContentDBHelper(Context context){
			super(context, "inapplist_1.sqlite", null, 2);
		}
		@Override
		public void onCreate(SQLiteDatabase db) {
			TFunction.createList(MyContentsActivity.this, db);
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
	
	/**
	 * Shows matched purchases, one mylist_element row each, and grows only through addItem.
	 */
	public class MyListAdapter extends BaseAdapter {
		int total_count = 0;
		Context context;
		LayoutInflater inflater;
		ArrayList<Inapp_DTO> arrayItem;
		
		public MyListAdapter(Context c, ArrayList<Inapp_DTO> arrlist) {
			context = c;
			arrayItem=new ArrayList<Inapp_DTO>();
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			
			return arrayItem.size();
		}
		
		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the DTO, as getItemId also does.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Calling notifyDataSetChanged after each add makes the ListView redraw with the new
		 * count.
		 */
		public void addItem(Inapp_DTO dto){
			Log.e("add", dto.getList_img_path()+arrayItem.size());
			arrayItem.add(dto);
			notifyDataSetChanged();
		}
		
		

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as is. Its fields are all overwritten below for any item
			// that has an image path.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.mylist_element, parent, false);
			}
			
			ImageView imgview = (ImageView)convertView.findViewById(R.id.mycontents_list_img);
			TextView purc_date = (TextView)convertView.findViewById(R.id.mycontents_list_purdatetext);
			TextView ex_date = (TextView)convertView.findViewById(R.id.mycontents_list_exdatetext);
			TextView price = (TextView)convertView.findViewById(R.id.mycontents_list_pricetext);
			
			Log.e("img", arrayItem.size()+"position : " + position);
			if(arrayItem.size() > 0){
				if(arrayItem.get(position).getList_img_path()!=null){
					// The drawable name is the image path up to its first dot, so "cover01.png"
					// becomes "cover01", which is looked up in this package. getIdentifier gives 0
					// when no such drawable exists.
					int resid = getResources().getIdentifier("@drawable/" + arrayItem.get(position).getList_img_path().substring(0, arrayItem.get(position).getList_img_path().indexOf(".")) , "drawable", context.getPackageName());
						imgview.setImageResource(resid);
						purc_date.setText(arrayItem.get(position).getPurchase_date());
						ex_date.setText(arrayItem.get(position).getExprie_date());
						
						DecimalFormat df = new DecimalFormat("###,###,###");
						
						// The price text must be a whole number for Long.parseLong. With the
						// grouping pattern, "12000" is shown as "12,000원".
						price.setText(df.format(Long.parseLong(arrayItem.get(position).getPrice()))+"원");
				}
				
			}
			
			
			return convertView;
		}
	}
}
