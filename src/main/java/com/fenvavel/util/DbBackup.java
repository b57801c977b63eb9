/*
 * Copies the app's SQLite database file to and from external storage. exportDb overwrites a fixed
 * file named invisitagbackup.ivta at the storage root with a byte copy of the live database.
 * restoreDb checks that a given file opens as SQLite and has a row in DBVERSION, then swaps it in
 * for the live file and gives GlobalState a new database helper. Neither does anything unless
 * external storage is mounted.
 */
package com.fenvavel.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.util.Log;

import com.fenvavel.GlobalState;
import com.fenvavel.dbo.DataBaseHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class DbBackup {

    public static final String TAG = DbBackup.class.getName();

    public static File exportDb() {
        if(!SdIsPresent()){
            return null;
        }
        File db = new File(DataBaseHelper.DB_FULLPATH);
        File dir = new File(Environment.getExternalStorageDirectory(),"invisitagbackup.ivta");
        // The old backup is deleted and a new empty file is created so that the copy starts from
        // nothing.
        dir.delete();
        try {
            dir.createNewFile();
            copyFile(db, dir);
            return dir;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // null means storage was not mounted or the copy failed.
        return null;
    }

    public static boolean restoreDb(File backup, GlobalState gs, Context c) {
        if(!SdIsPresent()){
            return false;
        }
        File db = new File(DataBaseHelper.DB_FULLPATH);
        // The validity check comes before the existence check; a missing file fails to open there
        // and also yields false.
        if(!checkDbIsValid(backup)){
            return false;
        }
        if (!backup.exists()){
            Log.d(TAG, "File does not exist");
            return false;
        }
        try {
            // The backup is copied beside the live database first, so a failed copy leaves the
            // database and its helper as they were
            File copy = new File(db.getPath() + "-restore");
            copyFile(backup,copy);
            // The helper is closed before the live file is deleted, and the new helper opens the
            // renamed, restored file.
            gs.getDbHelper().close();
            db.delete();
            copy.renameTo(db);
            gs.setDbHelper ( new DataBaseHelper (c) );
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    //Returns true if valid
    protected static boolean checkDbIsValid(File backup){
        SQLiteDatabase db;
        try {
            db = SQLiteDatabase.openDatabase ( backup.getPath (), null, SQLiteDatabase.OPEN_READONLY );
            // The file must have a DBVERSION table; a failed query throws SQLiteException, which
            // is caught below and yields false.
            Cursor mCur = db.rawQuery ( "select VERSION from DBVERSION", null );

            // A DBVERSION table with no rows counts as invalid.
            if ( mCur.moveToFirst () ) {
                // The value is not used; the call only checks that a VERSION column exists, since
                // getColumnIndexOrThrow throws IllegalArgumentException otherwise.
                mCur.getInt ( mCur.getColumnIndexOrThrow ( "VERSION" ) );
                db.close ();
                mCur.close ();
            } else {
                db.close ();
                mCur.close ();
                return false;
            }
        } catch(IllegalArgumentException e){
            Log.d ( TAG, "Database valid but not the right type");
            e.printStackTrace();
            return false;
        }catch(SQLiteException d){
            Log.d(TAG, "Database file is invalid.");
            d.printStackTrace();
            return false;
        }catch(Exception e){
            Log.d(TAG, "checkDbIsValid encountered an exception");
            e.printStackTrace();
            return false;
        }
        return true;
    }


    private static void copyFile(File src, File dst) throws IOException {
        FileChannel inChannel = new FileInputStream(src).getChannel();
        FileChannel outChannel = new FileOutputStream(dst).getChannel();
        try {
            // Copies from offset 0 for the source's whole size, and both channels are closed in
            // finally even when the transfer throws.
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
    }


    public static boolean SdIsPresent() {
        // Only MEDIA_MOUNTED counts, so storage mounted read-only returns false.
        boolean mExternalStorageAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        return mExternalStorageAvailable;
    }
}
