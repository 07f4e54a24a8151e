/*
 * Shows every contact from the contacts provider by display name and, when one is tapped, stores
 * that contact's row id in the private preferences file under KEY_CONTACT_ID before opening
 * SendCardActivity. The click listener is attached once in onCreate, while the cursor and adapter
 * are rebuilt on every onResume, so the list reflects contacts changed while the activity was
 * hidden.
 */
package com.mediatek.WifiContactSync;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

/*
 *  @class CardListActivity
 */
public class CardListActivity extends ListActivity {
	
	/**
	 * Gates every call of log(); the Log.i output appears only while this is true.
	 */
	public static final boolean 	DEBUG = true;
	public static final String		TAG = "WSD";
	
	/* activity life cycle */
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		log("--> onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_list_layout);
		setLayout();
		log("<-- onCreate()");
	}
	
	@Override
	public void onResume() {
		log("--> onResume()");
		super.onResume();
		updateLayout();
		log("<-- onResume()");
	}
	
	@Override
	public void onDestroy() {
		log("--> onDestroy()");
		super.onDestroy();
		log("<-- onDestroy()");
	}
	
	/* create activity */
	
	private void setLayout() {
		ListView cardList = null;
		
		if ( (cardList = getListView()) != null ) {
			cardList.setOnItemClickListener( new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// For a cursor-backed adapter the id is the row's _id column, which here is
					// the contact's row id.
					log("--> onItemClick(): " + id);
					
					/* change current card&start send card page */
					setCurrentCard(id);
					Intent i = new Intent(CardListActivity.this, SendCardActivity.class);
					startActivity(i);
					
					log("<-- onitemClick()");
				}
			});
		}
	}
	
	private void updateLayout() {		
		// A null projection returns all columns, including the _id that SimpleCursorAdapter
		// requires; a null selection lists all contacts.
		Cursor cursor = managedQuery(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		startManagingCursor(cursor);
		
		ListAdapter adapter = new SimpleCursorAdapter(
				this, android.R.layout.simple_list_item_1, cursor, 
				new String[] {ContactsContract.Contacts.DISPLAY_NAME}, 
				new int[] {android.R.id.text1});
		setListAdapter(adapter);
	}
	
	/* activity logic */
	
	private void setCurrentCard(long contactId) {
		log("--> setCurrentCard(): " + contactId);
		
		SharedPreferences configPrefs = getSharedPreferences(ContactSyncConfig.CONFIG_FILE, MODE_PRIVATE);
		SharedPreferences.Editor editor_configPrefs = configPrefs.edit();
		
		editor_configPrefs.putLong(ContactSyncConfig.KEY_CONTACT_ID, contactId);
		// commit writes synchronously, so the id is stored before the click handler starts
		// SendCardActivity.
		editor_configPrefs.commit();
		
		log("<-- setCurrentCard()");
	}
	
	/* utilities */
	
	private void log(String msg) {
		if (DEBUG) Log.i(TAG, "CardListActivity  " + msg);
	}
}
