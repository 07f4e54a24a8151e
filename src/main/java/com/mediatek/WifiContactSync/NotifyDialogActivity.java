/*
 * Shows a confirmation screen for a request forwarded by the manager: the intent's
 * extra_request_id picks the title and message, and extra_info fills in the message text. The
 * confirm and deny buttons pass the user's choice to the server thread through acceptContact(),
 * which wakes the thread waiting in the pair or send handler, and then close the screen. When a
 * card is being received, the buttons are hidden and a progress view is shown instead.
 */
package com.mediatek.WifiContactSync;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class NotifyDialogActivity extends Activity implements View.OnClickListener {

    private int mRequestCode;
    private String mInfo = null;

    /**
     * Taken from ShareBusinessCardActivity.getServer(); when it is null, a click only closes the
     * screen.
     */
    private ContactSyncServer mSrvThread = null;

    private static final int MSG_ID_FINISH = 200;

    public static final String TAG = "WSD";
    public static final boolean DEBUG = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (DEBUG) {
            log("--> onCreate()");
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notify_dialog_layout);

        Intent intent = getIntent();
        if (intent != null) {
            // If the intent has no request id, it is handled as a pair request.
            mRequestCode = intent.getIntExtra("extra_request_id",
                    ContactSyncConfig.EVENT_PAIR_REQUEST);
            mInfo = intent.getStringExtra("extra_info");
            setLayout();
            mSrvThread = ShareBusinessCardActivity.getServer();
        } else {
            Log.w(TAG, "intent == null...");
            finish();
        }
        if (DEBUG) {
            log("<-- onCreate()");
        }
    }

    @Override
    public void onStart() {
        if (DEBUG) {
            log("--> onStart()");
        }
        super.onStart();
        if (DEBUG) {
            log("<-- onStart()");
        }
    }

    @Override
    public void onResume() {
        if (DEBUG) {
            log("--> onResume()");
        }
        super.onResume();
        if (DEBUG) {
            log("<-- onResume()");
        }
    }

    @Override
    public void onPause() {
        if (DEBUG) {
            log("--> onPause()");
        }
        super.onPause();
        if (DEBUG) {
            log("<-- onPause()");
        }
    }

    @Override
    public void onStop() {
        if (DEBUG) {
            log("--> onStop()");
        }
        super.onStop();
        if (DEBUG) {
            log("<-- onStop()");
        }
    }

    @Override
    public void onDestroy() {
        if (DEBUG) {
            log("--> onDestroy()");
        }
        super.onDestroy();
        if (DEBUG) {
            log("<-- onDestroy()");
        }
    }

    private void setLayout() {
        TextView title = (TextView) findViewById(R.id.notify_title);
        if (title != null) {
            title.setText(getDialogTitle());
        }

        TextView message = (TextView) findViewById(R.id.notify_message);
        if (message != null) {
            message.setText(getMessage());
        }

        Button button = (Button) findViewById(R.id.notify_confirm);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (Button) findViewById(R.id.notify_deny);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // A received card needs no answer, so the progress view replaces the buttons.
        if (ContactSyncConfig.EVENT_SEND_CARD == mRequestCode) {
            findViewById(R.id.btn_layout).setVisibility(View.GONE);
            findViewById(R.id.notify_progress).setVisibility(View.VISIBLE);

        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (mSrvThread != null) {
            // Any clicked view other than confirm, including deny, counts as a reject.
            mSrvThread.acceptContact(id == R.id.notify_confirm);
        }
        finish();
    }

    private String getDialogTitle() {
        if (DEBUG) {
            log("--> getDialogTitle(): " + mRequestCode);
        }
        String title = "";
        switch (mRequestCode) {
        case ContactSyncConfig.EVENT_PAIR_REQUEST:
            title = getString(R.string.pairing_request_dialog_title);
            break;
        case ContactSyncConfig.EVENT_SEND_REQUEST:
            title = getString(R.string.confirm_receive_card_dialog_title);
            break;
        case ContactSyncConfig.EVENT_SEND_CARD:
            title = getString(R.string.receive_card_dialog_title);
            break;
        default:
            Log.w(TAG, "Invalid request code...");
            break;
        }
        if (DEBUG) {
            log("<-- getDialogTitle(): " + title);
        }
        return title;
    }

    private String getMessage() {
        if (DEBUG) {
            log("--> getMessage(): " + mRequestCode);
        }
        String msg = "";
        // Without info, the message is empty for every request type.
        if (mInfo == null) {
            Log.w(TAG, "mInfo == null...");
            return msg;
        }
        switch (mRequestCode) {
        case ContactSyncConfig.EVENT_PAIR_REQUEST:
            String pairingMsg = getString(R.string.pairing_request_dialog_message);
            msg = String.format(pairingMsg, mInfo);
            break;
        case ContactSyncConfig.EVENT_SEND_REQUEST:
            // Send request info must have exactly two tab-separated fields, filled in reversed
            // order: "A\tB" gives format(msg, "B", "A"). Any other number of fields leaves the
            // message empty.
            String[] info = mInfo.split("\t");
            if (info != null && info.length == 2) {
                String receiveMsg = getString(R.string.confirm_receive_card_dialog_message);
                msg = String.format(receiveMsg, info[1], info[0]);
            }
            break;
        case ContactSyncConfig.EVENT_SEND_CARD:
            String desc = getString(R.string.receive_card_dialog_message);
            msg = String.format(desc, mInfo);
            break;
        default:
            Log.w(TAG, "Invalid request code...");
            break;
        }
        if (DEBUG) {
            log("<-- getMessage(): " + msg);
        }
        return msg;
    }

    private void log(String log) {
        Log.i(TAG, "NotifyDialogActivity  " + log);
    }

}
