package com.mediatek.WifiContactSync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Start;

@RunWith(RobolectricTestRunner.class)
public class ShareCardTest {
    private Activity main;
    private SharedPreferences config;

    @Before
    public void start() throws Exception {
        main = Start.launch().get();
        config = main.getSharedPreferences(ContactSyncConfig.CONFIG_FILE, Activity.MODE_PRIVATE);
    }

    @After
    public void leave() throws Exception {
        main.onBackPressed();
        Start.waitFor(main::isFinishing);
    }

    private long addContact(String name) {
        ContentValues values = new ContentValues();
        values.put(Contacts.DISPLAY_NAME, name);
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
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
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
        assertEquals(3, adapter.getCount());
        String[] names = {"Ann", "Bob", "Cid"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((TextView) adapter.getView(i, null, list)).getText().toString());
        }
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
        assertEquals("Mobile : 5551234\nCustom : 5550000    Boat", text(send, R.id.card_phone));
        assertEquals(send.getString(R.string.select_device), text(send, R.id.select_device));
        assertFalse(send.findViewById(R.id.send_card).isEnabled());
    }
}
