/*
 * Shows the in-app catalogue as a two-column grid of cover buttons, built from rows of a local
 * SQLite table whose buy column is "1", and lets the user open a detail image and start a
 * purchase. onCreate reads the login name and email from shared preferences, sets up a billing
 * helper whose addInventory callback moves on to MyContentsActivity, then loads the rows into
 * Inapp_DTOs for the adapter. Tapping a cover calls showDetail, which records the item in
 * detail_dto and reveals the detail view. The buy button hands that item's ids to the billing
 * helper, and purchase results reach it through onActivityResult. The database, cursor and helper
 * stay open until onDestroy.
 */
package net.quavavo.bookshelf.ble.server.inapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import dto.Inapp_DTO;

import java.util.ArrayList;

public class InappListActivity extends Activity implements View.OnClickListener {

	private ContentDBHelper dbhelper;
	private SQLiteDatabase db;
	/**
	 * Kept as a field so onDestroy can close it; it is not closed after the rows are read.
	 */
	private Cursor cursor;

	private ListView inapp_listview;
	private ImageButton back_btn;
	private TextView name_textview, email_textview;

	private View detail_view;
	private ImageView detail_imageview;
	private Button buy_btn;

	//login info
	private SharedPreferences login_spf;
	/**
	 * AccountTest's logout check blanks the email key in this same file, which is where this
	 * screen gets the name and email it shows.
	 */
	private String loginspf_name = "templogin_spf";
	private String loginspf_key_email = "templogin_key_email";
	private String loginspf_key_name = "templogin_key_name";
	private String email_id, name_id;

	private ArrayList<Inapp_DTO> temp_array;
	private Inapp_DTO detail_dto;
	private InAppBillingHelper billing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inapp_list_main);

		inapp_listview = (ListView) findViewById(R.id.inapp_listview);
		back_btn = (ImageButton) findViewById(R.id.inapp_back_btn);
		email_textview = (TextView) findViewById(R.id.inapp_email_text);
		name_textview = (TextView) findViewById(R.id.inapp_name_text);
		detail_view = findViewById(R.id.inapp_detail_view);
		detail_imageview = (ImageView) findViewById(R.id.inapp_detail_imageview);
		buy_btn = (Button) findViewById(R.id.inapp_detail_buy_btn);

		back_btn.setOnClickListener(this);
		buy_btn.setOnClickListener(this);

		login_spf = getSharedPreferences(loginspf_name, Activity.MODE_PRIVATE);
		email_id = login_spf.getString(loginspf_key_email, "");
		name_id = login_spf.getString(loginspf_key_name, "");
		// The empty default means no login, and the header texts then keep their layout values. A
		// one-character email is treated the same way.
		if (email_id.length() > 1) {
			email_textview.setText("(" + email_id + ")");
			name_textview.setText(name_id);
		}

		// addInventory is overridden here so that, whenever the helper calls it, this screen opens
		// MyContentsActivity and closes itself.
		billing = new InAppBillingHelper(this, "") {
			@Override
			public void addInventory() {
				Intent mycon_intent = new Intent(InappListActivity.this, MyContentsActivity.class);
				startActivity(mycon_intent);
				finish();
			}
		};

		dbhelper = new ContentDBHelper(this);
		db = dbhelper.getReadableDatabase();

		temp_array = new ArrayList<Inapp_DTO>();
		// The loop reads columns by position, so the table must keep the order id, list image,
		// detail image, server id, buy.
		cursor = db.rawQuery("select * from list where buy = ?", new String[] { "1" });
		while (cursor.moveToNext()) {
			Inapp_DTO inapp_dto = new Inapp_DTO();
			inapp_dto.setInapp_id(cursor.getString(0));
			inapp_dto.setList_img_path(cursor.getString(1));
			inapp_dto.setDetail_img_path(cursor.getString(2));
			inapp_dto.setServer_id(cursor.getString(3));
			inapp_dto.setBuy(cursor.getString(4));
			temp_array.add(inapp_dto);
		}

		inapp_listview.setAdapter(new InappListAdapter(this, temp_array));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarded after super so that the billing helper receives the result of any purchase
		// screen it started.
		billing.activityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The billing helper is released before the cursor, database and helper are closed.
		billing.destroy();
		cursor.close();
		db.close();
		dbhelper.close();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.inapp_back_btn:
			// Back first closes an open detail view and only finishes the screen when no detail is
			// shown.
			if (detail_view.getVisibility() == View.VISIBLE) {
				detail_view.setVisibility(View.GONE);
			} else {
				finish();
			}
			break;
		case R.id.inapp_detail_buy_btn:
			// detail_dto is null until showDetail has run, so this depends on the buy button only
			// being reachable from the detail view.
			billing.buy(detail_dto.getInapp_id(), detail_dto.getServer_id());
			break;
		}
	}

	class ContentDBHelper extends SQLiteOpenHelper {

		public ContentDBHelper(Context context) {
			// Version 2. onCreate fills a new file through TFunction.createList, while onUpgrade
			// is empty, so a file from version 1 keeps its old table.
			super(context, "inapplist_1.sqlite", null, 2);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			TFunction.createList(InappListActivity.this, db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private int imageId(String img_path) {
		// Strips the extension to form a drawable name, e.g. "cover.png" gives "@drawable/cover".
		// A path without "." makes indexOf return -1, and substring then throws. getIdentifier
		// returns 0 when no such drawable exists.
		return getResources().getIdentifier("@drawable/" + img_path.substring(0, img_path.indexOf(".")), "drawable", getPackageName());
	}

	// 책 상세보기
	private void showDetail(Inapp_DTO dto) {
		detail_dto = dto;
		detail_imageview.setImageResource(imageId(dto.getDetail_img_path()));
		detail_view.setVisibility(View.VISIBLE);
	}

	private class InappListAdapter extends BaseAdapter {

		ArrayList<Inapp_DTO> arrayItem;
		LayoutInflater inflater;

		public InappListAdapter(Context context, ArrayList<Inapp_DTO> arrlist) {
			this.arrayItem = arrlist;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		// two items per row
		@Override
		public int getCount() {
			// Rounds up so that an odd item gets its own row. For example, 5 items give (5 + 1) /
			// 2 = 3 rows, and the last row shows only its first button.
			return (arrayItem.size() + 1) / 2;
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
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.inapplist_element, parent, false);
			}
			ImageButton[] imgs = { (ImageButton) convertView.findViewById(R.id.inapp_list_btn1),
					(ImageButton) convertView.findViewById(R.id.inapp_list_btn2) };
			for (int i = 0; i < 2; i++) {
				// Row 2 covers items 4 and 5, and index is final so each click listener keeps its
				// own item.
				final int index = position * 2 + i;
				// Visibility is reset on every bind because recycled rows may carry a hidden
				// button. INVISIBLE rather than GONE keeps the lone button at half width.
				imgs[i].setVisibility(index < arrayItem.size() ? View.VISIBLE : View.INVISIBLE);
				if (index < arrayItem.size()) {
					imgs[i].setImageResource(imageId(arrayItem.get(index).getList_img_path()));
					// The listener is replaced on each bind so a recycled row opens its current
					// item, not the one it showed before.
					imgs[i].setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showDetail(arrayItem.get(index));
						}
					});
				}
			}
			return convertView;
		}
	}
}
