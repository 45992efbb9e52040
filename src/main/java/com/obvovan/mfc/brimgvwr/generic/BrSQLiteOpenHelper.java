/*
 * Creates and opens the app's SQLite database with its single document table; the fixed name and
 * version tie every helper instance to the same file.
 */
package com.obvovan.mfc.brimgvwr.generic;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds table fileInfo, one row a document, its columns in the order BrSQLiteExec reads them.
 * FileName is the key, so that "replace into" replaces a document's row.
 */
public class BrSQLiteOpenHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "brimgvwr.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on an existing database, and onUpgrade
	 * here leaves the table as it is.
	 */
	private static final int DB_VERSION = 1;

	public BrSQLiteOpenHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Every column but the key is text, so page counts and the current page are stored and
		// read back as strings.
		db.execSQL("create table fileInfo(FileName text primary key not null, ErrorPDFJpg text,"
				+ " ThumbFileName text, PageNumber text, CurrentPage text, ScanDate text,"
				+ " New text, Title text, Category text);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
