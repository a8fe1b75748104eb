package com.evrafen.noteme.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**
 * Access to the settings table: create, delete and fetch settings values.
 */
public class SettingsDbAdapter {

    /**
     * These must match the column names in FastnoteDatabaseHelper's create statement.
     */
    public static final String KEY_ID = "varid";
    public static final String KEY_DATA = "vardata";

    private static final String DATABASE_TABLE = "settings";
    
    private Context context;
    private SQLiteDatabase database;
    private FastnoteDatabaseHelper dbHelper;

    public SettingsDbAdapter(Context context) {
    	this.context = context;
    }
    
    /**
     * Open the database
     * @return this
     * @throws SQLException
     */
    public SettingsDbAdapter open() throws SQLException {
        // Each open makes a new helper. close() requires a prior open(), since dbHelper is set
        // only here.
        dbHelper = new FastnoteDatabaseHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Close the database
     */
    public void close() {
    	dbHelper.close();
    }


    /**
     * Create a new settings entry using the data provided. If the settings is 
     * successfully created return the new rowId, otherwise return
     * a -1 to indicate failure.
     * 
     * @param id id of the settings
     * @param data value of the settings
     * @return rowId or -1 if failed
     */
    public long createSettings(String id, String data) {
        ContentValues initialValues = createContentValues(id, data);
        // insert returns -1 on failure, which includes an id that already exists, since varid is
        // the primary key.
        return database.insert(DATABASE_TABLE, null, initialValues);
    }

    /**
     * Delete the settings with the given id
     * 
     * @param id id of settings to delete
     * @return true if deleted, false otherwise
     */
    public boolean deleteSettings(String id) {
        // The id is bound, not concatenated. Returns true only if a row was removed.
        return database.delete(DATABASE_TABLE, KEY_ID + "= ?", new String[] {id}) > 0;
    }

    /**
     * Return a Cursor over the list of all settings in the database
     * 
     * @return Cursor over all settings
     */
    public Cursor fetchAllSettings() {
        return database.query(DATABASE_TABLE, new String[] {KEY_ID, KEY_DATA}, null, null, null, null, null);
    }

    /**
     * Return a Cursor positioned at the settings that matches the given id
     * 
     * @param id id of settings to retrieve
     * @return Cursor positioned to matching settings, if found
     * @throws SQLException if settings could not be found/retrieved
     */
    public Cursor fetchSettings(String id) throws SQLException {

        // Bound argument for the id. If no row matches, moveToFirst finds nothing and the cursor
        // is empty. Callers must check its count before reading.
        Cursor mCursor = database.query(false, DATABASE_TABLE, new String[] {KEY_DATA}, KEY_ID + "= ?", new String[] {id}, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;

    }


    private ContentValues createContentValues(String id, String data) {
        ContentValues values = new ContentValues();
        values.put(KEY_ID, id);
        values.put(KEY_DATA, data);

        return values;
    }
}
