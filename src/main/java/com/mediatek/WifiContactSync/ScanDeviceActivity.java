/*
 * Lists remote devices that offer the contact-sync service and returns the one the user picks to
 * the calling activity. onCreate loads the user id, binds to the WSD service and builds the list.
 * Once connected, the list is filled from the service's current snapshot, and a query is scheduled
 * one second later. The query registers mReceiver, whose broadcasts add single results or rebuild
 * the whole list. A 20-second handler timeout stops listening. mDevices (full URLs) and mAdapter
 * (display names) are kept in the same order, so a clicked position indexes both, and the confirm
 * button returns that URL as "extra_device".
 */
package com.mediatek.WifiContactSync;

import android.app.Activity;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import inc.mtk.wifip2p.IWsdsrv;
import inc.mtk.wifip2p.QueryInfo;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ScanDeviceActivity extends ListActivity {
    /**
     * Gates log() and the debug-only Log calls throughout the class.
     */
    public static final boolean DEBUG = true;
    public static final String TAG = "WSD";
    
    /**
     * Codes for mHandler; with MSG_ID_UPDATE_TITLE, arg1 == 1 means still searching and 0 means
     * done.
     */
    private static final int MSG_ID_UPDATE_TITLE    = 0;
    private static final int MSG_ID_QUERY_TIMEOUT   = 1;
    
    /**
     * Parallel to mDevices: handleDeviceFound is the only method that adds to either, and it
     * always adds to both or neither.
     */
    private ArrayAdapter<String> mAdapter;
    private ArrayList<String> mDevices = new ArrayList<String>();
    /**
     * Last clicked position, read by the confirm button; every list reset also disables that
     * button so a new pick is required.
     */
    private int mDestDeviceIndex = 0;
    private Button mConfirm;
    
    private IWsdsrv mWsdIf = null;
    /**
     * Holds bindService's result so onDestroy unbinds only after a successful bind.
     */
    private boolean mServiceConnected = false;
    /**
     * Ensures mReceiver is unregistered at most once, whether by the query timeout or by
     * onDestroy.
     */
    private boolean mRecRegistered = false;
    /**
     * Compared with each WSD_GET_SERVICE broadcast's extra and passed to the service's query call,
     * so only results for this user id are taken.
     */
    private int mUserId = 0;
    private Timer mTimer = null;
    
    
    /**
     * Created during construction on the main thread, so the timeout and title changes it handles
     * run there as well.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            log("--> handleMessage()");
            if (msg.what == MSG_ID_UPDATE_TITLE) {
                ScanDeviceActivity.this.setTitle(msg.arg1 == 1);
            }else if (MSG_ID_QUERY_TIMEOUT == msg.what) {
                // Fires 20 seconds after the latest query and stops listening even if
                // WSD_QUERY_OVER never arrived.
                if (mRecRegistered) {
                    ScanDeviceActivity.this.unregisterReceiver(mReceiver);
                    mRecRegistered = false;
                } else {
                    Log.w(TAG, "mReceiver not registered...");
                }
                ScanDeviceActivity.this.setTitle(false);
            }
            
            log("<-- handleMessage()");
        }
    };
    
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {        
        @Override
        public void onReceive(Context context, Intent intent) {
            log("--> onReceive()");
            String action = intent.getAction();
            Bundle extra = intent.getExtras();  
            
            if ("WSD_GET_SERVICE".equals(action)) {
                 Log.d(TAG, "Another remote device has been found...");
                 // Broadcasts without extras or tagged with another user id are ignored; a match
                 // fetches that user's single pending result.
                 if (extra != null && mUserId == extra.getInt("WSD_GET_SERVICE_EXTRA")) {
                     try {
                         QueryInfo result = mWsdIf.getQueryResult(mUserId);                    
                         handleDeviceFound(result);
                     } catch (RemoteException e) {
                         Log.e(TAG, "Querying remote device failed: \n", e);
                     }
                     
                     mAdapter.notifyDataSetChanged();
                 }
            } else if ("WSD_PUBLISH_OVER".equals(action)) {
                Log.d(TAG, "Publish web service over...");
            } else if ("WSD_QUERY_OVER".equals(action)) {
                Log.d(TAG, "Query remote devices over...");
                 
                // The title change is routed through mHandler with arg1 = 0, which switches to the
                // finished state.
                Message msg = new Message();
                msg.what = MSG_ID_UPDATE_TITLE;
                msg.arg1 = 0;
                mHandler.sendMessage(msg);
            } else if ("WSD_NEW_SERVICE_IND".equals(action)) {              
                Log.d(TAG, "Receive a hello...");
                mDevices.clear();
                mAdapter.clear();
                // The pick was an index into the old list
                getListView().clearChoices();
                mConfirm.setEnabled(false);
                
                try {
                    QueryInfo[] services = mWsdIf.syncServices();
                    Log.v(TAG, "infos.length = [ " + services.length + " ]");
                    for (int i = 0; i < services.length; ++i) {
                        handleDeviceFound(services[i]);
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, "Get remote devices failed: \n", e);
                }
                
                mAdapter.notifyDataSetChanged();
            }
            
            log("<-- onReceive()");
        }
    };
    
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            log("--> onServiceConnected()");
            mWsdIf = IWsdsrv.Stub.asInterface(service);
            updateLayout();
            
            // The first query is delayed 1000 ms and runs on the Timer's own thread rather than
            // the main thread.
            mTimer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    log("--> run()");
                    query();
                    log("<-- run()");
                }
            };
            mTimer.schedule(task, 1000);
            
            log("<-- onServiceConnected()");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            log("--> onServiceDisconnected()");
            mWsdIf = null;
            log("<-- onServiceDisconnected()");
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        log("--> onCreate()");
        
        // Must precede setContentView; the layout supplies its own title view and progress
        // indicator.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_device_layout);
        
        // Loaded before binding so mUserId is set by the time the delayed query runs.
        loadUserId();
        
        // Connect to WSD service
        mServiceConnected = bindService(new Intent("inc.mtk.wifip2p.IWsd"), 
                                        mConnection,
                                        Context.BIND_AUTO_CREATE);
        
        // Runs right after bindService returns; the connection callback is delivered later on the
        // main thread, so mAdapter and mConfirm already exist when updateLayout uses them.
        setLayout();
        
        log("<-- onCreate()");
    }
    
    @Override
    public void onResume() {
        log("--> onResume()");
        super.onResume();
        log("<-- onResume()");
    }
    
    @Override
    public void onDestroy() {
        log("--> onDestroy()");
        if (mRecRegistered) {
            unregisterReceiver(mReceiver);
            mRecRegistered = false;
        }
        
        if (mServiceConnected) {
            unbindService(mConnection);
        }
        
        // Cancelling drops the pending query if the activity is destroyed within the first second.
        if (mTimer != null) {
            mTimer.cancel();
        }
        
        super.onDestroy();
        log("<-- onDestroy()");
    }
    
    /**
     * true shows the searching text with a visible progress view; false shows the remote devices
     * text and hides progress as INVISIBLE, which keeps its space in the layout.
     */
    private void setTitle(boolean searching) {
        TextView title = (TextView)findViewById(R.id.scan_device_title);
        View progress = findViewById(R.id.scan_device_progress);
        if (searching) {
            if (title != null) {
                title.setText(R.string.searching_devices);
            }
            
            if (progress != null) {
                progress.setVisibility(View.VISIBLE);
            }
        } else {
            if (title != null) {
                title.setText(R.string.remote_devices);
            }
            
            if (progress != null) {
                progress.setVisibility(View.INVISIBLE);
            }
        }
    }
    
    private void setLayout() {
        // Single-choice rows draw a check mark for the picked entry, together with the choice mode
        // set below.
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice);          
        setListAdapter(mAdapter);
        
        ListView list = getListView();
        if (list != null) {
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    log("--> onItemClick(): " + position);
                    mConfirm.setEnabled(true);
                    mDestDeviceIndex = position;
                    log("<-- onitemClick()");
                }
            });
        }
        
        // The screen opens in the searching state until the query ends or times out.
        setTitle(true);
        
        mConfirm = (Button)findViewById(R.id.device_ok);
        if (mConfirm != null) {
            final Activity activity = this;
            mConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, SendCardActivity.class);
                    // Returns the full device URL, not the display name; the Intent only carries
                    // result data and is not started here.
                    String deviceUrl = mDevices.get(mDestDeviceIndex);
                    intent.putExtra("extra_device", deviceUrl);
                    setResult(RESULT_OK, intent);
                    
                    finish();
                }
            });
        }
        
        Button btnCancel = (Button)findViewById(R.id.device_cancel);
        if (btnCancel != null) {
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ScanDeviceActivity.this.setResult(RESULT_CANCELED);
                    finish();
                }
            });
        }
        
        // Confirm stays disabled until a row is clicked.
        if (mConfirm != null) {
            mConfirm.setEnabled(false);
        }
    }
    
    /**
     * Clears both lists and the current pick, then refills them from the service's snapshot; a
     * RemoteException leaves the list empty.
     */
    private void updateLayout() {
        mDevices.clear();
        
        mAdapter.clear();
        getListView().clearChoices();
        mConfirm.setEnabled(false);
        
        try {
            QueryInfo[] services = mWsdIf.syncServices();
            Log.d(TAG, "updateLayout(), infos size=" + services.length);
            for (int i = 0; i < services.length; ++i) {
                handleDeviceFound(services[i]);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Get remote devices failed: \n", e);
        }
        
        mAdapter.notifyDataSetChanged();
    }
 
    private void loadUserId() {
        log("--> loadUserId()");
        
        SharedPreferences preferences = getSharedPreferences(
                                        "contact_sync_config", 
                                        MODE_PRIVATE);
        // Falls back to 0 when no id has been stored.
        mUserId = preferences.getInt("key_user_id", 0);
        
        log("<-- loadUserId(): " + mUserId);
    }
    
    private void handleDeviceFound(QueryInfo info) {
        log("--> handleDeviceFound()");
        if (info == null) {
            if (DEBUG) Log.e(TAG, "Info from wsdsrv is null...");
            return;
        }
        
        Log.v(TAG, "//---------------------------\\");
        Log.v(TAG, "service at: " + info.getmXaddr());
        Log.v(TAG, "service type: " + info.getmType());
        Log.v(TAG, "service scope: " + info.getmSScope());
        Log.v(TAG, "service at: " + info.getmXaddr());
        Log.v(TAG, "//---------------------------\\");
        
        // Only services whose scope and type both equal these constants are listed; any other
        // service is logged and skipped.
        if ("http://www.vendor.example/16c8b38b-6e52-4cd0-a00b-b40165327eb8".equals(info.getmSScope()) &&
            "wifi_p2p_contactssync".equals(info.getmType())) {
            String devAddr = info.getmXaddr();
            // Deduplicates by full address, so a repeat announcement from the same device adds
            // nothing to either list.
            if (mDevices.indexOf(devAddr) == -1) {
                mDevices.add(devAddr);
                mAdapter.add(parseDeviceName(devAddr));
                
                if (DEBUG) Log.w(TAG, "Add device to list...");
            } else {
                if (DEBUG) Log.w(TAG, "Device has already been found...");
            }
        }
        
        log("<-- handleDeviceFound()");
    }
    
    // Display name is the host of the device URL, preceded by any path segments after the third
    private String parseDeviceName(String address) {
        log("--> parseDeviceName(): " + address);
        String devName = null;
        String deviceAddr = address.substring("http://".length());
        String[] items = deviceAddr.split("/");
        if (items != null && items.length > 0) {
            String[] ipAndPort = items[0].split(":");
            if (ipAndPort != null && ipAndPort.length > 0) {
                devName = ipAndPort[0];
            }
            
            if (items.length > 3) {
                String clientInfo = "";
                for (int i = 3; i < items.length; ++i) {
                    clientInfo += items[i];
                }
                
                devName = clientInfo + "\n" + devName;
            }
        }
        
        log("<-- parseDeviceName(): " + devName);
        return devName;
    }
    
    private void query() {
        log("--> query()");
        
        // The query parameters come from ShareBusinessCardActivity's static getter; when it
        // returns null, no receiver is registered and no query is sent.
        QueryInfo info = ShareBusinessCardActivity.getQueryInfo();
        if (info == null) {
            Log.e(TAG, "info == null...");
        } else {
            String sscope = info.getmSScope();
            Log.w(TAG, "Query sscope: " + sscope);
            try {             
                IntentFilter filter = new IntentFilter("WSD_QUERY_OVER");
                filter.addAction("WSD_PUBLISH_OVER");
                filter.addAction("WSD_GET_SERVICE");
                filter.addAction("WSD_NEW_SERVICE_IND");
                // Registered before the remote query is issued so that early result broadcasts are
                // not missed.
                this.registerReceiver(mReceiver, filter);
                mRecRegistered = true;
                
                mWsdIf.query(info, mUserId);
                if (mHandler != null) {
                    // Removes any pending timeout so the 20 seconds are always counted from the
                    // latest query.
                    if (mHandler.hasMessages(MSG_ID_QUERY_TIMEOUT)) {
                        mHandler.removeMessages(MSG_ID_QUERY_TIMEOUT);
                    }

                    mHandler.sendEmptyMessageDelayed(MSG_ID_QUERY_TIMEOUT,
                             20000);
                }
            } catch (RemoteException e) {
                Log.e(TAG, "Query remote services failed: \n", e);
            }
            
            log("<-- query()");
        }
    }
    
    /**
     * Prefixes the class name so these entries can be told apart from others under the shared
     * "WSD" tag.
     */
    private void log(String message) {
        if (DEBUG) Log.i(TAG, "ScanDeviceActivity  " + message);
    }
}
