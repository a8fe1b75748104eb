/*
 * Wraps the settings database behind a key/value API. Get reads through db without a null check,
 * so Open must have succeeded first. GetSingle and SetSingle each wrap one operation in Open and
 * Close, so callers using them need no other call.
 */
package com.evrafen.noteme.lib;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

import com.evrafen.noteme.db.SettingsDbAdapter;

/**
 * Settings stored by key in the settings table.
 */
public class Settings {

	private Context context = null;
	private SettingsDbAdapter db = null;

	public Settings(Context context) {
		this.context = context;
	}

	/**
	 * Any exception while opening leaves db null and returns false, so callers can fall back
	 * instead of failing.
	 */
	public boolean Open() {
		try {
			db = new SettingsDbAdapter(context).open();
		} catch (Exception e) {
			db = null;
		}
		return db != null;
	}

	public void Close() {
		if (db != null) db.close();
		db = null;
	}

	public String Get(String key, String def) {
		String ret = def;
		Cursor c = db.fetchSettings(key);
		if (c != null) {
			// With no row for the key, the default passed in is returned. Otherwise only the first
			// column is read.
			if (c.getCount() > 0) ret = c.getString(0);
			c.close();
		}
		return ret;
	}

	public String GetSingle(String key, String def) {
		// If the database can't be opened, the default comes back: GetSingle("FONTSIZE", "s") then
		// gives "s".
		if (!Open()) return def;
		String ret = Get(key, def);
		Close();
		return ret;
	}

	public void SetSingle(String key, String value) {
		// A failed open drops the write without any sign to the caller.
		if (!Open()) return;
		// varid is the primary key, so the old row goes before the new one is inserted
		db.deleteSettings(key);
		db.createSettings(key, value);
		Close();
	}

	public String ResetStoragePath() {
		// External storage directory plus "/fastnote". The path is stored under STORAGE and also
		// returned, so the caller can show it.
		String path = Environment.getExternalStorageDirectory() + "/fastnote";
		SetSingle("STORAGE", path);
		return path;
	}
}
