/*
 * Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric
 * lacks: raw contacts and their data rows in an in-memory SQLite database, for the host to register
 * (AppHost, tests). Each raw contact is its own contact (contact_id = its _id); a data row's
 * display_name is the formatted name of its raw contact. Only what the app calls: insert, query
 * and delete on raw_contacts and data.
 */
package kr.ac.zenbebex.kulhouse.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

public class ContactsProvider extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
				+ " account_type TEXT, account_name TEXT)");
		StringBuilder columns = new StringBuilder();
		for (int i = 1; i <= 15; i++) {
			columns.append(", data").append(i).append(" TEXT");
		}
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
				+ " is_primary INTEGER DEFAULT 0" + columns + ")");
		db.execSQL("CREATE VIEW data_view AS SELECT data.*, raw_contacts.contact_id AS contact_id, (SELECT n.data1 FROM data n"
				+ " WHERE n.raw_contact_id = data.raw_contact_id AND n.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE
				+ "') AS display_name FROM data JOIN raw_contacts ON raw_contacts._id = data.raw_contact_id");
		return true;
	}

	private static boolean isRawContacts(Uri uri) {
		return uri.getPathSegments().get(0).equals("raw_contacts");
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db.insert(isRawContacts(uri) ? "raw_contacts" : "data", null, values);
		if (isRawContacts(uri)) {
			db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[] { id });
		}
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(isRawContacts(uri) ? "raw_contacts" : "data_view", projection, selection, selectionArgs, null, null,
				sortOrder);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (!isRawContacts(uri)) {
			return db.delete("data", selection, selectionArgs);
		}
		String where = selection == null ? "" : " WHERE " + selection;
		db.execSQL("DELETE FROM data WHERE raw_contact_id IN (SELECT _id FROM raw_contacts" + where + ")",
				selectionArgs == null ? new Object[0] : selectionArgs);
		return db.delete("raw_contacts", selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(isRawContacts(uri) ? "raw_contacts" : "data", values, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
