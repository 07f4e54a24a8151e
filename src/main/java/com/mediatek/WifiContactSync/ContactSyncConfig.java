/*
 * Collects the constants the app shares: intent names and extras, the preference file and its
 * keys, service discovery identifiers, socket settings, and the words that build and recognise the
 * line-based card exchange in ContactSyncClient. Step codes travel as a Message's what and status
 * codes as its arg1.
 */
package com.mediatek.WifiContactSync;

/*
 *  @class ContactSyncConfig
 *  
 *  Provides configuration parameters. 
 */
public class ContactSyncConfig {
	
	/* system config */
	
	public static final String INTENT_WSDIF = "inc.mtk.wifip2p.IWsd";
	public static final String EXTRA_INFO = "extra_info";
	public static final String EXTRA_DEVICE = "extra_device";
	public static final String EXTRA_REQUEST_ID = "extra_request_id";
	
	public static final String ACTION_PUBLISH_OVER = "WSD_PUBLISH_OVER";
	public static final String EXTDATA_PUBLISH_OVER = "WSD_PUBLIC_OVER_EXTRA";
	public static final String ACTION_QUERY_OVER = "WSD_QUERY_OVER";
	public static final String EXTDATA_QUERY_OVER = "WSD_QUERY_OVER_EXTRA";
	public static final String ACTION_GET_SERVICE = "WSD_GET_SERVICE";
	public static final String EXTDATA_GET_SERVICE = "WSD_GET_SERVICE_EXTRA";
	public static final String ACTION_NEW_SERVICE_IND = "WSD_NEW_SERVICE_IND";
	
	/* contact sync config */
	
	public static final long 	DEFAULT_CONTACT_ID = -1;
	public static final String	DEFAULT_NICKNAME = "Device";
	/**
	 * Private preferences file in which CardListActivity stores the chosen contact under
	 * KEY_CONTACT_ID.
	 */
	public static final String	CONFIG_FILE = "contact_sync_config";
	public static final String 	KEY_NICKNAME = "key_nickname";
	public static final String 	KEY_CONTACT_ID = "key_contact_id";
	public static final String 	KEY_USER_ID = "key_user_id";
	public static final String 	KEY_QUERY_INFO_XADDR = "key_query_info_xaddr";
	
	public static final String	SERVICE_PATH = "/wifip2p/service/";
	
	/* WSD protocol config */

	public static final String 	CONTACTS_SYNC_PORTTYPE = "wifi_p2p_contactssync";
	public static final String 	CONTACTS_SYNC_UUID = "16c8b38b-6e52-4cd0-a00b-b40165327eb8";
	public static final String 	CONTACTS_SYNC_SCOPE = "http://www.vendor.example/" + CONTACTS_SYNC_UUID;
	public static final String 	METHOD_CONTACTS_SYNC_REQ = "contactsSyncReq";
	public static final String	METHOD_CONTACTS_SYNC_RESP = "contactsSyncResp";
	public static final String	NAMESPACE = "http://www.vendor.example/";
	
	/* socket config */

	public static final int 	SOCKET_TIMEOUT = 60000;
	public static final int 	SOCKET_PORT = 52340;
	
	/**
	 * Outcomes posted as Message.arg1; ContactSyncClient never produces ONGOING.
	 */
	public static final int		EVENT_STATUS_OK = 100;
	public static final int		EVENT_STATUS_FAIL = 101;
	public static final int		EVENT_STATUS_TIMEOUT = 102;
	public static final int		EVENT_STATUS_REJECT = 103;
	public static final int		EVENT_STATUS_ONGOING = 104;
	
	/**
	 * isRequestAccept matches these as substrings of a reply; ok itself is never tested, because a
	 * reply without the other three words already counts as OK.
	 */
	public static final String	STATUS_OK = "ok";
	public static final String	STATUS_FAIL = "fail";
	public static final String	STATUS_TIMEOUT = "timeout";
	public static final String	STATUS_REJECT = "reject";
	
	/* socket session config */
	
	public static final String 	VCARD_FILE_NAME = "vcard_file.vcf";
	
	/**
	 * A request is SESSION_KEY, then @#@, the request word, =, and the values separated by tabs.
	 */
	public static final String 	SESSION_KEY = "WifiContactSync";
	public static final String 	SPLITTER_SESSION_KEY = "@#@";
	public static final String 	SPLITTER_KEY_VALUE = "=";
	public static final String 	SPLITTER_ITEMS = "\t";
	
	public static final String 	REQUEST_PAIR = "request_pair";
	public static final String 	REQUEST_SEND = "request_send";
	public static final String 	SEND_CARD = "send_card";
	
	/**
	 * A reply must contain its step's marker, or equal the timeout word, before its status is
	 * judged.
	 */
	public static final String 	RESPONSE_PAIR = "response_pair";
	public static final String 	RESPONSE_SEND = "response_send";
	public static final String 	SEND_STATUS = "send_status";
	
	/**
	 * Step codes posted as Message.what; they reuse the numbers 100 to 102 of the first three
	 * status codes.
	 */
	public static final int 	EVENT_PAIR_REQUEST = 100;
	public static final int		EVENT_SEND_REQUEST = 101;
	public static final int 	EVENT_SEND_CARD = 102;

}
