/*
 * Exercises sharing a contact's card: choosing a contact, the send screen, picking a device on the
 * scan screen, and sending. The receiving peer is either the app's own published server or a
 * ServerSocket playing one. Contacts go into ContactsProvider through insert. Activities that the
 * screens start are read from Robolectric's record and built by hand from their intents, so the
 * test delivers the results between them. The server works on its own thread and starts
 * NotifyDialogActivity requests through the main screen; the tests meet it by waiting on started
 * activities or on its thread state.
 */
package com.mediatek.WifiContactSync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import inc.mtk.wifip2p.QueryInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.Start;

public class ShareCardTest extends StartedAppTest {

    private long addContact(String name) {
        ContentValues values = new ContentValues();
        values.put(Contacts.DISPLAY_NAME, name);
        // The insert returns the contact URI with the row id appended; that id is what phones and
        // KEY_CONTACT_ID refer to.
        return ContentUris.parseId(main.getContentResolver().insert(Contacts.CONTENT_URI, values));
    }

    private void addPhone(long contactId, String number, int type, String label) {
        ContentValues values = new ContentValues();
        values.put(Phone.CONTACT_ID, contactId);
        values.put(Phone.NUMBER, number);
        values.put(Phone.TYPE, type);
        values.put(Phone.LABEL, label);
        main.getContentResolver().insert(Phone.CONTENT_URI, values);
    }

    private <T extends Activity> T open(Activity from, Class<T> type) {
        return openController(from, type).get();
    }

    private <T extends Activity> ActivityController<T> openController(Activity from, Class<T> type) {
        // Taking the next started intent consumes it, so each call moves on to the following
        // start; setup runs the activity up to resumed.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The next activity that the main screen starts, as its server hands on a request. */
    private Intent startedByServer() throws Exception {
        Intent[] next = new Intent[1];
        // A one-element array carries the intent out of the lambda, which cannot assign a local;
        // the wait also consumes the intent.
        Start.waitFor(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        return next[0];
    }

    private NotifyDialogActivity notifyDialog(Intent request) {
        return Robolectric.buildActivity(NotifyDialogActivity.class, request).setup().get();
    }

    /** Answers once the server waits for the answer. */
    private void answer(NotifyDialogActivity dialog, int button) throws Exception {
        // TIMED_WAITING is Java's state for a thread in a wait or sleep with a timeout; the test
        // takes it as the server having reached its wait for this answer.
        Start.waitFor(() -> ShareBusinessCardActivity.getServer().getState() == Thread.State.TIMED_WAITING);
        dialog.findViewById(button).performClick();
    }

    private QueryInfo service(String scope, String type, String xaddr) {
        QueryInfo info = new QueryInfo();
        info.setmSScope(scope);
        info.setmType(type);
        info.setmXaddr(xaddr);
        // The endpoint is set to the xaddr because WsdService keys published services by endpoint,
        // so each address gets its own entry.
        info.setmEndp(xaddr);
        return info;
    }

    private ActivityController<SendCardActivity> openSendScreen() {
        long ann = addContact("Ann");
        addPhone(ann, "5551234", Phone.TYPE_MOBILE, null);
        config.edit().putLong(ContactSyncConfig.KEY_CONTACT_ID, ann).commit();
        main.findViewById(R.id.share_card).performClick();
        return openController(main, SendCardActivity.class);
    }

    private ActivityController<ScanDeviceActivity> scan(ActivityController<SendCardActivity> send)
            throws Exception {
        send.get().findViewById(R.id.select_device).performClick();
        // The send screen is paused by hand, as Android would pause it when the scan screen covers
        // it.
        send.pause();
        ActivityController<ScanDeviceActivity> scan = openController(send.get(), ScanDeviceActivity.class);
        String searching = scan.get().getString(R.string.searching_devices);
        assertEquals(searching, text(scan.get(), R.id.scan_device_title));
        // The title shows searching_devices until the scan ends, then remote_devices.
        Start.waitFor(() -> !text(scan.get(), R.id.scan_device_title).equals(searching));
        assertEquals(scan.get().getString(R.string.remote_devices), text(scan.get(), R.id.scan_device_title));
        return scan;
    }

    /** The scan screen closes, and the send screen comes back with its result. */
    private void returnTo(ActivityController<SendCardActivity> send,
            ActivityController<ScanDeviceActivity> scan, int button) {
        scan.get().findViewById(button).performClick();
        // Robolectric passes no result between controllers built by hand, so the scan screen's
        // result code and intent are handed over here, before the send screen resumes, as in
        // Android.
        shadowOf(send.get()).receiveResult(scan.get().getIntent(),
            shadowOf(scan.get()).getResultCode(), shadowOf(scan.get()).getResultIntent());
        scan.pause().stop().destroy();
        send.resume();
    }

    private String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Sends the card from a new send screen, and returns its sending dialog. */
    private SendingDialog send() {
        openSendScreen().get().findViewById(R.id.send_card).performClick();
        // The cast fails unless the latest dialog is the sending one.
        return (SendingDialog) ShadowDialog.getLatestDialog();
    }

    /** The text of a step once the sending dialog's OK is enabled. */
    private String finished(SendingDialog sending, int step) throws Exception {
        Start.waitFor(sending.getButton(DialogInterface.BUTTON_NEGATIVE)::isEnabled);
        return text(sending, step);
    }

    /** A request to the server, from a given address of this machine. */
    private Socket ask(Uri server, InetAddress from, String request) throws IOException {
        // Binding the local end to from, with port 0 for any free port, sets the source address
        // the server sees, such as loopback or the Wi-Fi address.
        Socket socket = new Socket(server.getHost(), server.getPort(), from, 0);
        socket.getOutputStream().write(request.getBytes());
        // Shutting down output ends the request stream, so a server that reads to the end gets the
        // whole request, while the reply can still be read.
        socket.shutdownOutput();
        return socket;
    }

    private String reply(Socket socket) throws IOException {
        // The socket closes after one line; readLine gives null if the server closes without
        // replying.
        try (socket) {
            return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
        }
    }

    @Test
    public void chooseContactListsEveryContactAndSavesTheTappedOne() {
        addContact("Ann");
        long bob = addContact("Bob");
        addContact("Cid");
        main.findViewById(R.id.choose_contact).performClick();
        CardListActivity cards = open(main, CardListActivity.class);

        ListView list = cards.getListView();
        ListAdapter adapter = list.getAdapter();
        // All three inserted contacts are listed, in insertion order.
        assertEquals(3, adapter.getCount());
        String[] names = {"Ann", "Bob", "Cid"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((TextView) adapter.getView(i, null, list)).getText().toString());
        }
        // Position 1 is Bob; tapping him saves his id and opens the send screen.
        list.performItemClick(null, 1, adapter.getItemId(1));
        assertEquals(bob, config.getLong(ContactSyncConfig.KEY_CONTACT_ID, -1));
        open(cards, SendCardActivity.class);
    }

    @Test
    public void sendScreenShowsTheCardAndItsNumbers() {
        long ann = addContact("Ann");
        addPhone(ann, "5551234", Phone.TYPE_MOBILE, null);
        addPhone(ann, "5550000", Phone.TYPE_CUSTOM, "Boat");
        config.edit().putLong(ContactSyncConfig.KEY_CONTACT_ID, ann).commit();
        main.findViewById(R.id.share_card).performClick();
        SendCardActivity send = open(main, SendCardActivity.class);

        assertEquals("Ann", text(send, R.id.card_name));
        // Mobile numbers show the type name; the custom one shows Custom, then four spaces and its
        // label.
        assertEquals("Mobile : 5551234\nCustom : 5550000    Boat", text(send, R.id.card_phone));
        assertEquals(send.getString(R.string.select_device), text(send, R.id.select_device));
        // Sending stays disabled until a device is chosen.
        assertFalse(send.findViewById(R.id.send_card).isEnabled());
    }

    @Test
    public void selectDeviceListsThePhonesOfThisAppAndReturnsThePickedOne() throws Exception {
        // The test joins as a second user and publishes under it: Pad and Tab in the app's scope
        // and port type, and a printer type that the scan must leave out.
        int tab = Start.wsd.usrJoin();
        int pad = Start.wsd.publish(service(ContactSyncConfig.CONTACTS_SYNC_SCOPE, ContactSyncConfig.CONTACTS_SYNC_PORTTYPE, "http://10.0.47.3:52340/wifip2p/service/Pad"), tab);
        String tabXaddr = "http://10.0.47.2:52340/wifip2p/service/Tab";
        Start.wsd.publish(service(ContactSyncConfig.CONTACTS_SYNC_SCOPE, ContactSyncConfig.CONTACTS_SYNC_PORTTYPE, tabXaddr), tab);
        Start.wsd.publish(service(ContactSyncConfig.CONTACTS_SYNC_SCOPE, "printer", "http://10.0.47.3/x/y/Printer"), tab);
        ActivityController<SendCardActivity> send = openSendScreen();

        ActivityController<ScanDeviceActivity> scan = scan(send);
        ListView list = scan.get().getListView();
        assertEquals(3, list.getAdapter().getCount());
        // The app's own Device, published at start, comes first because WsdService keeps services
        // in publishing order.
        assertEquals("Device\n10.0.47.1", list.getAdapter().getItem(0));
        assertEquals("Pad\n10.0.47.3", list.getAdapter().getItem(1));
        assertEquals("Tab\n10.0.47.2", list.getAdapter().getItem(2));
        list.performItemClick(null, 1, 1);
        // Pad goes and Pen comes: the list is built again, without the pick.
        Start.wsd.removeservice(pad, tab);
        Start.wsd.publish(service(ContactSyncConfig.CONTACTS_SYNC_SCOPE, ContactSyncConfig.CONTACTS_SYNC_PORTTYPE, "http://10.0.47.5:52340/wifip2p/service/Pen"), tab);
        // After Pad is removed, the order is Device, Tab, Pen, so Pen lands at position 2 and Tab
        // moves to position 1, which the next click picks.
        Start.waitFor(() -> "Pen\n10.0.47.5".equals(list.getAdapter().getItem(2)));
        assertFalse(scan.get().findViewById(R.id.device_ok).isEnabled());
        list.performItemClick(null, 1, 1);
        returnTo(send, scan, R.id.device_ok);
        // OK saves the picked device's xaddr, and the send screen shows its name and address.
        assertEquals(tabXaddr, config.getString(ContactSyncConfig.KEY_QUERY_INFO_XADDR, null));
        assertEquals("Tab\n10.0.47.2", text(send.get(), R.id.select_device));
        assertTrue(send.get().findViewById(R.id.send_card).isEnabled());

        returnTo(send, scan(send), R.id.device_cancel);
        // Cancel leaves the earlier choice saved and shown.
        assertEquals(tabXaddr, config.getString(ContactSyncConfig.KEY_QUERY_INFO_XADDR, null));
        assertEquals("Tab\n10.0.47.2", text(send.get(), R.id.select_device));
    }

    @Test
    public void sendCardPairsAsksAndDeliversTheVcard() throws Exception {
        // Aiming at the app's own published service makes this phone both sender and receiver.
        config.edit().putString(ContactSyncConfig.KEY_QUERY_INFO_XADDR, Start.wsd.syncServices()[0].getmXaddr()).commit();
        SendingDialog sending = send();

        NotifyDialogActivity pair = notifyDialog(startedByServer());
        // The pairing request names the sender by its nickname, Device.
        assertEquals(main.getString(R.string.pairing_request_dialog_message, "Device"),
            text(pair, R.id.notify_message));
        answer(pair, R.id.notify_confirm);
        NotifyDialogActivity ask = notifyDialog(startedByServer());
        // The second question names the card's contact and the sender.
        assertEquals(main.getString(R.string.confirm_receive_card_dialog_message, "Ann", "Device"),
            text(ask, R.id.notify_message));
        answer(ask, R.id.notify_confirm);
        // The receiving dialog, then the viewer once the card is in; the latest comes first.
        Start.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null
            && Intent.ACTION_VIEW.equals(shadowOf(main).peekNextStartedActivity().getAction()));
        Intent view = shadowOf(main).getNextStartedActivity();
        // After the viewer intent, the next recorded start is the receiving dialog.
        NotifyDialogActivity receiving = notifyDialog(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.receive_card_dialog_title), text(receiving, R.id.notify_title));
        assertTrue(text(receiving, R.id.notify_message).contains("Ann"));

        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/x-vcard", view.getType());
        File card = new File(view.getData().getPath());
        // The received card is saved in the app's files under VCARD_FILE_NAME.
        assertEquals(main.getFileStreamPath(ContactSyncConfig.VCARD_FILE_NAME), card);
        String vcard = new String(Files.readAllBytes(card.toPath()));
        // ContactsProvider writes Ann's mobile number as TEL;CELL, so finding it shows the whole
        // card arrived.
        assertTrue(vcard, vcard.contains("FN:Ann") && vcard.contains("TEL;CELL:5551234"));
        // No log message may carry the phone line, so the card's content is never logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("TEL;CELL"));
        }

        finished(sending, R.id.sending_text);
        // Once the send is done, the pairing, confirming and sending icons are all shown.
        for (int icon : new int[] {R.id.pairing_icon, R.id.confirming_icon, R.id.sending_icon}) {
            assertEquals(View.VISIBLE, sending.findViewById(icon).getVisibility());
        }
    }

    @Test
    public void deniedPairingAndUnaskedCardAreRefused() throws Exception {
        String xaddr = Start.wsd.syncServices()[0].getmXaddr();
        config.edit().putString(ContactSyncConfig.KEY_QUERY_INFO_XADDR, xaddr).commit();
        SendingDialog sending = send();

        answer(notifyDialog(startedByServer()), R.id.notify_deny);
        // A denied pairing ends the send at the pairing step, and nothing further is started.
        assertEquals(main.getString(R.string.operation_denied), finished(sending, R.id.pairing_text));
        assertNull(shadowOf(main).getNextStartedActivity());

        // Neither the denied phone nor a card sent unasked keeps the server from other phones.
        Uri server = Uri.parse(xaddr);
        // A card sent from loopback, with no pairing or question before it, gets a fail reply and
        // is not saved.
        Socket card = ask(server, InetAddress.getLoopbackAddress(), "BEGIN:VCARD\r\nFN:Eve\r\nEND:VCARD\r\n");
        assertEquals("WifiContactSync@#@send_status=fail", reply(card));
        assertFalse(main.getFileStreamPath(ContactSyncConfig.VCARD_FILE_NAME).exists());
        // A pairing request from the server's own host address still brings a new dialog, and
        // denying it gives a reject reply.
        Socket pair = ask(server, InetAddress.getByName(server.getHost()), "WifiContactSync@#@request_pair=Tab");
        answer(notifyDialog(startedByServer()), R.id.notify_deny);
        assertEquals("WifiContactSync@#@response_pair=reject", reply(pair));
    }

    @Test
    public void aPeerThatRejectsTheCardOrDoesNotAnswerIsShownSo() throws Exception {
        String wifi = Uri.parse(Start.wsd.syncServices()[0].getmXaddr()).getHost();
        // The peer listens on the Wi-Fi address, on a free port, with a backlog of 5.
        try (ServerSocket peer = new ServerSocket(0, 5, InetAddress.getByName(wifi))) {
            config.edit().putString(ContactSyncConfig.KEY_QUERY_INFO_XADDR,
                "http://" + wifi + ":" + peer.getLocalPort() + "/wifip2p/service/Peer").commit();
            SendingDialog sending = send();
            // The peer answers three connections in turn: the pairing, the send question and the
            // card. readAllBytes waits for the app to end its output, so each request must be
            // closed for writing before its reply comes.
            for (String reply : new String[] {"response_pair=ok", "response_send=ok", "send_status=reject"}) {
                try (Socket step = peer.accept()) {
                    step.getInputStream().readAllBytes();
                    step.getOutputStream().write((reply + "\n").getBytes());
                }
            }
            assertEquals(main.getString(R.string.operation_denied), finished(sending, R.id.sending_text));

            sending = send();
            // Nobody accepts this time: the backlog takes the connection but nothing answers, so
            // once SOCKET_TIMEOUT milliseconds pass the pairing step shows operation_timeout.
            Thread.sleep(ContactSyncConfig.SOCKET_TIMEOUT);
            assertEquals(main.getString(R.string.operation_timeout), finished(sending, R.id.pairing_text));
        }
    }
}
