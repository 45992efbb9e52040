/*
 * Keeps the platform media store in step when image files are deleted or renamed. Each method
 * looks up the image's media-store row by its DATA path; when a row exists it acts through the
 * ContentResolver on that row's content URI, and when none exists it falls back to plain File
 * calls. Exceptions are printed and swallowed, and each cursor is closed in finally.
 */
package com.obvovan.mfc.brimgvwr.generic;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * OSのMedia Content情報のメンテナンスを行う
 */
public class AndroidContentMaintainer {
    private ContentResolver mContentResolver = null;


    public AndroidContentMaintainer(Context context) {
        mContentResolver = context.getContentResolver();
    }

    //Mediaファイルの削除
    public void deleteFile(File file) {
        Cursor cr = null;
        try {
            //_IDを検索
            cr = mContentResolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media._ID},
                    MediaStore.Images.Media.DATA + " = ?",
                    new String[]{file.getPath()},
                    null);
            // Only the first matching row is used; a null cursor counts as no row.
            if( cr != null && cr.getCount() > 0 ) {
                //削除
                cr.moveToFirst();
                // The item URI is the external images URI with the row's _ID appended.
                final Uri uri = ContentUris.appendId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon(),cr.getLong(cr.getColumnIndex(MediaStore.Images.Media._ID))).build();
                mContentResolver.delete(uri, null, null);
            } else {
                //登録が存在しないケース
                file.delete();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            if( cr != null ){
                cr.close();
            }
        }
    }

    //Mediaファイルのリネーム
    public void renameFile(File src, File target){
        Cursor cr = null;
        try {
            //_IDを検索
            cr = mContentResolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media._ID},
                    MediaStore.Images.Media.DATA + " = ?",
                    new String[]{src.getPath()},
                    null);
            if( cr != null && cr.getCount() > 0 ) {
                //リネーム
                cr.moveToFirst();
                ContentValues cValues = new ContentValues();
                // Points the row's DATA column at the target path; this branch makes no File call.
                cValues.put(MediaStore.Images.Media.DATA, target.getPath());
                final Uri uri = ContentUris.appendId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon(),cr.getLong(cr.getColumnIndex(MediaStore.Images.Media._ID))).build();
                mContentResolver.update(uri, cValues, null, null);
            } else{
                //登録が存在しないケース
                src.renameTo(target);
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if( cr != null ){
                cr.close();
            }
        }
    }

    //フォルダのリネーム
    public void renameFolder(File src, File target){
        Cursor cr = null;
        try {
            final String folder = target.getPath();
            // Children are handled one at a time, copied then removed; an exception stops the
            // loop, leaving earlier files handled and later ones in src, and a null from listFiles
            // throws before anything is done.
            for(File f : src.listFiles() ){
                final File targetFile = new File(folder + "/" + f.getName() );
                FileUtility.copyFile(targetFile, f);
                //前回検索分のカーソルを閉じる
                if( cr != null ){
                    // The previous child's cursor is closed before the next query, so at most one
                    // is open.
                    cr.close();
                    cr = null;
                }
                //_IDを検索
                cr = mContentResolver.query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.Media._ID},
                        MediaStore.Images.Media.DATA + " = ?",
                        new String[]{f.getPath()},
                        null);
                if(cr != null && cr.getCount() > 0 ) {
                    //削除
                    cr.moveToFirst();
                    final Uri uri = ContentUris.appendId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon(),cr.getLong(cr.getColumnIndex(MediaStore.Images.Media._ID))).build();
                    mContentResolver.delete(uri, null, null);
                } else{
                    f.delete();
                }
            }
            // Runs after the children are removed; File.delete fails on a folder that is not
            // empty.
            src.delete();
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if( cr != null ){
                cr.close();
            }
        }
    }
}
