/*
 * Shows the contact stored under the saved contact id together with a chosen target device, and
 * sends that contact to the device. Settings come from the "contact_sync_config" preferences in
 * onCreate. Each onResume rereads the contact, reparses the device string and refreshes the views,
 * so a device picked in ScanDeviceActivity and saved in onActivityResult appears once the activity
 * resumes. Pressing send opens a SendingDialog and starts a ContactSyncClient thread, which
 * reports stage results through mHandler; those messages drive the dialog and may stop the client.
 * onDestroy stops a running client and dismisses the dialog.
 */
package com.mediatek.WifiContactSync;

import android.app.Activity;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class SendCardActivity extends Activity 
{
	public static final String TAG = "WSD";  
	public static final boolean DEBUG = true; 
	/**
	 * Request code passed to startActivityForResult for ScanDeviceActivity and matched again in
	 * onActivityResult.
	 */
	public static final int REQUEST_SCAN_DEVICE = 0;
	
	private TextView mCardName;
	private TextView mCardPhone;
	private Button mSelectDevice;
	private Button mSendCard;
	
	/**
	 * Contact to send; while it equals DEFAULT_CONTACT_ID the send button stays disabled.
	 */
	private long mCardId = ContactSyncConfig.DEFAULT_CONTACT_ID;
	private String mCardDispName 	= null;
	private String mCardPhoneNum 	= "";
	private String mDestDevice 		= null; 	// "http://10.10.20.25/ContactSyncService"
	private String mNickname 		= "";
	private String mDeviceName 		= "";
	private String mDeviceIp		= null;
	/**
	 * Stays 0 until a device string with a numeric port is parsed; a later string without a port
	 * leaves the old value in place.
	 */
	private int mDevicePort;
	
	/**
	 * Current progress dialog, or null; cleared by mListener when its button is pressed and
	 * replaced on each showSendingDialog call.
	 */
	private SendingDialog mSendingDialog;
	/**
	 * Client of the last send, kept after it finishes so cancelShare can ask whether it is still
	 * running.
	 */
	private ContactSyncClient mThread;
	
	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        log("--> onCreate()");
        
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.send_card_layout);
        
        SharedPreferences preferences = getSharedPreferences("contact_sync_config", MODE_PRIVATE);
        mCardId = preferences.getLong("key_contact_id", ContactSyncConfig.DEFAULT_CONTACT_ID);
        // Full device address string as saved by onActivityResult; null until a device has been
        // chosen.
        mDestDevice = preferences.getString("key_query_info_xaddr", null);
        mNickname = preferences.getString("key_nickname", "Device");
        
        setLayout();
        
        log("<-- onCreate()");
    }

	@Override
    public void onStart() 
	{
		log("--> onStart()");
        super.onStart();
        log("<-- onStart()");
    }

	@Override
    public void onResume() 
	{
		log("--> onResume()");
        super.onResume();
        
        // Done here rather than in onCreate so values saved while the activity was away are picked
        // up; both calls must run before updateLayout, which reads the fields they fill.
        getCardInfo(mCardId);
       
        parseDeviceInfo(mDestDevice);
        
        updateLayout();
        
        log("<-- onResume()");
    }

	@Override
    public void onPause() 
	{
		log("--> onPause()");
        super.onPause();
        log("<-- onPause()");
    }

	@Override
    public void onStop() 
	{
		log("--> onStop()");
        super.onStop();
        log("<-- onStop()");
    }

	@Override
    public void onDestroy() 
	{
		log("--> onDestroy()");
		
		// A client still running is told to stop before the activity and its dialog go away.
		cancelShare();
		
		if(null != mSendingDialog) 
		{
			mSendingDialog.dismiss();
		}
		
        super.onDestroy();
        
        log("<-- onDestroy()");
    }
   
	private void setLayout()
	{
		mCardName = (TextView)findViewById(R.id.card_name);
		mCardPhone = (TextView)findViewById(R.id.card_phone);
		
		// Captured for the anonymous listener, where this would refer to the listener itself.
		Activity activity = this;
		
		mSelectDevice = (Button)findViewById(R.id.select_device);
		if(null != mSelectDevice)
		{
			mSelectDevice.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					Intent intent = new Intent(activity, ScanDeviceActivity.class);
					startActivityForResult(intent, REQUEST_SCAN_DEVICE);
				}
			});
		}
		
		mSendCard = (Button)findViewById(R.id.send_card);
		if(null != mSendCard)
		{
			mSendCard.setOnClickListener(new View.OnClickListener() 
			{	
				@Override
				public void onClick(View v)
				{
					shareCard();
				}
			});
		}
	}
	
	private void updateLayout()
	{
		// With no contact name loaded, the card shows a prompt and an empty phone line.
		if(null != mCardName && null != mCardPhone)
		{
			if(null != mCardDispName)
			{
				mCardName.setText(mCardDispName);
				mCardPhone.setText(mCardPhoneNum);
			}
			else
			{
				mCardName.setText(R.string.please_choose_contact);
				mCardPhone.setText("");
			}
		}
		
		// Send is enabled only when a device is chosen and the contact id is not
		// DEFAULT_CONTACT_ID; whether the contact actually loaded is not checked.
		if(null != mDestDevice)
		{
			mSelectDevice.setText(mDeviceName);
			mSendCard.setEnabled(ContactSyncConfig.DEFAULT_CONTACT_ID != mCardId);
		}
		else
		{
			mSelectDevice.setText(R.string.select_device);
			mSendCard.setEnabled(false);
		}
	}
	
	/**
	 * Given to each SendingDialog as its button listener; pressing the button drops the reference,
	 * so onDestroy and handleMessage no longer touch that dialog.
	 */
	DialogInterface.OnClickListener mListener = new DialogInterface.OnClickListener() 
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			log("--> onClick()");
			
			mSendingDialog = null;
		
			log("<-- onClick()");
		}
	};
	
	private void showSendingDialog()
	{
		log("--> showSendingDialog()");
		
		// Only one dialog is kept: an earlier one is dismissed before being replaced.
		if(null != mSendingDialog)
		{
			mSendingDialog.dismiss();
		}

    	mSendingDialog = new SendingDialog(this, mListener);
    	mSendingDialog.show();
		
		log("<-- showSendingDialog()");
	}
	
	@Override
    public void onActivityResult(
    		int requestCode, 
    		int resultCode, 
    		Intent data) 
	{
		log("--> onActivityResult(): " + requestCode + "-" + resultCode);
    	
		if(requestCode == REQUEST_SCAN_DEVICE)
    	{
    		if(Activity.RESULT_OK == resultCode)
    		{
    			// Only the stored string changes here; the device fields and labels are refreshed
    			// by onResume, which runs after this callback.
    			mDestDevice = data.getStringExtra("extra_device");
    			if(null != mDestDevice)
    			{
    				// Save selected device
    				SharedPreferences preferences = getSharedPreferences("contact_sync_config", MODE_PRIVATE);
    				SharedPreferences.Editor editor = preferences.edit();
    				editor.putString("key_query_info_xaddr", mDestDevice);
    				editor.commit();
    			}
    		}
    		else if(Activity.RESULT_CANCELED == resultCode)
    		{
    			// Cancel leaves the previous device in place and skips the exit log.
    			return;
    		}
    		else
    		{
    			Log.e(TAG, "Invalid result code: " + resultCode);
    		}
    	}
    	
    	log("<-- onActivityResult()");
    }

	private void getCardInfo(long contactId)
	{
		log("--> getCardInfo(): " + contactId);
		
		// Label for each Phone.TYPE value, indexed by that integer; type 2 gives "Mobile".
		String[] TYPES = 
		{ 
		  	"Custom",		// 		0
		  	"Home",			// 		1
	        "Mobile",		// 	    2
	        "Work", 		// 	    3
	        "Fax work", 	// 	    4
	        "Fax home", 	// 	    5
	        "Pager",		// 		6
	        "Other",		// 	    7
	        "Call back",	// 	    8
	        "Car",			// 	    9
	        "Company main",	// 	   10
	        "ISDN",			// 	   11
	        "Main",			// 	   12
	        "Other fax",	// 	   13
	        "Radio",		// 	   14
	        "Telex",		// 	   15
	        "TTY_IDD",		// 	   16
	        "Work mobile",	// 	   17
	        "Work pager", 	//	   18
	        "Assistant",	// 	   19
	        "MMS"			// 	   20
		};
		
		// Any failure is logged and swallowed. Fields keep their previous values: at first no name,
		// so updateLayout asks to choose a contact, and no numbers; or the last contact read.
		try
		{
			Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
			
			// managedQuery ties the cursor to the activity lifecycle, so stopManagingCursor is
			// called before each close below.
			Cursor cursor = managedQuery(uri, null, null, null, null);
			if(null ==  cursor)
			{
				Log.w(TAG, "cursor == null...");
				return;
			}
			
			if(!cursor.moveToFirst())
			{
				Log.w(TAG, "Move cursor failed...");
				return;
			}
			
			cursor.getString(cursor.getColumnIndex(Contacts._ID));
			mCardDispName = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
			
			// Get phone numbers
			int index_hasPhone = cursor.getColumnIndex(Contacts.HAS_PHONE_NUMBER);
			int result = cursor.getInt(index_hasPhone);
			// When the contact has no number, mCardPhoneNum keeps whatever an earlier call set.
			if(result > 0)
		    {
				// Rows are selected by writing the numeric id straight into the selection, with no
				// selection arguments.
				Cursor phones = managedQuery(
						Phone.CONTENT_URI, 
						null, 
						Phone.CONTACT_ID + " = " + contactId, 
						null, 
						null);
				
				StringBuilder sb = new StringBuilder();
		        
		        if (null != phones)
		        {
		        	int index_type;
		        	int index_data;
		        	int index_label;
		        	String type;
		        	String data;
		        	String label;
		        	
		            // Each row adds "type : " when the type parses and is in range, then the
		            // number, then four spaces and the label if present; for type 2, number "555"
		            // and no label the row is "Mobile : 555". A newline separates rows, with none
		            // after the last.
		            while (phones.moveToNext())
		            {
		                index_type = phones.getColumnIndex(Phone.TYPE);
		                type = phones.getString(index_type);
		                try
		                {
		                	// A non-numeric or out-of-range type only drops the prefix; the number
		                	// and label are still appended.
		                	int typeInteger = Integer.parseInt(type);
		                	String typeText = TYPES[typeInteger];
			                if(null != typeText)
			                {
			                	sb.append(typeText);
			                	sb.append(" : ");
			                }
			                else
			                {
			                	Log.w(TAG, "Get type text failed: null...");
			                }
		                }
		                catch(NumberFormatException e)
		                {
		                	Log.w(TAG, "Failed to parse integer: \n", e);
		                }
		                catch(IndexOutOfBoundsException e)
		                {
		                	Log.w(TAG, "Index out of bounds of TYPES: \n", e);
		                }
		               
		                index_data = phones.getColumnIndex(Phone.NUMBER);
		                data = phones.getString(index_data);
		                if(null != data)
		                {
		                	sb.append(data);
		                }
		                
		                index_label = phones.getColumnIndex(Phone.LABEL);
		                label = phones.getString(index_label);
		                if(null != label)
		                {
		                	sb.append("    ");
		                	sb.append(label);
		                }
		                
		             // Add new line
		                if(!phones.isLast())
		                {
		                	sb.append("\n");
		                }
		            }
		            
		            stopManagingCursor(phones);
		            phones.close();
		            // Set only when the phone cursor exists; otherwise the previous text stays.
		            mCardPhoneNum = sb.toString();
		        }
		        else
		        {
		        	Log.d(TAG, "No phone number: phone cursor is null...");
		        }
		    }
			else
			{
				Log.d(TAG, "No phone number: count <= 0...");
			}
			
			stopManagingCursor(cursor);
			cursor.close();
		}
		catch (Exception e) 
		{
			Log.w(TAG, "Failed...");
		}
		
		log("<-- getCardInfo(): " + mCardDispName + " [ " + mCardPhoneNum + " ]");
	}
	
	private void parseDeviceInfo(String deviceInfo)
	{
		log("--> parseDeviceInfo(): " + deviceInfo);
		
		if(null != deviceInfo)
		{
			String scope = deviceInfo.substring(7); // Remove "http://"
			String[] scopes = scope.split("/");
			if(null != scopes)
			{
				if(scopes.length > 0)
				{
					String[] ipAndPort = scopes[0].split(":");
					if(null != ipAndPort)
					{
						mDeviceIp = ipAndPort[0];
						if(ipAndPort.length > 1)
						{
							try 
							{
								mDevicePort = Integer.parseInt(ipAndPort[1]);
							} 
							catch(NumberFormatException e) 
							{
								Log.w(TAG, "Failed to get port: \n", e);
							} 
						}
						
						// Without a fourth path segment the name is just the IP; segments from the
						// fourth on, such as "B" and "C", are joined with no separator into "BC".
						mDeviceName = mDeviceIp;
						if(scopes.length > 3)
						{
							String name = "";
							for(int i = 3; i < scopes.length; i++)
							{
								name += scopes[i];
							}
							mDeviceName = name + "\n" + mDeviceName; 
						}
					}
				}	
			}
			
			log("<-- parseDeviceInfo(): " + mDeviceName + " [ " + mDeviceIp + ":" + mDevicePort + " ]");
		}
	}
	
	private void shareCard()
	{
		log("--> shareCard()");
		
		// The dialog is shown before the client starts, so its views exist when the first progress
		// message is handled.
		showSendingDialog();
		
		// A new client is made on each press, using the IP and port from the last parseDeviceInfo
		// and mHandler for its reports.
		mThread = new ContactSyncClient(this, mDeviceIp, mDevicePort, mHandler);
		mThread.prepare(mNickname, mCardId, mCardDispName);
		mThread.start();
		
		log("<-- shareCard()");
	}
	
	private void cancelShare()
	{
		log("--> cancelShare()");
		
		if(null != mThread && mThread.isRunning())
		{
			// Not reset variable...
			Log.d(TAG, "Cancel share thread...");
			mThread.stopClient();
		}
		
		log("<-- cancelShare()");
	}
	
	/**
	 * Built without a Looper, so it handles messages on the thread that creates the activity,
	 * where the dialog may be changed; msg.what names the stage and msg.arg1 its status.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			log("--> handleMessage(): " + msg.what);
			
			switch (msg.what) 
			{
				case ContactSyncConfig.EVENT_PAIR_REQUEST: // Pairing state
				{
					if(null != mSendingDialog)
					{
						mSendingDialog.setProgress(ContactSyncConfig.EVENT_PAIR_REQUEST, msg.arg1);
					}
					
					// A failed pairing stops the client; setProgress has already enabled the
					// dialog button for that status.
					if(msg.arg1 != ContactSyncConfig.EVENT_STATUS_OK)
					{
						cancelShare();
					}
					break;
				}
				case ContactSyncConfig.EVENT_SEND_REQUEST: // Confirming state
				{
					if(null != mSendingDialog)
					{
						mSendingDialog.setProgress(ContactSyncConfig.EVENT_SEND_REQUEST, msg.arg1);
					}
					
					if(msg.arg1 != ContactSyncConfig.EVENT_STATUS_OK)
					{
						cancelShare();
					}
					break;
				}
				case ContactSyncConfig.EVENT_SEND_CARD: // Sending state
				{
					// A non-OK status here only updates the dialog; the client is not stopped.
					if(null != mSendingDialog)
					{
						mSendingDialog.setProgress(ContactSyncConfig.EVENT_SEND_CARD, msg.arg1);
					}
					
					break;
				}
				default:
					break;
			}
			
			log("<-- handleMessage()");
    	}
	};
	
	private void log(String log)
	{
		Log.i(TAG, "SendCardActivity " + " " + log);
	}
	
}
