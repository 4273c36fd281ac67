/*
 * Shows the rows of the local list table whose buy column is '0' as a grid of image buttons, two
 * to a row, with the saved login name and email in a header. onCreate reads the login values from
 * shared preferences and opens the database through the inner helper. It then copies each matching
 * row into an Inapp_DTO list and hands that list to the adapter. The cursor, database and helper
 * opened here stay open until onDestroy closes them, and the back button just finishes the
 * activity.
 */
package net.quavavo.bookshelf.ble.server.inapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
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

import java.util.ArrayList;

public class FreeListActivity extends Activity implements View.OnClickListener{
	
	private ContentDBHelper dbhelper;
	private SQLiteDatabase db;
	private Cursor cursor;
	
	private ListView free_listview;
	private ImageButton back_btn;
	
	private TextView name_textview,email_textview;
	
	private String query;
	
	//login info
	private SharedPreferences login_spf;
	private String loginspf_name = "templogin_spf";//로그인한 계정 정보 저장 
	private String loginspf_key_email = "templogin_key_email";
	private String loginspf_key_name= "templogin_key_name";
	private String email_id,name_id;
	
	private ArrayList<Inapp_DTO> temp_array;
	private Inapp_DTO inapp_dto;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_free_list);
		
		free_listview =(ListView)findViewById(R.id.free_listview);
		back_btn = (ImageButton)findViewById(R.id.free_back_btn);
		
		email_textview = (TextView)findViewById(R.id.free_email_text);
		name_textview = (TextView)findViewById(R.id.free_name_text);
		
		back_btn.setOnClickListener(this);
		
		// Both values default to the empty string, so the header stays blank when nothing was
		// saved; the check below needs at least two characters in the email before it fills the
		// text views.
		login_spf = getSharedPreferences(loginspf_name, Activity.MODE_PRIVATE);
		email_id = login_spf.getString(loginspf_key_email,"");
		name_id = login_spf.getString(loginspf_key_name, "");		
		if(email_id.length()>1){
			email_textview.setText("("+email_id+")");
			name_textview.setText(name_id);
		}
		
		dbhelper = new ContentDBHelper(this);
		db = dbhelper.getReadableDatabase();
		
		// Columns are read by position: 0 is the item id, 1 the image file name, 3 the server id
		// and 4 the buy flag; column 2 is only logged.
		query = "select * from list where buy = '0'";
		temp_array = new ArrayList<Inapp_DTO>();
		int i=0;
		cursor = db.rawQuery(query, null);
		while(cursor.moveToNext()){
			i++;
			Log.e("Free db test"+i, cursor.getString(0)+":"+cursor.getString(1)+":"+cursor.getString(2));
			inapp_dto = new Inapp_DTO();
			inapp_dto.setList_img_path(cursor.getString(1));
			inapp_dto.setInapp_id(cursor.getString(0));
			inapp_dto.setServer_id(cursor.getString(3));
			inapp_dto.setBuy(cursor.getString(4));
			temp_array.add(inapp_dto);
		}
		
		FreeListAdapter listadapter = new FreeListAdapter(this, temp_array);
		free_listview.setAdapter(listadapter);

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closed in reverse order of opening: the cursor first, then the database it reads, then
		// the helper that opened it.
		cursor.close();
		db.close();
		dbhelper.close();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.free_back_btn:
			this.finish();
			break;
		}
		
	}
	
	/**
	 * Opens inapplist_1.sqlite at schema version 2; when the file does not exist yet, onCreate
	 * hands the new database to TFunction.createList with this activity as context.
	 */
	class ContentDBHelper extends SQLiteOpenHelper {

		public ContentDBHelper(Context context) {
			super(context, "inapplist_1.sqlite", null, 2);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			TFunction.createList(FreeListActivity.this, db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}
	}
	
	/**
	 * Presents the item list as rows of two; total_count is half the size rounded up, so 5 items
	 * give 3 rows and 4 items give 2.
	 */
	private class FreeListAdapter extends BaseAdapter{
		
		Context context;
		ArrayList<Inapp_DTO> arrayItem;
		LayoutInflater inflater;
		int total_count=0;
		
		public FreeListAdapter(Context context, ArrayList<Inapp_DTO> arrlist){
			this.context= context;
			this.arrayItem = arrlist;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// two items per row
			if(arrayItem.size()%2==0){
				total_count = arrayItem.size()/2;
			}else{
				total_count = arrayItem.size()/2+1;
			}
		}

		@Override
		public int getCount() {
			return total_count;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if(convertView		==null){
				convertView = inflater.inflate(R.layout.freelist_element, parent, false);
				holder = new ViewHolder();
				holder.img1= (ImageButton)convertView.findViewById(R.id.free_list_btn1);
				holder.img2= (ImageButton)convertView.findViewById(R.id.free_list_btn2);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			// Row n shows items 2n and 2n+1; the drawable name is the image path up to its first
			// dot, so cover.png looks up @drawable/cover, and each path must contain a dot for
			// substring to succeed.
			int resid1 = getResources().getIdentifier("@drawable/"+arrayItem.get(position*2).getList_img_path().substring(0,arrayItem.get(position*2).getList_img_path().indexOf(".")), "drawable", context.getPackageName());
			holder.img1.setImageResource(resid1);
			// With an even count every row is full. With an odd count only the last row is half
			// empty: for 5 items, row 2 shows item 4 and its second button is cleared, which also
			// removes an image left on a recycled view.
			if(arrayItem.size()%2==0){
				int resid2 = getResources().getIdentifier("@drawable/"+arrayItem.get((position*2)+1).getList_img_path().substring(0,arrayItem.get((position*2)+1).getList_img_path().indexOf(".")), "drawable", context.getPackageName());
				holder.img2.setImageResource(resid2);
			}else if(total_count-1!=position){
				int resid2 = getResources().getIdentifier("@drawable/"+arrayItem.get((position*2)+1).getList_img_path().substring(0,arrayItem.get((position*2)+1).getList_img_path().indexOf(".")), "drawable", context.getPackageName());
				holder.img2.setImageResource(resid2);
			}else{
				holder.img2.setImageDrawable(null);
			}
			
			return convertView;
		}
		
		class ViewHolder{
			ImageView img1;
			ImageView img2;
		}
		
	}

}
