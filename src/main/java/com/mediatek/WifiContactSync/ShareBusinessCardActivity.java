/*
 * Runs the screen that shares a chosen contact card with nearby devices. On creation it clears the
 * stored destination, starts a socket server on the first site-local IPv4 address, builds the
 * QueryInfo to publish, and starts and binds the remote WSD service. Once bound, a background
 * thread joins as a user and publishes; publishWebService then re-arms itself through mHandler
 * every ten seconds. The same handler, which the socket server also receives, turns pair, send and
 * card events into NotifyDialogActivity screens and a vCard viewer. State is kept in the
 * "contact_sync_config" preferences and in two statics exposed through getQueryInfo and getServer.
 */
package com.mediatek.WifiContactSync;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import inc.mtk.wifip2p.IWsdsrv;
import inc.mtk.wifip2p.QueryInfo;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Date;
import java.util.Enumeration;
import java.util.UUID;

public class ShareBusinessCardActivity extends Activity {
    public static final boolean DEBUG = true;
    public static final String TAG = "WSD";
    /**
     * Request code passed to startActivityForResult for the receiving dialog, so that
     * finishActivity can later close that same dialog.
     */
    public static final int REQUEST_RECEIVING_CARD = 2;

    // Id of the published service
    private int mServiceId;
    // Message ID
    private static final int MSG_ID_PUBLISH_SERVICE = 0;
    /**
     * These MSG_ID_* codes are handled in mHandler alongside the ContactSyncConfig EVENT_* codes
     * that arrive from the socket server.
     */
    private static final int MSG_ID_USR_JOIN_FINISHED = 1;
    private static final int MSG_ID_USR_LEAVE_FINISHED = 2;

    // Dialog ID
    private static final int DLG_ID_EDIT_NICKNAME = 0;
    /**
     * Managed dialog ids. WAIT_START covers the user join and is dismissed on
     * MSG_ID_USR_JOIN_FINISHED. WAIT_STOP covers the user leave and is dismissed on
     * MSG_ID_USR_LEAVE_FINISHED.
     */
    private static final int DLG_ID_WAIT_START = 1;
    private static final int DLG_ID_WAIT_STOP = 2;

    /**
     * Both point at the "contact_sync_config" preferences. The keys used here are key_nickname,
     * key_contact_id, key_user_id and key_query_info_xaddr.
     */
    private SharedPreferences mConfig;
    private SharedPreferences.Editor mEditor;

    private TextView mNickname;
    private Button mShareCard;
    private Button mChooseContact;
    private Button mEditNickname;

    /**
     * Static, so getQueryInfo can return it without an instance. Each onCreate whose socket server
     * starts replaces it with a new object.
     */
    private static QueryInfo mInfo = null;  // object to broadcast

    /**
     * Static so getServer can reach it. It is set to null by stopContactSyncServer whether or not
     * the server was running.
     */
    private static ContactSyncServer mSrvThread = null;
    private String mAuthority = null; // socket server address
    /**
     * A value of 0 means no joined user. It is written by the join thread and by
     * onServiceDisconnected, and read on the main thread.
     */
    private int mUserId = 0;
    private IWsdsrv mWsdIf;
    /**
     * Set to the result of bindService. It decides whether onBackPressed and onDestroy call
     * unbindService.
     */
    private boolean mServiceConnected = false;
    private String mContactName = null;

    /**
     * Runs on the main thread. Messages posted from the join and leave threads and from the socket
     * server therefore touch dialogs and activities only here.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            log("--> handleMessage(): " + msg.what);
            // Built for every message but only used by the pair request and send request cases.
            Intent startIn = new Intent(ShareBusinessCardActivity.this, NotifyDialogActivity.class);
            switch (msg.what) {
                case MSG_ID_PUBLISH_SERVICE: {
                    // Periodic tick. publishWebService sends this message again with a 10 s delay,
                    // so publishing repeats until the message is removed or a remote call throws.
                    publishWebService();
                } break;

                case MSG_ID_USR_JOIN_FINISHED: {
                    dismissDialog(DLG_ID_WAIT_START);
                } break;

                case MSG_ID_USR_LEAVE_FINISHED: {
                    dismissDialog(DLG_ID_WAIT_STOP);
                    // Finishing waits for this message, so the activity stays open until the leave
                    // thread has reported back.
                    finish();
                } break;

                case ContactSyncConfig.EVENT_PAIR_REQUEST: {
                    // Opens NotifyDialogActivity with msg.obj as its text, unless arg1 is timeout.
                    if (msg.arg1 != ContactSyncConfig.EVENT_STATUS_TIMEOUT) {
                        startIn.putExtra("extra_request_id", ContactSyncConfig.EVENT_PAIR_REQUEST);
                        startIn.putExtra("extra_info", (String) msg.obj);
                        startActivity(startIn);
                    }
                } break;

                case ContactSyncConfig.EVENT_SEND_REQUEST: {
                    // With arg1 ok, the name kept by an earlier send request message is shown in a
                    // dialog started for REQUEST_RECEIVING_CARD. Case EVENT_SEND_CARD closes it.
                    if (msg.arg1 == ContactSyncConfig.EVENT_STATUS_OK) {
                        Intent startIn1 = new Intent(ShareBusinessCardActivity.this,
                            NotifyDialogActivity.class);
                        startIn1.putExtra("extra_request_id", ContactSyncConfig.EVENT_SEND_CARD);
                        startIn1.putExtra("extra_info", mContactName);
                        startActivityForResult(startIn1, REQUEST_RECEIVING_CARD);
                    } else if (msg.arg1 != ContactSyncConfig.EVENT_STATUS_TIMEOUT) {
                        startIn.putExtra("extra_request_id", ContactSyncConfig.EVENT_SEND_REQUEST);
                        startIn.putExtra("extra_info", (String) msg.obj);
                        // Kept for a later send request message with arg1 ok.
                        mContactName = (String) msg.obj;
                        startActivity(startIn);
                    }
                } break;

                case ContactSyncConfig.EVENT_SEND_CARD: {
                    // Closes the dialog started for REQUEST_RECEIVING_CARD and forgets the name.
                    // With arg1 ok, the vCard file in the app's files directory is then handed to
                    // a viewer.
                    finishActivity(REQUEST_RECEIVING_CARD);
                    mContactName = null;
                    if (msg.arg1 == ContactSyncConfig.EVENT_STATUS_OK) {
                        // FLAG_ACTIVITY_NEW_TASK plus the ActivityNotFoundException catch mean
                        // that a device with no vCard viewer only logs a warning.
                        File file = new File(getFilesDir(),
                            "vcard_file.vcf");
                        Uri uri = Uri.fromFile(file);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(uri, "text/x-vcard");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Log.w(TAG, "No activity to view contact: \n", e);
                        }
                    }
                } break;

                default: {
                    Log.w(TAG, "Invalid message...");
                }
            }
            log("<-- handleMessage()");
        }
    };

    /**
     * Connection to the WSD service. Connecting starts the join and first publish. Disconnecting
     * resets the ids so that the publish loop stops.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            log("--> onServiceConnected()");
            // asInterface wraps the binder; a null result ends the activity before any join is
            // attempted.
            mWsdIf = IWsdsrv.Stub.asInterface(service);
            if (null == mWsdIf) {
                Log.e(TAG, "mWsdIf == null...");
                finish();
            } else {
                // The wait dialog is shown before the thread starts. The thread always posts
                // MSG_ID_USR_JOIN_FINISHED at the end, and that message dismisses it.
                showDialog(DLG_ID_WAIT_START);
                new Thread() {
                    public void run() {
                        try {
                            // usrJoin is a remote call, so it runs off the main thread; any
                            // nonzero return is taken as a joined user.
                            mUserId = mWsdIf.usrJoin();
                            Log.v(TAG, "User Id: [ " + mUserId + " ]");
                            if (mUserId != 0) {
                                int retryTime = 0;
                                boolean ret = false;
                                // Up to three attempts. After failure 1 retryTime becomes 1, after
                                // failure 2 it becomes 2, and after failure 3 it becomes 3, which
                                // is not below 3, so the loop stops. Each attempt that returns a
                                // result also schedules the next 10 s tick.
                                do {
                                    ret = publishWebService();
                                } while (!ret && (++retryTime < 3));

                                // This only runs after a successful join, and it keeps the wait
                                // dialog up for two more seconds after the publish attempts.
                                Thread.sleep(2 * 1000);
                            }
                        } catch (RemoteException ex) {
                            Log.e(TAG, "User join failed: \n", ex);
                        } catch (Exception e) {
                            Log.e(TAG, " Exception happen when first publish service: \n", e);
                        }

                        // The id is stored even when the join failed or threw, so the preferences
                        // then hold 0.
                        saveUserId();
                        if (mHandler != null) {
                            mHandler.sendEmptyMessage(MSG_ID_USR_JOIN_FINISHED);
                        } else {
                            Log.w(TAG, "mHandler == null...");
                        }
                    }
                }.start();
            }
            log("<-- onServiceConnected()");
        }

        public void onServiceDisconnected(ComponentName name) {
            log("--> onServiceDisconnected()");
            mWsdIf = null;
            // Saving 0 makes publishWebService refuse to publish, which stops the republish loop.
            // The published service went with the WSD service, so setNickname removes none.
            mUserId = 0;
            mServiceId = 0;
            saveUserId();
            log("<-- onServiceDisconnected()");
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        log("--> onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_business_card_layout);
        mConfig = getSharedPreferences("contact_sync_config", Context.MODE_PRIVATE);
        mEditor = mConfig.edit();

        // 0. Clear previous destination device info
        setDestDevice();

        // 1. Start and initialize socket server
        if (!startContactSyncServer()) {
            Log.w(TAG, getString(R.string.start_wsd_service_failed));
            Toast.makeText(getApplicationContext(), R.string.start_wsd_service_failed,
                Toast.LENGTH_LONG).show();
            finish();
        } else {
            prepareQueryInfo();
            if (!startService()) {
                Log.w(TAG, getString(R.string.start_wsd_service_failed));
                Toast.makeText(getApplicationContext(), R.string.start_wsd_service_failed,
                    Toast.LENGTH_LONG).show();
                finish();
            } else {
                // The binding is made only after startService succeeds. setLayout is reached only
                // on this path.
                mServiceConnected = bindService(new Intent(
                    "inc.mtk.wifip2p.IWsd"), mConnection, Context.BIND_AUTO_CREATE);
                setLayout();
            }
        }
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
        // When the activity goes without Back, as when it is recreated, the republish, the
        // socket server and the binding are released here.
        mHandler.removeMessages(MSG_ID_PUBLISH_SERVICE);
        stopContactSyncServer();
        if (mServiceConnected) {
            unbindService(mConnection);
        }
        super.onDestroy();
        log("<-- onDestroy()");
    }

    @Override
    public void onBackPressed() {
        log("--> onBackPressed()");
        // Removing pending ticks first stops publishWebService from re-arming after the user has
        // left.
        if (mHandler != null) {
            mHandler.removeMessages(MSG_ID_PUBLISH_SERVICE);
        } else {
            Log.w(TAG, "mHandler == null...");
        }

        // 1. Stop Socket server first
        stopContactSyncServer();

        // 2. Clear destination device info
        clearDestDevice();

        // 3. Leave Group if we are connected and stop service
        if (mServiceConnected) {
            // With no joined user there is nothing to leave, so the activity finishes at once.
            if (mUserId != 0) {
                showDialog(DLG_ID_WAIT_STOP);
                // usrLeave is a remote call, so it runs off the main thread. The activity finishes
                // only when MSG_ID_USR_LEAVE_FINISHED arrives, and that is sent after usrLeave
                // returns or fails.
                new Thread() {
                    public void run() {
                        try {
                            mWsdIf.usrLeave(mUserId);
                            if (mHandler != null) {
                                mHandler.sendEmptyMessage(MSG_ID_USR_LEAVE_FINISHED);
                            } else {
                                Log.w(TAG, "mHandler == null...");
                            }
                        } catch (RemoteException ex) {
                            Log.e(TAG, "User leave failed: \n", ex);
                            mHandler.sendEmptyMessage(MSG_ID_USR_LEAVE_FINISHED);
                        }
                    }
                }.start();
            } else {
                finish();
            }
            // Unbinding happens right away, without waiting for the leave thread. Clearing the
            // flag stops onDestroy from unbinding a second time.
            unbindService(mConnection);
            mServiceConnected = false;
        } else {
            finish();
        }

        // The service is stopped on every Back path. A failure only produces a log entry and a
        // toast.
        if (!stopService()) {
            Log.e(TAG, getString(R.string.stop_wsd_service_failed));
            Toast.makeText(getApplicationContext(), R.string.stop_wsd_service_failed,
                Toast.LENGTH_LONG).show();
        }

        log("<-- onBackPressed()");
    }

    /**
     * Each button is wired only if the layout provides it; a missing view is skipped instead of
     * throwing.
     */
    private void setLayout() {
        mNickname = (TextView) findViewById(R.id.nickname);

        mShareCard = (Button) findViewById(R.id.share_card);
        if (mShareCard != null) {
            mShareCard.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Sharing opens SendCardActivity only after a contact has been chosen.
                    // Otherwise key_contact_id still equals DEFAULT_CONTACT_ID and a toast asks
                    // for a choice.
                    if (getCurrentCard() != ContactSyncConfig.DEFAULT_CONTACT_ID) {
                        Intent intent = new Intent(ShareBusinessCardActivity.this,
                            SendCardActivity.class);
                        startActivity(intent);
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.please_choose_contact,
                            Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        mChooseContact = (Button) findViewById(R.id.choose_contact);
        if (mChooseContact != null) {
            mChooseContact.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(ShareBusinessCardActivity.this, CardListActivity.class);
                    startActivity(intent);
                }
            });
        }

        mEditNickname = (Button) findViewById(R.id.edit_nickname);
        if (mEditNickname != null) {
            mEditNickname.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showDialog(DLG_ID_EDIT_NICKNAME);
                }
            });
        }
    }

    /**
     * Called from onResume, so a nickname stored while another screen was on top is shown on
     * return.
     */
    private void updateLayout() {
        mNickname.setText(getNickname());
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        if (DLG_ID_EDIT_NICKNAME == id) {
            View view = View.inflate(this, R.layout.edit_nickname_layout, null);
            final EditText text = (EditText) view.findViewById(R.id.new_name);
            // The new name is limited to 20 characters.
            text.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(20)
            });
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The text is trimmed, and an empty result is still stored and published.
                    String newName = text.getText().toString().trim();
                    setNickname(newName);
                }
            };
            dlg = new AlertDialog.Builder(this)
                    .setTitle(R.string.edit_nickname)
                    .setView(view)
                    .setPositiveButton(R.string.ok, listener)
                    .setNegativeButton(R.string.cancel, null)
                    .create();
            if (dlg != null) {
                dlg.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
        } else if (DLG_ID_WAIT_START == id) {
            // ProgressDialog.show creates and displays the dialog in one step; both wait ids
            // produce the same indeterminate dialog.
            dlg = ProgressDialog.show(this, null, getString(R.string.wait), true);
        } else if (DLG_ID_WAIT_STOP == id) {
            dlg = ProgressDialog.show(this, null, getString(R.string.wait), true);
        }
        return dlg;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Reloads the stored nickname, so text edited and then cancelled last time is discarded.
        if (DLG_ID_EDIT_NICKNAME == id) {
            EditText text = (EditText) dialog.findViewById(R.id.new_name);
            text.setText(getNickname());
        }
    }

    private boolean startService() {
        log("--> startService()");
        Intent startIn = new Intent("inc.mtk.wifip2p.IWsd");
        // A null ComponentName means no service matched the intent; that case makes onCreate
        // finish.
        ComponentName srvName = startService(startIn);
        boolean ret = true;

        if (srvName == null) {
            ret = false;
        } else {
            log("<-- startService(): " + srvName.flattenToShortString());
        }
        return ret;
    }

    private boolean stopService() {
        log("--> stopService()");
        boolean ret = stopService(new Intent("inc.mtk.wifip2p.IWsd"));
        log("<-- stopService(): " + ret);
        return ret;
    }

    /**
     * Defaults to "Device" when no name is stored. The result is null only if mConfig is null.
     */
    private String getNickname() {
        log("--> getNickName()");
        String nickName = null;
        if (mConfig != null) {
            nickName = mConfig.getString("key_nickname",
                "Device");
        }
        log("<-- getNickName(): " + nickName);
        return nickName;
    }

    private void setNickname(String newName) {
        log("--> setNickName(): " + newName);
        mNickname.setText(newName);
        if (mEditor != null) {
            mEditor.putString("key_nickname", newName);
            mEditor.commit();
        }

        // Publish service with new name
        if (mInfo != null) {
            mInfo.setmXaddr("http://"
                                       + mAuthority
                                       + "/wifip2p/service/"
                                       + getNickname());
        }
        Log.d(TAG,
            "Nickname has been changed, now publish service with the new name" + " [" + getNickname() + "]");
        // The old registration is removed before the new name is published. mServiceId is still 0
        // if no publish has returned a nonzero id, or the WSD service has gone since.
        if (mServiceId != 0) {
            try {
                Log.w(TAG, "Before modify nick name, remove old service first.");
                int result = mWsdIf.removeservice(mServiceId, mUserId);
                if (result == 0) {
                    Log.d(TAG, " Remove old service success");
                } else {
                    Log.d(TAG,
                        " Remove old service failed");
                }
            } catch (RemoteException ex) {
                Log.e(TAG, " Remove old service exception: \n", ex);
            }
        } else {
            Log.w(TAG, "Before modify nick name, but old service does not exist, ignore");
        }
        // Publishing here also replaces any pending tick with a fresh 10 s one, so the next
        // periodic publish is counted from the rename.
        publishWebService();
        log("<-- setNickName()");
    }

    /**
     * Reads the chosen contact id, falling back to DEFAULT_CONTACT_ID when none is stored or
     * mConfig is null.
     */
    private long getCurrentCard() {
        log("--> getCurrentCard()");
        long contactId = ContactSyncConfig.DEFAULT_CONTACT_ID;
        if (mConfig != null) {
            contactId = mConfig.getLong("key_contact_id", contactId);
        }
        log("<-- getCurrentCard(): " + contactId);
        return contactId;
    }

    /**
     * Storing null through putString removes the key, so no destination xaddr survives from an
     * earlier session.
     */
    private void setDestDevice() {
        log("--> setDestDevice()");
        if (mEditor != null) {
            mEditor.putString("key_query_info_xaddr", null);
            mEditor.commit();
        }
        log("<-- setDestDevice()");
    }

    /**
     * Called on Back after the server stops, so the destination is also gone for the next launch.
     */
    private void clearDestDevice() {
        log("--> clearDestDevice()");
        if (mEditor != null) {
            mEditor.putString("key_query_info_xaddr", null);
            mEditor.commit();
        }
        log("<-- clearDestDevice()");
    }

    public static QueryInfo getQueryInfo() {
        Log.i(TAG, "--> getQueryInfo()");
        Log.i(TAG, "<-- getQueryInfo()");
        return mInfo;
    }

    /**
     * The endpoint UUID takes the current time in milliseconds as its high bits and that time plus
     * 100 as its low bits. For tsLong = 1000 that gives UUID(1000, 1100).
     */
    private void prepareQueryInfo() {
        log("--> prepareQueryInfo()");
        mInfo = new QueryInfo();
        long tsLong = (new Date()).getTime();
        UUID endpRef = new UUID(tsLong, tsLong + 100);

        mInfo.setmSScope("http://www.vendor.example/16c8b38b-6e52-4cd0-a00b-b40165327eb8");
        mInfo.setmType("wifi_p2p_contactssync");
        mInfo.setmXaddr("http://"
            + mAuthority + "/wifip2p/service/" + getNickname());
        mInfo.setmEndp(endpRef.toString());
        log("<-- prepareQueryInfo()");
    }

    /**
     * Returns true only when publish returns a nonzero id. mServiceId takes the result even when
     * it is 0, which tells setNickname that nothing is left to remove. Any call that returns
     * re-arms the 10 s tick. A RemoteException leaves no tick pending, so the loop ends there.
     */
    private boolean publishWebService() {
        boolean ret = false;
        if (mUserId != 0 && mInfo != null) {
            try {
                Log.w(TAG, "Publish sscope: " + mInfo.getmSScope() + ", addr=" + mInfo.getmXaddr());
                int result = mWsdIf.publish(mInfo, mUserId);
                if (result != 0) {
                    ret = true; // publish success
                } else {
                    ret = false; // publish fail
                }
                mServiceId = result;
                // Removing the pending tick before posting keeps at most one
                // MSG_ID_PUBLISH_SERVICE queued, even when the join thread and a rename publish
                // close together.
                if (mHandler.hasMessages(MSG_ID_PUBLISH_SERVICE)) {
                    mHandler.removeMessages(MSG_ID_PUBLISH_SERVICE);
                }
                mHandler.sendEmptyMessageDelayed(MSG_ID_PUBLISH_SERVICE, 10 * 1000);
            } catch (RemoteException ex) {
                Log.e(TAG, "Publish service failed: \n", ex);
            }
        } else {
            Log.e(TAG, "Lost connection with WSD service since user id is 0");
        }
        return ret;
    }

    /**
     * Keeps key_user_id in step with mUserId. It is called after a join and after a disconnect.
     */
    private void saveUserId() {
        log("--> saveUserId(): " + mUserId);
        if (mEditor != null) {
            mEditor.putInt("key_user_id", mUserId);
            mEditor.commit();
        }
        log("<-- saveUserId()");
    }

    /**
     * Accepts only ports from SOCKET_PORT up to SOCKET_PORT + 4. Any other return from initServer
     * counts as failure: the thread is not started and mAuthority stays null.
     */
    private boolean startContactSyncServer() {
        log("--> startContactSyncServer()");
        boolean ret = false;
        InetAddress ip = findNetConnection();
        if (ip == null) {
            Log.w(TAG, "IP address is null...");
            ret = false;
        } else {
            String address = ip.getHostAddress();
            // The server gets mHandler, which is how the EVENT_* cases reach handleMessage.
            mSrvThread = new ContactSyncServer(this, mHandler);
            log("  ContactSyncConfig.SOCKET_PORT=" + ContactSyncConfig.SOCKET_PORT);
            int port = mSrvThread.initServer(address, ContactSyncConfig.SOCKET_PORT);
            if (port >= ContactSyncConfig.SOCKET_PORT
                && port < ContactSyncConfig.SOCKET_PORT + 5) {
                mSrvThread.start();
                mAuthority = address + ":"
                        + port;
                ret = true;
            } else {
                Log.e(TAG, "Failed to start socket server...");
            }
            Log.v(TAG, "mAuthority = " + mAuthority);
            log("<-- startContactSyncServer(): " + ret);
        }
        return ret;
    }

    /**
     * Returns null before a successful start and after stopContactSyncServer.
     */
    public static ContactSyncServer getServer() {
        return mSrvThread;
    }

    /**
     * mSrvThread is cleared even when the server was not running, so getServer then returns null.
     */
    private void stopContactSyncServer() {
        log("--> stopContactSyncServer()");
        if (mSrvThread != null && mSrvThread.isRunning()) {
            mSrvThread.stopServer();
        }
        mSrvThread = null;
        log("<-- stopContactSyncServer()");
    }

    private InetAddress findNetConnection() {
        log("--> findNetConnection()");
        Enumeration<NetworkInterface> ifs = null;
        Enumeration<InetAddress> ips = null;
        boolean bFindIP = false;
        InetAddress ip = null;
        try {
            ifs = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            Log.e(TAG, e.toString());
            return null;
        }
        while (ifs != null && ifs.hasMoreElements() && !bFindIP) {
            NetworkInterface netif = ifs.nextElement();
            if (netif != null) {
                ips = netif.getInetAddresses();
            }
            while (ips != null && ips.hasMoreElements()) {
                ip = ips.nextElement();
                if (ip != null) {
                    if (ip.isSiteLocalAddress() && !ip.isLoopbackAddress()) {
                        if (ip.getHostAddress().indexOf(":") == -1) {
                            bFindIP = true;
                            break;
                        }
                    }
                }
            }
        }
        // Without a match, ip still holds the last address examined, so it is reset to null;
        // startContactSyncServer then fails.
        if (!bFindIP) {
            Log.e(TAG, "Bad net connection");
            ip = null;
        } else {
            log("<-- findNetConnection(): " + ip.getHostAddress());
        }
        return ip;
    }

    /**
     * Entry and exit tracing goes through here, so DEBUG alone controls it. Warnings and errors
     * are logged directly and always appear.
     */
    private void log(String message) {
        if (DEBUG) {
            Log.i(TAG, message);
        }
    }
}
