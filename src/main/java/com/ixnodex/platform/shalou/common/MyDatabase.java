/*
 * Thin wrapper over a SQLite database from MyDatabaseHelper. Callers open it readable or writable,
 * run insert, update, delete or query calls on that one handle, then close it. Every data method
 * uses mySQLiteDatabase directly, so openDatabase must be called first.
 */
package com.ixnodex.platform.shalou.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class MyDatabase {
	private MyDatabaseHelper myDatabaseHelper;
	private SQLiteDatabase mySQLiteDatabase;

	public enum DatabaseType {
		ReadableDatabase, WritableDatabase
	};

	public MyDatabase(Context context) {
		myDatabaseHelper = new MyDatabaseHelper(context);
	}

	/**
	 * A null type matches neither branch and leaves any earlier handle in place.
	 */
	public void openDatabase(DatabaseType databaseType) {
		if (databaseType == DatabaseType.ReadableDatabase) {
			this.mySQLiteDatabase = this.myDatabaseHelper.getReadableDatabase();
		} else if (databaseType == DatabaseType.WritableDatabase) {
			this.mySQLiteDatabase = this.myDatabaseHelper.getWritableDatabase();
		}
	}

	public void insert(String table, ContentValues cv){
		// The empty string is passed as the null column hack, which SQLite uses only when cv is
		// empty.
		mySQLiteDatabase.insert(table,"",cv);
	}
	public void update(String table, ContentValues cv, String whereClause,String[] whereArgs) {
		mySQLiteDatabase.update(table,cv,whereClause,whereArgs);
	}
	
	public void delete(String table,String whereClause,String[] whereArgs) {
		mySQLiteDatabase.delete(table,whereClause,whereArgs);
	}

	public Cursor query(String table, String[] columns, String selection,String[] selectionArgs, String groupBy, String having,String orderBy, String limit) {
		return mySQLiteDatabase.query(table,columns,selection,selectionArgs,groupBy,having,orderBy,limit);
	}
	
	public Cursor rawQuery(String sql,String[] selectionArgs){
		return mySQLiteDatabase.rawQuery(sql, selectionArgs);
	}

	public void closeDatabase() {
		this.mySQLiteDatabase.close();
	}
}
