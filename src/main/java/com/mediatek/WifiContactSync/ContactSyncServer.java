/*
 * Runs a TCP server on its own thread and serves one connection at a time: run() accepts a socket,
 * reads the whole request until the peer ends its output, then picks a handler from the request
 * text. Pair and send requests post an event to the manager Handler, then block this thread on the
 * object's monitor until acceptContact() is called from another thread or SOCKET_TIMEOUT elapses.
 * A later connection carrying plain bytes is stored as a vCard file only after a send request was
 * accepted. mPeerIpAddr ties the session to one remote address until the server answers with
 * something other than ok, or a card is received. initServer() must succeed before start(), and
 * stopServer() ends the loop by closing the socket.
 */
package com.mediatek.WifiContactSync;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

public class ContactSyncServer extends Thread {

    private Context mContext = null;
    private Handler mMgrHandler = null;
    private ServerSocket mServer = null;
    private String mLocalIpAddr = null;
    /**
     * Address of the peer that owns the current session; null lets any client start a new one.
     */
    private String mPeerIpAddr = null;
    /**
     * The user's answer, read only when acceptContact() has cleared mTimeout.
     */
    private boolean mAccept = false;
    private boolean mRunning = true;
    /**
     * Set again before each prompt and cleared only by acceptContact(), so if it is still true
     * after the wait, no answer came in time.
     */
    private boolean mTimeout = true;
    /**
     * True only between an accepted send request and the next card or send request; without it a
     * payload is refused.
     */
    private boolean mSendAccepted = false;

    public static final String TAG = "WSD";
    public static final boolean DEBUG = true;

    public ContactSyncServer(Context context, Handler handler) {
        if (DEBUG) {
            Log.i(TAG, "WifiP2PSocketServer --> WifiP2PSocketServer()");
        }
        mContext = context;
        mMgrHandler = handler;
        if (DEBUG) {
            Log.i(TAG, "WifiP2PSocketServer <-- WifiP2PSocketServer()");
        }
    }

    /**
     * Tries to bind up to five times and moves to the next port only on BindException; other
     * failures retry the same port. Example: localPort 5000 with 5000 and 5001 in use binds 5002
     * on the third try and returns 5002; five failures return -1.
     */
    public int initServer(String localIpAddr, int localPort) {
        if (DEBUG) {
            Log.i(TAG, "WifiP2PSocketServer --> initServer(): " + localIpAddr + " : "
                    + localPort);
        }
        boolean success = false;
        int retry = 0;
        int port = localPort;
        do {
            try {
                mLocalIpAddr = localIpAddr;
                Log.v(TAG, "Start ContactSync server at: [ " + localIpAddr + " : " + port + " ]");
                mServer = new ServerSocket(port, 1000, InetAddress.getByName(localIpAddr));
                mServer.setReuseAddress(true);
                success = true;
                Log.v(TAG, "********************Server start********************");
            } catch (BindException e) {
                Log.w(TAG, "Port [ " + port + " ] has already been used, try next one: \n", e);
                port++;
            } catch (Exception e) {
                Log.w(TAG, "Failed to create socket server (try another time: \n", e);
            }
            retry++;
        } while (!success && retry < 5);
        if (DEBUG) {
            Log.i(TAG, "WifiP2PSocketServer <-- initServer(): " + port);
        }
        return success ? port : -1;
    }

    /**
     * Clears the per-session state; with reset true it also stops the loop and drops the socket,
     * which run() does as it exits.
     */
    private void resetParams(boolean reset) {
        if (DEBUG) {
            Log.i(TAG, "WifiP2PSocketServer --> resetParams(): " + reset);
        }
        mPeerIpAddr = null;
        mTimeout = true;
        mSendAccepted = false;
        if (reset) {
            mRunning = false;
            mServer = null;
        }
        if (DEBUG) {
            Log.i(TAG, "WifiP2PSocketServer <-- resetParams()");
        }
    }

    /**
     * Closing the socket from another thread makes the blocked accept() throw a SocketException
     * whose text contains "Socket closed", and run() treats that as a stop.
     */
    public void stopServer() {
        if (DEBUG) {
            Log.i(TAG, "WifiP2PSocketServer --> stopServer()");
        }
        mRunning = false;
        if (mServer != null) {
            try {
                mServer.close();
            } catch (IOException e) {
                Log.w(TAG, "Failed when closing server socket: \n", e);
            }
        }
        if (DEBUG) {
            Log.i(TAG, "WifiP2PSocketServer <-- stopServer()");
        }
    }

    public boolean isRunning() {
        if (DEBUG) {
            Log.i(TAG, "WifiP2PSocketServer --> iSRunning()");
            log("<-- isRunning(): " + mRunning);
        }
        return mRunning;
    }

    /**
     * Both fields are written before notify(), and the handler checks mTimeout inside the monitor
     * before it waits, so an answer given before the wait begins is not lost.
     */
    public void acceptContact(boolean accept) {
        if (DEBUG) {
            Log.i(TAG, "WifiP2PSocketServer --> acceptFiles(): " + accept);
        }
        mTimeout = false;
        mAccept = accept;
        synchronized (this) {
            notify();
        }
        if (DEBUG) {
            Log.i(TAG, "WifiP2PSocketServer <-- acceptFiles()");
        }
    }

    @Override
    public void run() {
        if (DEBUG) {
            Log.i(TAG, "WifiP2PSocketServer --> run()");
        }
        if (mServer != null) {
            // Each pass serves exactly one connection, and the finally block closes it whatever
            // the outcome.
            while (mRunning) {
                Socket client = null;
                BufferedWriter writer = null;
                ByteArrayOutputStream byteArray = null;
                try {
                    client = mServer.accept();
                    if (client != null) {
                        Log.v(TAG, "----------Accept client----------");
                        InetAddress addr = client.getInetAddress();
                        if (addr != null) {
                            String remotIpAddr = addr.getHostAddress();
                            Log.v(TAG, "Remote IP: [ " + remotIpAddr + " ]");
                            Log.v(TAG, "mPeerIpAddr : [ " + mPeerIpAddr + " ]");
                            // Example: if the session belongs to peer A, a connection from peer B
                            // is closed with no reply until A's session ends.
                            if (mPeerIpAddr == null || mPeerIpAddr.equals(remotIpAddr)) {
                                mPeerIpAddr = remotIpAddr;
                            } else {
                                Log.w(TAG, "This is not current session, ignore...");
                                Log.v(TAG, "----------Close client----------");
                                client.close();
                                continue;
                            }
                        } else {
                            Log.w(TAG, "addr == null...");
                            continue;
                        }
                        byteArray = new ByteArrayOutputStream();
                        // Read request
                        byte[] buffer = new byte[1024];
                        int count = 0;
                        int byteSize = 0;
                        InputStream inputStream = client.getInputStream();
                        // Reads to end of stream, so a request is handled only after the client
                        // shuts down its sending side.
                        while ((byteSize = inputStream.read(buffer)) != -1) {
                            byteArray.write(buffer, 0, byteSize);
                            count += byteSize;
                            Log.d(TAG, "  Server got byte array, this size=" + byteSize
                                    + ", total size=" + count);
                        }
                        byte[] bytes = byteArray.toByteArray();
                        // Decoded with the platform default charset only to look for keywords;
                        // receiveContact() gets the raw bytes.
                        String req = new String(bytes);
                        Log.v(TAG, "Request: [ " + bytes.length + " bytes ]");
                        Log.v(TAG, "  ContactSyncServersendRequest(), byte array size=" + count);

                        String resp = null;
                        // The request checks come first, so a payload containing either keyword is
                        // handled as a request even after a send was accepted.
                        if (req.contains("request_pair")) {
                            resp = handlePairRequest(req);
                        } else if (req.contains("request_send")) {
                            resp = handleSendRequest(req);
                        } else if (mSendAccepted) {

                            resp = receiveContact(bytes);
                        } else {
                            Log.w(TAG, "Contact data without accepted send request, ignore...");
                            resp = "WifiContactSync@#@send_status=fail";
                        }
                        // Any answer but ok ends the session, so other phones are heard again.
                        if (resp != null && !resp.endsWith("ok")) {
                            mPeerIpAddr = null;
                        }

                        writer = new BufferedWriter(new OutputStreamWriter(client
                                .getOutputStream()));
                        // Each answer ends with "\n" followed by "\r".
                        writer.write(resp + "\n\r");
                        writer.flush();

                    } else {
                        Log.w(TAG, "client == null...");
                    }
                } catch (SocketException ste) {
                    // Only a closed server socket stops the loop; other socket errors reset the
                    // session and keep serving.
                    if (ste != null && ste.toString().contains("Socket closed")) {
                        Log.d(TAG, "Server socket is stopped");
                        break;
                    } else {
                        Log.w(TAG, "Failed in socket server: \n", ste);
                        resetParams(false);
                    }
                } catch (NullPointerException npe) {
                    Log.w(TAG, "Null pointer: \n", npe);
                    resetParams(false);
                } catch (Exception e) {
                    Log.w(TAG, "Failed in socket server: \n", e);
                    resetParams(false);
                } finally {
                    try {
                        Log.v(TAG, "----------Close client----------");
                        if (client != null) {
                            client.close();
                        }

                        if (byteArray != null) {
                            byteArray.close();
                        }

                        if (writer != null) {
                            writer.close();
                        }
                    } catch (IOException e) {
                        Log.w(TAG, "Failed to close streams: \n", e);
                    }
                }
            }

            try {
                mServer.close();
                Log.v(TAG, "********************Server stop********************");
            } catch (IOException e) {
                Log.w(TAG, "Failed to close server socket: \n", e);
            }

            // The loop has ended, so the socket is dropped and mRunning is set false, and
            // isRunning() then reports the stop.
            resetParams(true);
            if (DEBUG) {
                Log.i(TAG, "WifiP2PSocketServer <-- run()");
            }
        } else {
            Log.e(TAG, "mServer == null...");
        }
    }

    /**
     * info is the text after the last '='; a request ending in "=Phone" gives "Phone", and with no
     * '=' lastIndexOf returns -1, so the whole request is used.
     */
    private String handlePairRequest(String req) {
        if (DEBUG) {
            Log.i(TAG, "WifiP2PSocketServer --> handlePairRequest(): " + req);
        }
        String resp = null;
        do {
            if (req == null) {
                Log.e(TAG, "Invalid request: req == null...");
                break;
            }
            String info = req.substring(req.lastIndexOf("=") + 1, req.length());
            if (info == null) {
                Log.w(TAG, "info == null...");
                break;
            }
            resp = "WifiContactSync@#@response_pair=";
            try {
                // Cleared by acceptContact() when the user answers in time
                mTimeout = true;
                notifyManagerEvent(ContactSyncConfig.EVENT_PAIR_REQUEST, info);
                synchronized (this) {
                    if (mTimeout) {
                        // Blocks the server thread, so no other connection is accepted while the
                        // user decides.
                        wait(ContactSyncConfig.SOCKET_TIMEOUT);
                    }
                }
                String status = null;
                if (mTimeout) {
                    Log.w(TAG, "Timeout when confirm to pair...");
                    notifyManagerEvent(ContactSyncConfig.EVENT_PAIR_REQUEST,
                            ContactSyncConfig.EVENT_STATUS_TIMEOUT);
                    status = "timeout";
                } else {
                    if (mAccept) {
                        status = "ok";
                    } else {
                        status = "reject";
                    }
                }
                resp += status;
            } catch (Exception e) {
                Log.w(TAG, "Failed: \n", e);
                return null;
            }
        } while (false);
        if (DEBUG) {
            Log.i(TAG, "WifiP2PSocketServer <-- handlePairRequest(): " + resp);
        }
        return resp;
    }

    /**
     * Follows handlePairRequest(), but first clears mSendAccepted so an earlier acceptance never
     * carries over, and on ok it sets that flag and also posts EVENT_STATUS_OK.
     */
    private String handleSendRequest(String req) {
        if (DEBUG) {
            Log.i(TAG, "WifiP2PSocketServer --> handleSendRequest(): " + req);
        }
        String resp = null;
        do {
            if (req == null) {
                Log.e(TAG, "Invalid request: req == null...");
                break;
            }
            String info = req.substring(req.lastIndexOf("=") + 1, req.length());
            resp = "WifiContactSync@#@response_send=";
            mSendAccepted = false;
            try {
                // Cleared by acceptContact() when the user answers in time
                mTimeout = true;
                notifyManagerEvent(ContactSyncConfig.EVENT_SEND_REQUEST, info);
                synchronized (this) {
                    if (mTimeout) {
                        wait(ContactSyncConfig.SOCKET_TIMEOUT);
                    }
                }
                String status = null;
                if (mTimeout) {
                    Log.w(TAG, "Timeout when confirm to pair...");
                    notifyManagerEvent(ContactSyncConfig.EVENT_SEND_REQUEST,
                            ContactSyncConfig.EVENT_STATUS_TIMEOUT);
                    status = "timeout";
                } else {
                    if (mAccept) {
                        status = "ok";
                        mSendAccepted = true;
                        notifyManagerEvent(ContactSyncConfig.EVENT_SEND_REQUEST,
                                ContactSyncConfig.EVENT_STATUS_OK);
                    } else {
                        status = "reject";
                    }
                }
                resp += status;
            } catch (Exception e) {
                Log.w(TAG, "Failed: \n", e);
                return null;
            }
        } while (false);
        if (DEBUG) {
            Log.i(TAG, "WifiP2PSocketServer <-- handleSendRequest(): " + resp);
        }
        return resp;
    }

    /**
     * Replaces vcard_file.vcf in the app's files with the received bytes, then ends the session
     * whatever the result, so each card needs a new accepted send request.
     */
    private String receiveContact(byte[] buffer) {
        if (DEBUG) {
            Log.i(TAG, "WifiP2PSocketServer --> receiveContact()");
        }
        Log.i(TAG, "  receiveContact(), buffer.size=" + buffer.length);
        String resp = "WifiContactSync@#@send_status=";
        FileOutputStream fos = null;
        try {
            String fileName = "vcard_file.vcf";
            mContext.deleteFile(fileName);
            fos = mContext.openFileOutput(fileName, Context.MODE_WORLD_READABLE);
            fos.write(buffer, 0, buffer.length);
            resp += "ok";
            notifyManagerEvent(ContactSyncConfig.EVENT_SEND_CARD,
                    ContactSyncConfig.EVENT_STATUS_OK);
        } catch (IOException e) {
            Log.w(TAG, "Failed to handle Vcard file: \n", e);
            resp += "fail";
        } catch (NullPointerException npe) {
            Log.w(TAG, "Null pointer: \n", npe);
            resp += "fail";
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.w(TAG, "Failed to close fos: \n", e);
                }
            }
        }

        mPeerIpAddr = null;
        mSendAccepted = false;
        if (DEBUG) {
            Log.i(TAG, "WifiP2PSocketServer <-- receiveContact(): " + resp);
        }
        return resp;
    }

    /**
     * Puts an int status in arg1, while the String overload below uses obj, so the Handler must
     * read the field that matches the event it gets.
     */
    private void notifyManagerEvent(int msgId, int param) {
        if (DEBUG) {
            Log.i(TAG, "WifiP2PSocketServer --> notifyManagerEvent(): " + msgId + " [ " + param
                    + " ]");
        }
        if (mMgrHandler != null) {
            Message msg = mMgrHandler.obtainMessage(msgId);
            msg.arg1 = param;
            mMgrHandler.sendMessage(msg);
        } else {
            Log.w(TAG, "mMgrHandler == null...");
        }
        if (DEBUG) {
            Log.i(TAG, "WifiP2PSocketServer <-- notifyManagerEvent()");
        }
    }

    private void notifyManagerEvent(int msgId, String object) {
        if (DEBUG) {
            Log.i(TAG, "WifiP2PSocketServer --> notifyManagerEvent(): " + msgId + " [ " + object
                    + " ]");
        }
        if (mMgrHandler != null) {
            Message msg = mMgrHandler.obtainMessage(msgId);
            msg.obj = object;
            mMgrHandler.sendMessage(msg);
        } else {
            Log.w(TAG, "mMgrHandler == null...");
        }
        if (DEBUG) {
            Log.i(TAG, "WifiP2PSocketServer <-- notifyManagerEvent()");
        }
    }

    public void log(String log) {
        Log.i(TAG, "WifiP2PSocketServer " + log);
    }

}
