/*
 * Progress dialog for three stages, pairing, confirming and sending, each shown as a progress
 * view, a done icon or a status text. The activity calls setProgress with the stage reached and
 * its status; setProgress marks earlier stages done and sets the current and next ones, and
 * setProgressView swaps the visible views of a single stage. The one button stays disabled until a
 * status other than OK arrives or the third stage is reported, and pressing it calls the listener
 * passed in by the activity.
 */
package com.mediatek.WifiContactSync;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class SendingDialog extends AlertDialog
{
	public static final String TAG = "WSD";  
	public static final boolean DEBUG = true; 
	
	private Context mContext;
	private OnClickListener mListener;
	
			
	public SendingDialog(Context context, OnClickListener listener) 
	{
		super(context);
		mContext = context;
		mListener = listener;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// View, title and button must be set before super.onCreate, which builds the dialog from
		// them; getButton returns the button only after that call.
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.sharing_card_dialog_layout, null);
		
		setView(view);
        setTitle(R.string.wait_sending_card_dialog_title);
        setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(R.string.ok), mListener);
        
        super.onCreate(savedInstanceState);
        
        // Kept disabled so the button cannot be pressed until setProgress enables it.
        getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
	}
	
	public void setProgress(int state, int status)
	{
		log("--> setProgress(): " + state + "-" + status);
		
		// Stage index is the offset of state from EVENT_PAIR_REQUEST. For offset 1 with an OK
		// status, stages 0 and 1 show done and stage 2 becomes ongoing; with a failing status,
		// stage 0 shows done and stage 1 shows that status.
		int finished = state - ContactSyncConfig.EVENT_PAIR_REQUEST;
		for(int i = 0 ; i < 3; i++)
		{
			if(i < finished)
			{
				setProgressView(i, ContactSyncConfig.EVENT_STATUS_OK);
			}
			else if(i == finished)
			{
				if(ContactSyncConfig.EVENT_STATUS_OK == status)
				{
					setProgressView(i, ContactSyncConfig.EVENT_STATUS_OK);	
					
					if(i < 2)
					{
						// Display next progress view
						this.setProgressView(i + 1, ContactSyncConfig.EVENT_STATUS_ONGOING);
					}
				}
				else
				{
					this.setProgressView(i, status);
				}
			}
		}
		
		// Enables the button on any non-OK status, or once stage 2 is reported whatever its
		// status.
		if(ContactSyncConfig.EVENT_STATUS_OK != status || finished == 2)
		{
			getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
		}
		
		log("<-- setProgress()");
	}
	
	public void setProgressView(int index, int state)
	{
		log("--> setProgressView(): " + index + "-" + state);
		
		// These arrays map stage index 0 to 2 onto view ids; an index outside that range throws.
		int[] PROGRESSES = new int[]
		{
			R.id.pairing_progress,
			R.id.confirming_progress,
			R.id.sending_progress
		};
		
		int[] ICONS = new int[]
		{
			R.id.pairing_icon,
			R.id.confirming_icon,
			R.id.sending_icon
		};
		
		int[] TEXTS = new int[]
		{
			R.id.pairing_text,
			R.id.confirming_text,
			R.id.sending_text
		};
		
		// Each known state makes exactly one of the stage's progress view, icon and text visible;
		// any other state only logs and changes no views.
		switch (state) 
		{
			case ContactSyncConfig.EVENT_STATUS_OK: // Done: show the icon
			{
				findViewById(PROGRESSES[index]).setVisibility(View.INVISIBLE);
				findViewById(ICONS[index]).setVisibility(View.VISIBLE);
				findViewById(TEXTS[index]).setVisibility(View.INVISIBLE);
				
				break;
			}
			case ContactSyncConfig.EVENT_STATUS_FAIL:
			{
				findViewById(PROGRESSES[index]).setVisibility(View.INVISIBLE);
				findViewById(ICONS[index]).setVisibility(View.INVISIBLE);
				findViewById(TEXTS[index]).setVisibility(View.VISIBLE);
				((TextView)findViewById(TEXTS[index])).setText(R.string.operation_failed);
				
				break;
			}
			case ContactSyncConfig.EVENT_STATUS_TIMEOUT:
			{
				findViewById(PROGRESSES[index]).setVisibility(View.INVISIBLE);
				findViewById(ICONS[index]).setVisibility(View.INVISIBLE);
				findViewById(TEXTS[index]).setVisibility(View.VISIBLE);
				((TextView)findViewById(TEXTS[index])).setText(R.string.operation_timeout);
				
				break;
			}
			case ContactSyncConfig.EVENT_STATUS_REJECT:
			{
				findViewById(PROGRESSES[index]).setVisibility(View.INVISIBLE);
				findViewById(ICONS[index]).setVisibility(View.INVISIBLE);
				findViewById(TEXTS[index]).setVisibility(View.VISIBLE);
				((TextView)findViewById(TEXTS[index])).setText(R.string.operation_denied);
				
				break;
			}
			case ContactSyncConfig.EVENT_STATUS_ONGOING: // In progress: show the progress view
			{
				findViewById(PROGRESSES[index]).setVisibility(View.VISIBLE);
				findViewById(ICONS[index]).setVisibility(View.INVISIBLE);
				findViewById(TEXTS[index]).setVisibility(View.INVISIBLE);
				
				break;
			}
			default:
			{
				Log.w(TAG, "Invalid index...");
			}
		}
		
		log("<-- setProgressView()");
	}
	
	private void log(String log)
	{
		Log.i(TAG, "SendingDialog " + " " + log);
	}
}
