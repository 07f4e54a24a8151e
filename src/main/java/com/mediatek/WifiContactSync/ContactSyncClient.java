/*
 * A worker thread that sends one contact's vCard to a peer over TCP in three exchanges: a pair
 * request, a send request, then the raw vCard bytes. Each exchange goes through sendRequest, which
 * opens a fresh socket, writes the bytes, half-closes the output and reads a single reply line;
 * isRequestAccept then maps that line to an EVENT_STATUS code. Callers construct it with the
 * server address and a handler, call prepare before start, and may call stopClient to end it
 * between steps. run stops at the first step that is not accepted and posts that step's code with
 * the status to the handler, posts EVENT_SEND_CARD with OK on full success, and ends without a
 * message when a stop was requested.
 */
package com.mediatek.WifiContactSync;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketTimeoutException;

/*
 *  @class ContactSyncClient
 */
public class ContactSyncClient extends Thread {
	
	public static final boolean 	DEBUG = true;
	public static final String		TAG = "WSD";
	
	/* members */
	
	private Context 	mContext = null;
	/**
	 * Receives one message per run outcome, with the step code as what and the status code as
	 * arg1.
	 */
	private Handler		mMgrHandler = null;
	private Socket 		mClient = null;
	
	private String 		mSrvIpAddr = null;
	private int			mSrvPort = 0;
	/**
	 * Sender name placed after the '=' in the pair and send requests; set by prepare.
	 */
	private String		mName = null;
	/**
	 * Row id of the contact whose vCard is sent; resetParams sets it back to 0.
	 */
	private long		mContactId = 0L;
	private String		mContactName = null;
	
	/**
	 * Volatile so a stopClient call from another thread is seen by run between steps; it starts
	 * true, so isRunning reports true even before start.
	 */
	private volatile boolean	mRunning = true;
	
	/* thread life cycle */
	
	public ContactSyncClient(Context context, String srvIpAddr, int srvPort, Handler mgrHandler) {
		log("--> ContactSyncClient(): " + srvIpAddr + " : " + srvPort);
	
		mContext = context;
		mMgrHandler = mgrHandler;
		mSrvIpAddr = srvIpAddr;
		mSrvPort = srvPort;
		
		log("<-- ContactSyncClient()");
	}
	
	/**
	 * Must be called before start(), since run reads these values without checks; a null name or
	 * contact name is appended to the request as the text null.
	 */
	public void prepare(String name, long contactId, String contactName) {
		log("--> prepare(): " + name + " [ " + contactName + " ] < " + contactId + " >");
		
		mName = name;
		mContactId = contactId;
		mContactName = contactName;
		
		log("<-- prepare()");
	}
	
	private void resetParams() {
		log("--> resetParams()");
		
		// Runs on every exit from run, so isRunning turns false once the thread is done, whatever
		// the outcome.
		mContactId = 0L;
		mRunning = false;
		
		log("<-- resetParams()");
	}
	
	public void stopClient() {
		log("--> stopClient()");
		// Only takes effect at the checks between steps; a socket read already in progress still
		// waits up to SOCKET_TIMEOUT.
		mRunning = false;
		log("<-- stopClient()");
	}
	
	public boolean isRunning() {
		log("--> isRunning()");
		log("<-- isRunning(): " + mRunning);
		return mRunning;
	}
	
	@Override
	public void run() {
		log("--> run()");
		
		// step1
		int status = requestPair();
		// Any status besides reject, timeout or fail counts as accepted; the first step that is
		// not accepted ends the run and reports that step's code.
		if (status == ContactSyncConfig.EVENT_STATUS_REJECT) {
			resetParams();
			notifyManagerEvent(ContactSyncConfig.EVENT_PAIR_REQUEST, ContactSyncConfig.EVENT_STATUS_REJECT);
			return;
		} else if (status == ContactSyncConfig.EVENT_STATUS_TIMEOUT) {
			resetParams();
			notifyManagerEvent(ContactSyncConfig.EVENT_PAIR_REQUEST, ContactSyncConfig.EVENT_STATUS_TIMEOUT);
			return;
		} else if (status == ContactSyncConfig.EVENT_STATUS_FAIL) {
			resetParams();
			notifyManagerEvent(ContactSyncConfig.EVENT_PAIR_REQUEST, ContactSyncConfig.EVENT_STATUS_FAIL);
			return;
		} else {
			// Accepted, but a stop was requested, so the run ends without posting a message.
			if (!mRunning) {
				resetParams();
				return;
			}
		}
		
		// step2
		status = requestSend();
		if (status == ContactSyncConfig.EVENT_STATUS_REJECT) {
			resetParams();
			notifyManagerEvent(ContactSyncConfig.EVENT_SEND_REQUEST, ContactSyncConfig.EVENT_STATUS_REJECT);
			return;
		} else if (status == ContactSyncConfig.EVENT_STATUS_TIMEOUT) {
			resetParams();
			notifyManagerEvent(ContactSyncConfig.EVENT_SEND_REQUEST, ContactSyncConfig.EVENT_STATUS_TIMEOUT);
			return;
		} else if (status == ContactSyncConfig.EVENT_STATUS_FAIL) {
			resetParams();
			notifyManagerEvent(ContactSyncConfig.EVENT_SEND_REQUEST, ContactSyncConfig.EVENT_STATUS_FAIL);
			return;
		} else {
			if (!mRunning) {
				resetParams();
				return;
			}
		}
		
		// step3
		status = sendCard();
		if (status == ContactSyncConfig.EVENT_STATUS_REJECT) {
			resetParams();
			notifyManagerEvent(ContactSyncConfig.EVENT_SEND_CARD, ContactSyncConfig.EVENT_STATUS_REJECT);
			return;
		} else if (status == ContactSyncConfig.EVENT_STATUS_TIMEOUT) {
			resetParams();
			notifyManagerEvent(ContactSyncConfig.EVENT_SEND_CARD, ContactSyncConfig.EVENT_STATUS_TIMEOUT);
			return;
		} else if (status == ContactSyncConfig.EVENT_STATUS_FAIL) {
			resetParams();
			notifyManagerEvent(ContactSyncConfig.EVENT_SEND_CARD, ContactSyncConfig.EVENT_STATUS_FAIL);
			return;
		} else {
			// All three steps were accepted, so the handler gets EVENT_SEND_CARD with
			// EVENT_STATUS_OK.
			resetParams();
			notifyManagerEvent(ContactSyncConfig.EVENT_SEND_CARD, ContactSyncConfig.EVENT_STATUS_OK);
		}
		
		log("<-- run()");
	}
	
	/* internal logic */
	
	private int requestPair() {
		log("--> requestPair()");
		
		// fetch response
		// With name "Phone" this gives "WifiContactSync@#@request_pair=Phone".
		String 	request = ContactSyncConfig.SESSION_KEY;
		request += ContactSyncConfig.SPLITTER_SESSION_KEY;
		request += ContactSyncConfig.REQUEST_PAIR;
		request += ContactSyncConfig.SPLITTER_KEY_VALUE;
		request += mName;
		
		// sendRequest yields the first reply line, the timeout word on a read timeout, or null.
		String 	response = sendRequest(request.getBytes());
		
		// parse response
		int status = ContactSyncConfig.EVENT_STATUS_FAIL;
		try {
			// A null response, or one with neither the response_pair marker anywhere in the line nor
			// the timeout word of sendRequest, stays FAIL.
			if (response != null && (response.contains(ContactSyncConfig.RESPONSE_PAIR)
					|| response.equals(ContactSyncConfig.STATUS_TIMEOUT))) {
				// A reply that carries the marker but none of the status words counts as accepted.
				status = isRequestAccept(response);
			} 
		} catch (NullPointerException e) {
			Log.w(TAG, "Null pointer: \n", e);
		}
		
		log("<-- requestPair(): " + status);
		return status;
	}
	
	private int requestSend() {
		// Asks the server to accept a card; with name Phone and contact Ann the request is
		// WifiContactSync@#@request_send=Phone, then a tab, then Ann.
		log("--> requestSend()");
		
		// fetch response
		String	request = ContactSyncConfig.SESSION_KEY;
		request += ContactSyncConfig.SPLITTER_SESSION_KEY;
		request += ContactSyncConfig.REQUEST_SEND;
		request += ContactSyncConfig.SPLITTER_KEY_VALUE;
		request += mName;
		request += ContactSyncConfig.SPLITTER_ITEMS;
		request += mContactName;
		
		String 	response = sendRequest(request.getBytes());
		
		// parse response
		int status = ContactSyncConfig.EVENT_STATUS_FAIL;
		try {
			// Same filter as the pair step, keyed on the response_send marker.
			if (response != null && (response.contains(ContactSyncConfig.RESPONSE_SEND)
					|| response.equals(ContactSyncConfig.STATUS_TIMEOUT))) {
				status = isRequestAccept(response);
			} 
		} catch (NullPointerException e) {
			Log.w(TAG, "Null pointer: \n", e);
		}
		
		log("<-- requestSend(): " + status);
		return status;
	}
	
	private int sendCard() {
		// The third step sends the raw vCard bytes with no session prefix; the reply must contain
		// send_status before it is judged.
		log("--> sendCard()");
		
		// fetch response
		byte[] request = composeVcard(mContactId);
		// composeVcard returns null when the contact row or its vCard stream is missing or the
		// read fails, so nothing is sent.
		if (request == null) {
			Log.w(TAG, "Compose Vcard failed: buffer == null...");
			return ContactSyncConfig.EVENT_STATUS_FAIL;
		} else {
			String 	response = sendRequest(request);
			
			// parse response
			int status = ContactSyncConfig.EVENT_STATUS_FAIL;
			try {
				if (response != null && (response.contains(ContactSyncConfig.SEND_STATUS)
						|| response.equals(ContactSyncConfig.STATUS_TIMEOUT))) {
					status = isRequestAccept(response);
				} 
			} catch (NullPointerException e) {
				Log.w(TAG, "Null pointer: \n", e);
			}
			
			log("<-- sendCard(): " + status);
			return status;
		}
	}
	
	/* utilities */
	
	private byte[] composeVcard(long contactId) {
		// Finds the contact's lookup key by row id, opens the provider's vCard stream for it,
		// reads the whole stream into memory, and writes a copy to the private file
		// VCARD_FILE_NAME before returning the bytes.
		log("--> composeVcard(): " + contactId);
		
		ContentResolver cr = mContext.getContentResolver();
		if (cr == null) {
			Log.w(TAG, "Get ContentResolver failed...");
			return null;
		}
		
		byte[] buffer = null;
		
		Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, 
				ContactsContract.Contacts._ID + " = ?", new String[] {Long.toString(contactId)}, null);
		// When no row has this id, such as 0 after resetParams, buffer stays null.
		if (cursor != null && cursor.moveToFirst()) {
			String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
			Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);

			Log.v(TAG, "lookupKey = [ " + lookupKey + " ]");
			Log.v(TAG, "Uri = [ " + uri.toString() + " ]");
			
			InputStream input = null;
			FileOutputStream output = null;
			try {
				// Removed first so a card from an earlier run does not remain if this stream
				// cannot be opened.
				mContext.deleteFile(ContactSyncConfig.VCARD_FILE_NAME);
				input = mContext.getContentResolver().openInputStream(uri);
				if (input != null) {
					output = mContext.openFileOutput(ContactSyncConfig.VCARD_FILE_NAME, Context.MODE_PRIVATE);
					
					// read to the end of the stream, whatever it reports as available
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] chunk = new byte[1024];
					int count = 0;
					while ((count = input.read(chunk)) != -1) {
						bytes.write(chunk, 0, count);
					}
					buffer = bytes.toByteArray();
					Log.i(TAG, "  Vcard byte size=" + buffer.length);
					
					// buffer is already set here, so an IOException from this file write is logged
					// but the bytes are still returned.
					output.write(buffer);
				}
			} catch (IOException e) {
				Log.w(TAG, "Failed to compose Vcard file: \n", e);
			} finally {
				try {
					if (input != null) {
						input.close();
					}
					if (output != null) {
						output.close();
					}
				} catch (IOException e) {
					Log.w(TAG, "Failed to close input stream: \n", e);
				}
			}
		}
		// Closed whether or not a matching row was found.
		if (cursor != null) {
			cursor.close();
		}
		
		log("<-- composeVcard()");
		return buffer;
	}
	
	private int isRequestAccept(String response) {
		log("--> isRequestAccept(): " + response);
		
		// Starts at OK and checks substrings in the order reject, fail, timeout. For example,
		// response_pair=reject gives REJECT, the bare word timeout from sendRequest gives TIMEOUT,
		// and response_pair=ok gives OK.
		int status = ContactSyncConfig.EVENT_STATUS_OK;
		try {
			if (response.contains(ContactSyncConfig.STATUS_REJECT)) {
				status = ContactSyncConfig.EVENT_STATUS_REJECT;
			} else if (response.contains(ContactSyncConfig.STATUS_FAIL)) {
				status = ContactSyncConfig.EVENT_STATUS_FAIL;
			} else if (response.contains(ContactSyncConfig.STATUS_TIMEOUT)) {
				status = ContactSyncConfig.EVENT_STATUS_TIMEOUT;
			}
		} catch (NullPointerException e) {
			Log.w(TAG, "Null pointer: \n", e);
		}
		
		log("<-- isRequestAccept(): " + status);
		return status;
	}
	
	public String sendRequest(byte[] request) {
		log("--> sendRequest()");
		
		// A null request returns null, which every caller treats as failure.
		if (request == null) {
			Log.e(TAG, "Invalid request: out == null...");
			return null;
		}
		
		Log.v(TAG, "Request: [ " + request.length + " bytes ]");
		
		// Up to five attempts, each on a new socket; only a refused connection moves on to the
		// next attempt, with no delay, and five refusals return null.
		int index = 0;
		int maxRetry = 5;
		String response = null;
		
		// only a refused connection is retried
		while (index++ < maxRetry) {		
			Socket client = null;
			BufferedReader brInput = null;
			BufferedOutputStream bosOutput = null;
			try {
				Log.v(TAG, "Connecting to: [ " + mSrvIpAddr + " : " + mSrvPort + " ]");
				client = new Socket(mSrvIpAddr, mSrvPort);
				client.setReuseAddress(true);
				Log.v(TAG, "----------Client create----------");

				// Bounds each blocking read to SOCKET_TIMEOUT milliseconds; when it expires,
				// control lands in the SocketTimeoutException branch.
				client.setSoTimeout(ContactSyncConfig.SOCKET_TIMEOUT);
				bosOutput = new BufferedOutputStream(client.getOutputStream());
				bosOutput.write(request);
				bosOutput.flush();
				// Half-closes the socket so the server sees the end of the request, while the
				// reply can still be read.
				client.shutdownOutput();

				brInput = new BufferedReader(new InputStreamReader(client.getInputStream()));
				// Only the first line is read; it is null if the server closes without replying.
				response = brInput.readLine();
				Log.d(TAG, "Response: [ " + response + " ]");

				// Ends the loop after a reply: the next check compares 5 < 5 and fails.
				index = maxRetry;
			} catch (SocketTimeoutException e) {
				Log.w(TAG, "Socket timeout: \n", e);
				// The timeout word passes the step methods' filter and reaches isRequestAccept,
				// which maps it to EVENT_STATUS_TIMEOUT.
				response = ContactSyncConfig.STATUS_TIMEOUT;
				break;
			} catch (ConnectException e) {
				Log.w(TAG, "Socket exception(try next port): \n", e);
				response = null;
			} catch (NullPointerException e) {
				Log.w(TAG, "Null pointer: \n", e);
				response = null;
				break;
			} catch (Exception e) {
				Log.w(TAG, "Failed to send request to socket server: \n", e);
				response = null;
				break;
			} finally {
				try {
					Log.v(TAG, "----------Client close----------");
					if (brInput != null) {
						brInput.close();
					}
					if (bosOutput != null) {
						bosOutput.close();
					}
					if (client != null) {
						client.close();
					}
				} catch (IOException e) {
					Log.w(TAG, "Failed to close stream: \n", e);
				}
			}
		}
		
		log("<-- sendRequest(): " + response);
		return response;
	}
	
	private void notifyManagerEvent(int event, int status) {
		log("--> notifyManagerEvent(): " + event + " [ " + status + " ]");
		
		if (mMgrHandler != null) {
			// what carries the step code and arg1 the status code; both use numbers from 100 to
			// 102, so a receiver must read each from its own field.
			Message	message = mMgrHandler.obtainMessage(event);
			message.arg1 = status;
			mMgrHandler.sendMessage(message);
		} else {
			Log.w(TAG, "mMgrHandler == null...");
		}
		
		log("<-- notifyManagerEvent()");
	}
	
	private void log(String msg) {
		if (DEBUG) Log.i(TAG, "ContactSyncClient " + msg);
	}
}
