/*
 * Keeps people and phones tables in SQLite, with a contacts view whose lookup key is the row id as
 * text, so an as_vcard URI finds its contact by id. openFile writes the card to a cache file and
 * opens it read-only.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

/*
 * Stand-in for the phone's contacts (not the app): a provider for the authority
 * com.android.contacts that holds contacts and their phone numbers in SQLite, under
 * ContactsContract's column names, answers the queries the app makes, and serves each contact's
 * vCard composed from them. Contacts go in through insert (Contacts.CONTENT_URI with a display
 * name; Phone.CONTENT_URI with contact id, number, type and label); nothing is preloaded. The
 * start registers it.
 */
public class ContactsProvider extends ContentProvider {
    private static final int CONTACTS = 1;
    private static final int CONTACT = 2;
    private static final int VCARD = 3;
    private static final int PHONES = 4;
    // vCard TEL types by Phone.TYPE: custom, home, mobile, work
    private static final String[] TEL_TYPES = {"VOICE", "HOME", "CELL", "WORK"};

    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        URIS.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        URIS.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT);
        URIS.addURI(ContactsContract.AUTHORITY, "contacts/as_vcard/*", VCARD);
        URIS.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
    }

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = new SQLiteOpenHelper(getContext(), "contacts.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE people (_id INTEGER PRIMARY KEY, display_name TEXT)");
                db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER,"
                    + " data1 TEXT, data2 INTEGER, data3 TEXT)");
                db.execSQL("CREATE VIEW contacts AS SELECT _id, display_name,"
                    + " CAST(_id AS TEXT) AS lookup, EXISTS (SELECT 1 FROM phones"
                    + " WHERE contact_id = people._id) AS has_phone_number FROM people");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args,
            String sortOrder) {
        switch (URIS.match(uri)) {
            case CONTACT:
                selection = "_id = ?";
                args = new String[] {uri.getLastPathSegment()};
                // fall through
            case CONTACTS:
                return mDb.query("contacts", projection, selection, args, null, null, sortOrder);
            case PHONES:
                return mDb.query("phones", projection, selection, args, null, null, sortOrder);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = URIS.match(uri);
        if (match != CONTACTS && match != PHONES) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Inserting at Contacts.CONTENT_URI adds a contact here, while Android's contacts provider
        // refuses that URI with UnsupportedOperationException.
        long id = mDb.insert(match == CONTACTS ? "people" : "phones", null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    /** A contact's vCard, from a file, so that its size is known to the reader. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (URIS.match(uri) != VCARD) {
            throw new FileNotFoundException(uri.toString());
        }
        String lookup = uri.getLastPathSegment();
        StringBuilder card = new StringBuilder("BEGIN:VCARD\r\nVERSION:2.1\r\n");
        try (Cursor contact = mDb.query("contacts", new String[] {"_id", "display_name"},
                "lookup = ?", new String[] {lookup}, null, null, null)) {
            if (!contact.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            String name = contact.getString(1);
            card.append("N:;").append(name).append(";;;\r\nFN:").append(name).append("\r\n");
            try (Cursor phones = mDb.query("phones", new String[] {"data1", "data2"},
                    "contact_id = ?", new String[] {contact.getString(0)}, null, null, null)) {
                while (phones.moveToNext()) {
                    int type = phones.getInt(1);
                    card.append("TEL;").append(type < TEL_TYPES.length ? TEL_TYPES[type] : "VOICE")
                        .append(':').append(phones.getString(0)).append("\r\n");
                }
            }
        }
        card.append("END:VCARD\r\n");
        File file = new File(getContext().getCacheDir(), "contact_" + lookup + ".vcf");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(card.toString());
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // This is always null here, whereas Android's contacts provider names MIME types, such as
        // text/x-vcard for as_vcard URIs.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // update and delete always throw here; Android's contacts provider supports both.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
