/*
 * Opens or creates the SQLite file torromex.db at schema version 1. On first creation it builds
 * five tables, for sport cache, sport, sleep, heart rate and reminder rows.
 */
package cn.torromex.appscomm.pedometer.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        super(context, "torromex.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    	db.execSQL("create table tb_sport_cache ( _id integer primary key autoincrement, step integer, distance integer, sporttime integer, calories integer, time text)");
    	// Unlike tb_sport_cache, this table stores its step, distance, time and calorie columns as
    	// text.
    	db.execSQL("create table tb_sport ( _id integer primary key autoincrement, step text, distance text, sporttime text, calories text, date text,  type int)");
    	db.execSQL("create table tb_sleep ( _id integer primary key autoincrement, total integer, awake integer, light integer, deep integer, awaketime integer, detail text, date text, flag integer)");
    	db.execSQL("create table tb_heart_rate ( _id integer primary key autoincrement, avg integer, detail text, submit text, date text, flag integer)");
    	db.execSQL("create table tb_reminder ( _id integer primary key autoincrement, type integer, hour integer, min integer, cycle integer, status integer, content text)");
    }

    /**
     * Empty, so raising the version in the constructor leaves existing tables as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
