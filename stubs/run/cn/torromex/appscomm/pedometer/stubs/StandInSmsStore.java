/*
 * Stand-in for the phone's SMS store (the telephony provider behind content://sms), which
 * Robolectric does not have; compiled only with the tests and the start example. It keeps the
 * messages in an SQLite table with the columns the app reads (address, person, body, date, type,
 * read), answers queries on content://sms and content://sms/inbox with the caller's selection and
 * order, and tells observers of content://sms when a message arrives, as the phone does.
 */
package cn.torromex.appscomm.pedometer.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

public class StandInSmsStore extends ContentProvider {
    private SQLiteDatabase db;

    /** Puts a new SMS store on the phone (empty) and returns it. */
    public static StandInSmsStore install() {
        return Robolectric.setupContentProvider(StandInSmsStore.class, "sms");
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, address TEXT, person INTEGER, body TEXT, date INTEGER, type INTEGER, read INTEGER)");
        return true;
    }

    /** An unread message arrives in the inbox now. */
    public void receive(String address, String body) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("date", System.currentTimeMillis());
        values.put("type", 1);
        values.put("read", 0);
        getContext().getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if ("inbox".equals(uri.getLastPathSegment())) {
            selection = selection == null ? "type = 1" : "type = 1 and (" + selection + ")";
        }
        return db.query("sms", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri row = ContentUris.withAppendedId(uri, db.insert("sms", null, values));
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("sms", values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("sms", selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
