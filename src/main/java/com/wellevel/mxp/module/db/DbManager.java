package com.wellevel.mxp.module.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.wellevel.mxp.module.collection.HashMapList;
import com.solvador.log.LogUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * One SQLite file of the app's databases folder, opened read-only and queried with bound
 * arguments.
 */
public class DbManager {
	private static final String TAG = "DbManager";
	private final Context context;
	private SQLiteDatabase database = null;

	public DbManager(Context context) {
		this.context = context;
	}

	/**
	 * Opens name, a path under the databases folder; fromAssets only tells that MessageManager
	 * copied it there from the assets. A file that cannot be opened leaves no database open.
	 */
	public void openDatabase(String name, boolean fromAssets) {
		// Closes the previous file first, so a failed open leaves no database rather than the old
		// one.
		if (database != null) {
			database.close();
			database = null;
		}
		// name may hold subfolders, e.g. "msg/app.db" opens databases/msg/app.db.
		File file = new File(context.getApplicationInfo().dataDir, "databases/" + name);
		try {
			database = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		} catch (RuntimeException e) {
			// The error is only logged; later selects then answer empty.
			LogUtil.log(TAG, e);
		}
	}

	/**
	 * @return each column name with its values, row by row; empty without rows or without a
	 * database
	 */
	public HashMapList select(String sql, String[] args) {
		HashMapList result = new HashMapList();
		if (database == null) {
			return result;
		}
		// The cursor is closed even when reading a row throws.
		try (Cursor cursor = database.rawQuery(sql, args)) {
			while (cursor.moveToNext()) {
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					// Every value is read as text; a column's list keeps the rows' order.
					result.add(cursor.getColumnName(i), cursor.getString(i));
				}
			}
		}
		return result;
	}

	/**
	 * @return the first row as column name to value; empty without rows or without a database
	 */
	public Map<String, String> selectMap(String sql, String[] args) {
		HashMapList rows = select(sql, args);
		HashMap<String, String> result = new HashMap<String, String>();
		for (String column : rows.keys()) {
			// Index 0 is the first row's value for that column.
			result.put(column, (String) rows.get(column).get(0));
		}
		return result;
	}
}
