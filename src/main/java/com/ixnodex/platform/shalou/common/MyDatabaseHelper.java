package com.ixnodex.platform.shalou.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's database for MyDatabase. No table is named by the app, so none is created here.
 */
public class MyDatabaseHelper extends SQLiteOpenHelper {
	private static final String NAME = "shalou.db";
	private static final int VERSION = 1;

	public MyDatabaseHelper(Context context) {
		super(context, NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
