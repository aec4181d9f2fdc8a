/*
 * Keeps one heart-rate row per date in tb_heart_rate and moves it through a flag lifecycle. Detail
 * text and averages arrive through upsertDetails and upsertAverages. saveSubmits merges submitted
 * values and sets flag 2, queryPendingSubmit lists the flag-2 rows, markSubmitted sets flag -1 on
 * rows by _id, and markConfirmed folds the submit text into detail and sets flag 1. The two
 * upserts leave a flag of 1 or 2 in place, so new incoming data never pulls a row out of that
 * lifecycle. Each method opens its own database from the shared DatabaseHelper, closes it before
 * returning, and prints and swallows exceptions; every method except queryPendingSubmit is
 * synchronized on the single instance.
 */
package cn.torromex.appscomm.pedometer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.torromex.appscomm.pedometer.GlobalApp;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.model.HeartRateData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HeartRateDao {
    private static final Class TAG = HeartRateDao.class;
    /**
     * Built eagerly when the class is initialized, so the private constructor runs at that moment
     * and takes whatever GlobalApp.getInstance() returns then; all callers share this one helper.
     */
    private static HeartRateDao INSTANCE = new HeartRateDao();
    private DatabaseHelper helper;
    private Context context;
    /**
     * Every query and write in this class targets this table, with rows matched either by date or
     * by _id.
     */
    private final String TABLE_NAME = "tb_heart_rate";

    private HeartRateDao() {
        helper = new DatabaseHelper(GlobalApp.getInstance());
        context = GlobalApp.getInstance();
    }

    public static HeartRateDao getInstance() {
        return INSTANCE;
    }

    /**
     * Writes each item's detail text into the row for its date, inserting a row when the date is
     * new. All items share one transaction: an exception on any item skips
     * setTransactionSuccessful, so endTransaction rolls back the whole batch. A null list does
     * nothing, while an empty list opens and commits an empty transaction.
     */
    public synchronized void upsertDetails(List<HeartRateData> heartRateDatas) {
        if (heartRateDatas != null) {
            boolean transactionSuccessful = true;
            SQLiteDatabase db = null;
            try {
                db = helper.getWritableDatabase();
                db.beginTransaction();
                try {
                    for (HeartRateData item : heartRateDatas) {
                        // Only _id and flag are fetched because the update needs just the current
                        // flag; if several rows share the date, the flag is read from the first
                        // one.
                        Cursor cursor = db.query(TABLE_NAME, new String[]{"_id", "flag"}, "date = ?", new String[]{item.date}, null, null, null);
                        ContentValues values = new ContentValues();
                        values.put("detail", item.detail);
                        values.put("date", item.date);

                        if (cursor.getCount() > 0) {
                            //说明是要更新数据
                            cursor.moveToFirst();
                            // Flag 1 is what markConfirmed writes and flag 2 what saveSubmits
                            // writes; for those, flag stays out of values so the update keeps it.
                            // For example, a row at flag 2 stays pending after new detail arrives,
                            // while a row at any other flag takes item.flag.
                            int curFlag = cursor.getInt(cursor.getColumnIndex("flag"));
                            // 说明有校验值，这个时候无论是更改原始值还是新增原始值，只是起到更新作用，但是**不能改变原来的校验值的标志**
                            if (curFlag == 1 || curFlag == 2) {

                            } else {
                                values.put("flag", item.flag);
                            }

                            // The update matches by date, so every row with this date receives the
                            // same detail.
                            db.update(TABLE_NAME, values, "date = ?", new String[]{item.date});
                            LogUtil.info(TAG, "\u4fee\u6539\u5e73\u5747\u5fc3\u7387\u6570\u636e( \u8be6\u60c5 : " + item.detail + " \u65e5\u671f : " + item.date + ")");
                        } else {
                            // A new row takes the item's flag exactly as given.
                            values.put("flag", item.flag);
                            //说明是要添加数据
                            db.insert(TABLE_NAME, null, values);
                            LogUtil.info(TAG, "\u65b0\u589e\u5e73\u5747\u5fc3\u7387\u6570\u636e( \u8be6\u60c5 : " + item.detail + " \u65e5\u671f : " + item.date + ")");
                        }
                        cursor.close();
                    }
                    // Reached only when every item was written; without this call endTransaction
                    // discards the batch.
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                // Set only when opening the database or beginning the transaction fails, so
                // endTransaction is never called for a transaction that did not start.
                transactionSuccessful = false;
                e.printStackTrace();
            }

            if (db != null) {
                if (transactionSuccessful) {
                    db.endTransaction();
                }
                // The database is closed after every call and reopened through helper on the next
                // one.
                db.close();
            }
        }
    }

    /**
     * Merges submitted rate strings, keyed by date, into the submit column and marks each touched
     * row with flag 2 so queryPendingSubmit returns it. There is no inner try: an exception inside
     * the loop leaves transactionSuccessful true, so endTransaction still runs and, without
     * setTransactionSuccessful, rolls back every entry in the map.
     */
    public synchronized void saveSubmits(Map<String, String> rateData) {
        if (rateData != null) {
            boolean transactionSuccessful = false;
            SQLiteDatabase db = null;
            try {
                db = helper.getWritableDatabase();
                db.beginTransaction();
                // Becomes true only after beginTransaction returns, which keeps endTransaction
                // paired with a transaction that actually began.
                transactionSuccessful = true;
                for (Map.Entry<String, String> item : rateData.entrySet()) {
                    Cursor cursor = db.rawQuery("select * from " + TABLE_NAME + " where date = ?", new String[]{item.getKey()});
                    ContentValues values = new ContentValues();
                    values.put("date", item.getKey());
                    // Flag 2 is written for every key in the map, on update and on insert alike.
                    // This overwrites rows already at flag 1 or -1 as well.
                    values.put("flag", 2);
                    //说明是要更新数据
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        String localDetail = cursor.getString(cursor.getColumnIndex("detail"));
                        String localSubmit = cursor.getString(cursor.getColumnIndex("submit"));
                        // The stored submit text and the incoming value are combined by
                        // HeartRateData.mergeRateStrings, and that result replaces the submit
                        // column.
                        localSubmit = HeartRateData.mergeRateStrings(localSubmit, item.getValue());
                        int avg = 0;
                        // The average is computed from the merged submit text alone while detail
                        // is empty. Otherwise detail and submit are concatenated into one string
                        // before averageRate reads it.
                        if (TextUtils.isEmpty(localDetail)) {
                            //表示detail还没有校准
                            avg = HeartRateData.averageRate(localSubmit);
                        } else {
                            avg = HeartRateData.averageRate(localDetail + localSubmit);
                        }
                        values.put("submit", localSubmit);
                        values.put("avg", avg);

                        // Matched by date, so all rows sharing the date get the same merged
                        // submit, avg and flag 2.
                        db.update(TABLE_NAME, values, "date = ?", new String[]{item.getKey()});
                    } else {
                        // A date not yet stored gets a row only when its value is non-empty; an
                        // empty or null value for a new date writes nothing.
                        if (!TextUtils.isEmpty(item.getValue())) {
                            values.put("submit", item.getValue());
                            values.put("avg", HeartRateData.averageRate(item.getValue()));
                            //说明是要添加数据
                            db.insert(TABLE_NAME, null, values);
                        }
                    }
                    cursor.close();
                }

                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (db != null) {
                if (transactionSuccessful) {
                    db.endTransaction();
                }
                db.close();
            }
        }
    }

    /**
     * Writes item.heartRate into avg by date, inserting new dates, with the same
     * single-transaction rollback as upsertDetails; detail and submit are not touched. An empty
     * list returns before opening the database, whereas upsertDetails opens and commits an empty
     * transaction.
     */
    public synchronized void upsertAverages(List<HeartRateData> heartRateDatas) {
        if (heartRateDatas != null && heartRateDatas.size() != 0) {
            boolean transactionSuccessful = true;
            SQLiteDatabase db = null;
            try {
                db = helper.getWritableDatabase();
                db.beginTransaction();
                try {
                    for (HeartRateData item : heartRateDatas) {
                        Cursor cursor = db.query(TABLE_NAME, new String[]{"_id", "flag"}, "date = ?", new String[]{item.date}, null, null, null);
                        ContentValues values = new ContentValues();
                        values.put("avg", item.heartRate);
                        values.put("date", item.date);
                        if (cursor.getCount() > 0) {
                            //说明是要更新数据
                            cursor.moveToFirst();
                            // A row already at flag 1 or 2 keeps it, so a new average never resets
                            // a confirmed or pending row; any other flag is replaced by item.flag.
                            int curFlag = cursor.getInt(cursor.getColumnIndex("flag"));
                            // 说明有校验值，这个时候无论是更改原始值还是新增原始值，只是起到更新作用，但是**不能改变原来的校验值的标志**
                            if (curFlag == 1 || curFlag == 2) {

                            } else {
                                values.put("flag", item.flag);
                            }

                            db.update(TABLE_NAME, values, "date = ?", new String[]{item.date});
                            LogUtil.info(TAG, "\u4fee\u6539\u5e73\u5747\u5fc3\u7387\u6570\u636e( \u5e73\u5747\u503c : " + item.heartRate + " \u65e5\u671f : " + item.date + ")");
                        } else {
                            values.put("flag", item.flag);
                            //说明是要添加数据
                            db.insert(TABLE_NAME, null, values);
                            LogUtil.info(TAG, "\u65b0\u589e\u5e73\u5747\u5fc3\u7387\u6570\u636e( \u5e73\u5747\u503c : " + item.heartRate + " \u65e5\u671f : " + item.date + ")");
                        }
                        cursor.close();
                    }
                    // Committed only if every average was written; otherwise endTransaction rolls
                    // all of them back.
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                transactionSuccessful = false;
                e.printStackTrace();
            }

            if (db != null) {
                if (transactionSuccessful) {
                    db.endTransaction();
                }
                db.close();
            }
        }

    }

    /**
     * An id of -1 deletes every row; any other id deletes the row with that _id. An id that
     * matches nothing deletes nothing, and the transaction still commits.
     */
    public synchronized void deleteById(int recordId) {
        boolean transactionSuccessful = true;
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            db.beginTransaction();
            try {
                if (recordId == -1) {
                    db.delete(TABLE_NAME, null, null);
                } else {
                    db.delete(TABLE_NAME, "_id=?", new String[]{"" + recordId});
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            transactionSuccessful = false;
            e.printStackTrace();
        }

        if (db != null) {
            if (transactionSuccessful) {
                db.endTransaction();
            }
            db.close();
        }

    }

    public synchronized void deleteAll() {
        // Relies on -1 being the clear-all value in deleteById.
        deleteById(-1);
    }

    /**
     * Returns null rather than an empty list when no rows match or the query fails, because the
     * list is created only when the first row is read, so callers must check for null. An empty or
     * null dateBegin ignores dateEnd and returns every row ordered by date.
     */
    public synchronized List<HeartRateData> queryByDateRange(String dateBegin, String dateEnd) {
        List<HeartRateData> result = null;
        SQLiteDatabase db = null;
        try {
            db = helper.getReadableDatabase();
            //不限定时间
            Cursor cursor = null;
            if (TextUtils.isEmpty(dateBegin)) {
                cursor = db.query(TABLE_NAME, null, null, null, null, null, "date");
            } else {
                //在限定时间
                cursor = db.rawQuery("select * from " + TABLE_NAME + " where date >= ? and date <= ?", new String[]{dateBegin, dateEnd});
            }

            while (cursor.moveToNext()) {
                if (result == null) {
                    result = new ArrayList<>();
                }

                // Columns are read by name, so the mapping does not depend on the table's column
                // order.
                int recordId = cursor.getInt(cursor.getColumnIndex("_id"));
                int avg = cursor.getInt(cursor.getColumnIndex("avg"));
                String detail = cursor.getString(cursor.getColumnIndex("detail"));
                String submitDetail = cursor.getString(cursor.getColumnIndex("submit"));
                String date = cursor.getString(cursor.getColumnIndex("date"));
                int flag = cursor.getInt(cursor.getColumnIndex("flag"));
                result.add(new HeartRateData(recordId, avg, detail, submitDetail, date, flag));
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (db != null) {
            db.close();
        }

        return result;
    }

    /**
     * Returns the first row stored for the date, or null if none exists or the query fails. Only
     * id, avg, detail, submit and flag are copied into the result; this method does not set its
     * date field.
     */
    public synchronized HeartRateData queryByDate(String date) {
        SQLiteDatabase db = null;
        HeartRateData result = null;
        try {
            db = helper.getReadableDatabase();
            Cursor cursor = db.query(TABLE_NAME, null, "date = ?", new String[]{date}, null, null, null);

            LogUtil.info(TAG, "\u67e5\u5230" + cursor.getCount() + "\u6761\u5fc3\u7387\u6570\u636e...");
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = new HeartRateData();
                result.recordId = cursor.getInt(cursor.getColumnIndex("_id"));
                result.heartRate = cursor.getInt(cursor.getColumnIndex("avg"));
                result.detail = cursor.getString(cursor.getColumnIndex("detail"));
                result.submitDetail = cursor.getString(cursor.getColumnIndex("submit"));
                result.flag = cursor.getInt(cursor.getColumnIndex("flag"));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (db != null) {
            db.close();
        }
        return result;
    }

    /**
     * Lists every row at flag 2, which only saveSubmits writes. It returns an empty list, never
     * null, when there are none or the query fails.
     */
    public List<HeartRateData> queryPendingSubmit() {
        List<HeartRateData> resultSet = new ArrayList<>();
        SQLiteDatabase db = null;
        try {
            db = helper.getReadableDatabase();
            Cursor cursor = db.rawQuery("select * from " + TABLE_NAME + " where flag = 2", null);

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    int recordId = cursor.getInt(cursor.getColumnIndex("_id"));
                    int avg = cursor.getInt(cursor.getColumnIndex("avg"));
                    String detail = cursor.getString(cursor.getColumnIndex("detail"));
                    String submitDetail = cursor.getString(cursor.getColumnIndex("submit"));
                    String date = cursor.getString(cursor.getColumnIndex("date"));
                    int flag = cursor.getInt(cursor.getColumnIndex("flag"));
                    resultSet.add(new HeartRateData(recordId, avg, detail, submitDetail, date, flag));
                }
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (db != null) {
            db.close();
        }
        return resultSet;
    }

    /**
     * Sets flag -1 on each row whose _id equals an item's recordId; ids not found are skipped. The
     * submit and date values are read back and written unchanged, so only the flag changes, and
     * those rows drop out of queryPendingSubmit.
     */
    public synchronized void markSubmitted(List<HeartRateData> submitResult) {
        if (submitResult != null) {
            boolean transactionSuccessful = true;
            SQLiteDatabase db = null;
            try {
                db = helper.getWritableDatabase();
                db.beginTransaction();
                try {
                    for (HeartRateData item : submitResult) {
                        // Rows are located by _id rather than date, so each item's recordId has to
                        // come from a stored row, for example one returned by queryPendingSubmit.
                        Cursor cursor = db.query(TABLE_NAME, null, "_id = ?", new String[]{"" + item.recordId}, null, null, null);

                        ContentValues values = new ContentValues();
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            String submitDetail = cursor.getString(cursor.getColumnIndex("submit"));
                            String date = cursor.getString(cursor.getColumnIndex("date"));

                            values.put("submit", submitDetail);
                            values.put("date", date);
                            values.put("flag", -1);
                            db.update(TABLE_NAME, values, "_id = ?", new String[]{"" + item.recordId});
                        }

                        cursor.close();
                    }

                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                transactionSuccessful = false;
                e.printStackTrace();
            }

            if (db != null) {
                if (transactionSuccessful) {
                    db.endTransaction();
                }
                db.close();
            }
        }
    }

    /**
     * For each date, folds the pending submit text into detail through mergeRateStrings,
     * recomputes avg from the merged detail alone, empties submit and sets flag 1, which later
     * upserts then preserve. A date with no row is logged and skipped, and the remaining dates are
     * still committed.
     */
    public synchronized void markConfirmed(String[] confirmedList) {
        if (confirmedList != null) {
            boolean transactionSuccessful = true;
            SQLiteDatabase db = null;
            try {
                db = helper.getWritableDatabase();
                db.beginTransaction();
                try {
                    for (String DateString : confirmedList) {
                        // Values are read from the first matching row, but the update below writes
                        // them to every row with this date.
                        Cursor cursor = db.query(TABLE_NAME, null, "date = ?", new String[]{DateString}, null, null, null);

                        ContentValues values = new ContentValues();
                        values.put("flag", 1);
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            String newDetail = cursor.getString(cursor.getColumnIndex("detail"));
                            String newSubmit = cursor.getString(cursor.getColumnIndex("submit"));
                            newDetail = HeartRateData.mergeRateStrings(newDetail, newSubmit);
                            // The average now comes from detail only, because submit is emptied in
                            // the same update.
                            int newAvg = HeartRateData.averageRate(newDetail);
                            values.put("detail", newDetail);
                            values.put("avg", newAvg);
                            //     重新赋值
                            values.put("submit", "");
                            //让当前该记录全部变成已校验的
                            db.update(TABLE_NAME, values, "date = ?", new String[]{DateString});
                        } else {
                            LogUtil.info(TAG, "\u8be5\u7b14\u5fc3\u7387\u6570\u636e\u4e0d\u5b58\u5728,\u8bf7\u68c0\u67e5(\u65e5\u671f : " + DateString + ")");
                        }

                        cursor.close();
                    }

                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                transactionSuccessful = false;
                e.printStackTrace();
            }

            if (db != null) {
                if (transactionSuccessful) {
                    db.endTransaction();
                }
                db.close();
            }
        }
    }
}
