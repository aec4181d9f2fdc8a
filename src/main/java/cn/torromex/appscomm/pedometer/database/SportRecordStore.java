/*
 * Stores per-day sport totals in the "tb_sport" table through one instance shared by the whole
 * process, with each row identified in practice by its date and type pair. Saving looks up a row
 * for that pair and updates it, or inserts one if none exists. Reads return a single record or a
 * list over a date range, and deletes remove one type or every row. Every instance method is
 * synchronized and opens its own database handle, closing it before returning, so calls from
 * different threads run one after another. Exceptions are caught and printed, not thrown, so a
 * failure shows up only as a null result or an unchanged table.
 */
package cn.torromex.appscomm.pedometer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.torromex.appscomm.pedometer.GlobalApp;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.model.SportRecord;

import java.util.ArrayList;
import java.util.List;

public class SportRecordStore {
    /**
     * Every query goes to this table, whose rows hold step, distance, sporttime, calories, date
     * and type plus the _id key.
     */
    private final String tableName = "tb_sport";
    private DatabaseHelper dbHelper;
    private Context context;
    private static final Class TAG = SportRecordStore.class;

    /**
     * Built eagerly when the class loads, so GlobalApp.getInstance() must already return the
     * application context the first time this class is touched.
     */
    private static SportRecordStore INSTANCE = new SportRecordStore();

    private SportRecordStore() {
        dbHelper = new DatabaseHelper(GlobalApp.getInstance());
        context = GlobalApp.getInstance();
    }

    public static SportRecordStore getInstance() {
        return INSTANCE;
    }

    /**
     * A null record is ignored. If a row already has this date and type it is overwritten,
     * otherwise a new row is added; saving date D type 1 twice leaves one row holding the second
     * call's values.
     */
    public synchronized void save(final SportRecord record) {
        if (record == null) return;
        SQLiteDatabase db = null;
        boolean success = false;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            // The flag is set only after beginTransaction returns, so endTransaction is called
            // only for a transaction that actually began.
            success = true;
            // The type goes in as a string because selection arguments are strings; SQLite
            // compares it against the stored column value.
            Cursor cursor = db.query(tableName, new String[]{"_id"}, "date = ? and type = ?", new String[]{record.date, "" + record.type}, null, null, null);
            ContentValues values = new ContentValues();
            values.put("step", record.steps);
            values.put("distance", record.distance);
            values.put("sporttime", record.sporttime);
            values.put("calories", record.calories);
            values.put("date", record.date);
            values.put("type", record.type);
            // When several rows share the pair, only the first one returned is updated.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                int id = cursor.getInt(0);
                LogUtil.info(TAG, "" + record.toString() + ")");
                db.update(tableName, values, "_id=?", new String[]{"" + id});
            } else {
                LogUtil.info(TAG, "" + record.toString() + ")");
                db.insert(tableName, null, values);
            }
            cursor.close();
            // Marks the transaction for commit at endTransaction; if an exception skips this line,
            // endTransaction rolls the write back.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleanup sits after the catch so it also runs when the write failed.
        if (db != null) {
            if (success) db.endTransaction();
            db.close();
        }
    }


    /**
     * Applies the same update-or-insert as save to each record, but inside one transaction, so an
     * exception on any record rolls back the whole batch. A null or empty list does nothing.
     */
    public synchronized void saveAll(final List<SportRecord> records) {
        if (records == null || records.size() == 0) return;
        SQLiteDatabase db = null;
        boolean success = false;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            success = true;
            for (SportRecord record : records) {
                Cursor cursor = db.query(tableName, new String[]{"_id"}, "date = ? and type = ?", new String[]{record.date, "" + record.type}, null, null, null);
                ContentValues values = new ContentValues();
                values.put("step", record.steps);
                values.put("distance", record.distance);
                values.put("sporttime", record.sporttime);
                values.put("calories", record.calories);
                values.put("date", record.date);
                values.put("type", record.type);
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    int id = cursor.getInt(0);
                    LogUtil.info(TAG, "" + record.toString() + ")");
                    db.update(tableName, values, "_id=?", new String[]{"" + id});
                } else {
                    LogUtil.info(TAG, "" + record.toString() + ")");
                    db.insert(tableName, null, values);
                }
                cursor.close();
            }
            // Reached only if every record in the loop was written without an exception.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (db != null) {
            if (success) db.endTransaction();
            db.close();
        }
    }

    /**
     * A type of -1 deletes every row; any other value deletes only the rows of that type.
     */
    public synchronized void deleteByType(int type) {
        SQLiteDatabase db = null;
        boolean success = false;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            success = true;

            if (type == -1) {
                db.delete(tableName, null, null);
            } else {
                db.delete(tableName, "type=?", new String[]{"" + type});
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (db != null) {
            if (success) db.endTransaction();
            db.close();
        }
    }

    public synchronized void deleteAll() {
        // Calling deleteByType while already holding the lock works because Java monitors are
        // reentrant.
        deleteByType(-1);
    }

    /**
     * Returns the first row matching date and type, or null when there is none or the query threw.
     */
    public synchronized SportRecord getRecord(String date, int type) {
        SQLiteDatabase db = null;
        SportRecord r = null;
        try {
            db = dbHelper.getReadableDatabase();
            Cursor cursor = db.query(tableName, null, "date = ? and type = ?", new String[]{date, "" + type}, null, null, null);
            LogUtil.info(TAG, cursor.getCount() + "");

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                r = new SportRecord();
                r.id = cursor.getInt(cursor.getColumnIndex("_id"));
                r.steps = cursor.getString(cursor.getColumnIndex("step"));
                r.distance = cursor.getString(cursor.getColumnIndex("distance"));
                r.sporttime = cursor.getString(cursor.getColumnIndex("sporttime"));
                r.calories = cursor.getString(cursor.getColumnIndex("calories"));
                // The date and type are taken from the arguments, not read back from the cursor,
                // because they equal the query's match values.
                r.date = date;
                r.type = type;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (db != null) {
            db.close();
        }
        return r;
    }


    /**
     * The range is inclusive at both ends. SQLite compares the date strings as text, so the range
     * follows calendar order only when the stored format sorts that way, e.g. year-month-day with
     * zero padding. Returns null rather than an empty list when nothing matches.
     */
    public synchronized List<SportRecord> getRecords(String startDate, String endDate, int type) {
        List<SportRecord> list = null;
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery("select * from " + tableName + " where date >= ? and date <= ? and type = ?", new String[]{startDate, endDate, "" + type});
            if (cursor.getCount() > 0) {
                list = new ArrayList<SportRecord>();
                // The cursor starts before the first row, so moveToNext visits each row exactly
                // once.
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    String step = cursor.getString(cursor.getColumnIndex("step"));
                    String distance = cursor.getString(cursor.getColumnIndex("distance"));
                    String sporttime = cursor.getString(cursor.getColumnIndex("sporttime"));
                    String calories = cursor.getString(cursor.getColumnIndex("calories"));
                    String date = cursor.getString(cursor.getColumnIndex("date"));

                    SportRecord r = new SportRecord(id, step, distance, calories, sporttime, date, type);
                    list.add(r);
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (db != null) {
            db.close();
        }
        return list;
    }

}
