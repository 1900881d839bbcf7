/* Stand-in for the phone's contacts and call-log providers (ContactsContract phone data, CallLog.Calls), which Robolectric lacks. */
package examples;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.jieli.component.phone.ContactsManager;

import org.robolectric.Robolectric;

/**
 * Holds phone numbers (display name, sort key, number, photo uri) and call-log rows (cached name,
 * number, type, date, duration, new) in an in-memory SQLite database, and answers queries on
 * {@link Phone#CONTENT_URI} and {@link CallLog.Calls#CONTENT_URI} from them: projection, selection
 * with its arguments and sort order (a "limit n" in it included) as the caller writes them.
 */
public class PhoneProvider extends ContentProvider {
    private SQLiteDatabase db;

    /** registers the provider for both authorities, as the phone's own providers would be */
    public static PhoneProvider install() {
        return Robolectric.setupContentProvider(PhoneProvider.class, ContactsContract.AUTHORITY + ";" + CallLog.AUTHORITY);
    }

    /** the host's wait for the loading thread that ContactsManager.init starts */
    public static void awaitContactsLoaded() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getEnclosingClass() == ContactsManager.class) thread.join();
        }
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, display_name TEXT, sort_key TEXT, data1 TEXT, photo_uri TEXT)");
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, name TEXT, number TEXT, type INTEGER, date INTEGER,"
                + " duration INTEGER, new INTEGER DEFAULT 1)");
        return true;
    }

    private static String table(Uri uri) {
        if (CallLog.AUTHORITY.equals(uri.getAuthority())) return "calls";
        if (uri.toString().startsWith(Phone.CONTENT_URI.toString())) return "phones";
        throw new IllegalArgumentException("not served: " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Unlike the phone's own providers, no insert, update or delete here calls notifyChange,
        // so content observers of these URIs hear nothing.
        return Uri.withAppendedPath(uri, String.valueOf(db.insert(table(uri), null, values)));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // The phone's providers give Phone.CONTENT_TYPE and CallLog.Calls.CONTENT_TYPE for these
        // URIs; this stub gives null.
        return null;
    }

    /** a contact sorted by its display name */
    public void addContact(String name, String number) {
        ContentValues values = new ContentValues();
        values.put(Phone.DISPLAY_NAME, name);
        values.put("sort_key", name);
        values.put(Phone.NUMBER, number);
        insert(Phone.CONTENT_URI, values);
    }

    /** a call with the contact's name cached, as the dialer records it */
    public void addCall(String name, String number, int type, long date, int duration) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.CACHED_NAME, name);
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.TYPE, type);
        values.put(CallLog.Calls.DATE, date);
        values.put(CallLog.Calls.DURATION, duration);
        insert(CallLog.Calls.CONTENT_URI, values);
    }
}
