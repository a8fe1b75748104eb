/*
 * Opens the SQLite database "fastnotedb" at version 1, whose one table `settings` maps a key to a
 * non-null text value. On first use it creates the table. On a version change it drops the table
 * and creates it again, so every stored setting is lost.
 */
package com.evrafen.noteme.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Opens and creates the database holding the settings table.
 */
public class FastnoteDatabaseHelper extends SQLiteOpenHelper {

    private Context context;
	
	private static final String DATABASE_CREATE =
        "create table settings(varid varchar primary key, vardata text not null);";
	
    private static final String DATABASE_NAME = "fastnotedb";
    private static final int 	DATABASE_VERSION = 1;

    public FastnoteDatabaseHelper(Context context) {
    	super(context, DATABASE_NAME, null, DATABASE_VERSION);
    	this.context = context;
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
    	exec(db, DATABASE_CREATE);
    }
    
	/**
	 * SQL errors are swallowed here, so a failed create or drop leaves no trace beyond the missing
	 * table.
	 */
	private void exec(SQLiteDatabase db, String sql) {
		try {
			db.execSQL(sql);
		}
		catch (Exception ex) {
		}
	}

	@Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(FastnoteDatabaseHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        exec(db, "DROP TABLE IF EXISTS settings");
        onCreate(db);
    }
}
