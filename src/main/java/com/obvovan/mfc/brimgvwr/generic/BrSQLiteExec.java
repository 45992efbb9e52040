/*
 * Runs a batch of writes to the fileInfo table inside one SQLite transaction and reloads that
 * table into the static lists of SettingInfoList. beginTransaction opens the database, starts the
 * transaction and compiles a replace statement and a delete statement, which callers fetch and
 * execute. commit or rollback then ends the transaction and closes the database. The database and
 * statements are static, so all instances share one open transaction. commit and rollback act only
 * while ViewDocListActivity.beginTransactionFlg is set, and they clear it; beginTransaction never
 * sets it.
 */
package com.obvovan.mfc.brimgvwr.generic;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.obvovan.mfc.brimgvwr.BrImageApp;
import com.obvovan.mfc.brimgvwr.filer.ViewDocListActivity;

public class BrSQLiteExec {

    /**
     * Shared by every instance; open from beginTransaction until commit or rollback, and the two
     * statements below are only usable while it is open.
     */
    private static SQLiteDatabase mDb = null;
    private static SQLiteStatement mSqlInsert = null;
    private static SQLiteStatement mSqlDelete = null;

    /**
     * Column positions for readAllSettingFile; they assume "select *" returns columns in the same
     * order as the insert's column list.
     */
    private static final int FileName_Index = 0;
    private static final int ErrorPDFJpg_Index = 1;
    private static final int ThumFile_Index = 2;
    private static final int PageNumber_Index = 3;
    private static final int CurrentPage_Index = 4;
    private static final int ScanDate_Index = 5;
    private static final int New_Index = 6;
    private static final int Title_Index = 7;
    private static final int Category_Index = 8;

    public BrSQLiteExec() {
    }

    public void beginTransaction() {
        Context context = BrImageApp.getInstance()
                                    .getApplicationContext();
        BrSQLiteOpenHelper helper = new BrSQLiteOpenHelper(context);
        // getReadableDatabase normally returns a writable database, so the compiled writes below
        // can run.
        mDb = helper.getReadableDatabase();

        mDb.beginTransaction();
        // "replace into" removes any row that conflicts on a unique key before inserting, so
        // saving an existing entry overwrites it.
        mSqlInsert = mDb.compileStatement(
                "replace into fileInfo(FileName ,ErrorPDFJpg,ThumbFileName," +
                        "PageNumber,CurrentPage,ScanDate ,New,Title,Category)" +
                        " values (?, ?, ?, ?, ?, ?, ?, ?, ?);");

        mSqlDelete = mDb.compileStatement("delete from fileInfo where FileName = ?;");
    }

    public void commit() {
        if (ViewDocListActivity.beginTransactionFlg) {
            // Marking the transaction successful before endTransaction is what keeps the writes;
            // without it they are discarded.
            mDb.setTransactionSuccessful();
            mDb.endTransaction();
            mDb.close();
            ViewDocListActivity.beginTransactionFlg = false;
        }
    }

    public void rollback() {
                 if (ViewDocListActivity.beginTransactionFlg) {
                    // Ending without setTransactionSuccessful discards every write made since
                    // beginTransaction.
                    mDb.endTransaction();
                    mDb.close();
                    ViewDocListActivity.beginTransactionFlg = false;
                    // Reloads the lists so they match the table as it was before the discarded
                    // writes.
                    readAllSettingFile();
                }

    }

    public SQLiteStatement getSqlInsert() {
        return mSqlInsert;
    }

    public SQLiteStatement getSqlDelete() {
        return mSqlDelete;
    }

    public void readAllSettingFile() {
        // The lists are emptied first so that reloading does not append every row a second time.
        SettingInfoList.deleteAll();
        Context context = BrImageApp.getInstance()
                                    .getApplicationContext();
        BrSQLiteOpenHelper helper = new BrSQLiteOpenHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        // Rows whose FileName is empty are skipped, and so are rows where it is NULL, because a
        // comparison with NULL is never true in SQL.
        Cursor c = db.rawQuery("select * from fileInfo where FileName != ? ;", new String[]{""});
        c.moveToFirst();
        int cursorCount = c.getCount();
        // Each row appends one value to each of the nine lists, so index i points to the same row
        // in every list.
        for (int cursorIndex = 0; cursorIndex < cursorCount; cursorIndex++) {
            SettingInfoList.msTbl_FileName.add(c.getString(FileName_Index));
            SettingInfoList.msTbl_ErrorPDFJpg.add(c.getString(ErrorPDFJpg_Index));
            SettingInfoList.msTbl_ThumFile.add(c.getString(ThumFile_Index));
            SettingInfoList.msTbl_PageNumber.add(c.getString(PageNumber_Index));
            SettingInfoList.msTbl_CurrentPage.add(c.getString(CurrentPage_Index));
            SettingInfoList.msTbl_ScanDate.add(c.getString(ScanDate_Index));
            SettingInfoList.msTbl_New.add(c.getString(New_Index));
            SettingInfoList.msTbl_Title.add(c.getString(Title_Index));
            SettingInfoList.msTbl_Category.add(c.getString(Category_Index));
            c.moveToNext();
        }
        c.close();
        db.close();
    }

}
