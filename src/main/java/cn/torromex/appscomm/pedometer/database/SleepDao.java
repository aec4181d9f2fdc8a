/*
 * Stores and reads sleep records in the tb_sleep SQLite table through one shared instance built on
 * the application context. Each method opens its own database handle from dbHelper and closes it
 * before returning, and every write runs inside a transaction. Records are matched by their detail
 * text. insertSleepRecords skips a detail that is already stored, replaceByDate clears a day and
 * any rows sharing a detail before inserting, and updateSleepRecord rewrites the rows with a given
 * detail. All reads go through queryRecords, which chooses between a detail lookup, one day, a
 * date range and all rows. Exceptions are caught and printed, so callers get an empty or partial
 * result instead of an error.
 */
package cn.torromex.appscomm.pedometer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.torromex.appscomm.pedometer.GlobalApp;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.model.SleepData;

import java.util.ArrayList;
import java.util.List;

/**
 * 睡眠数据
 */
public class SleepDao {

    /**
     * Passed to LogUtil.info as the log tag.
     */
    private static final Class TAG = SleepDao.class;
    /**
     * Built eagerly when the class loads, so GlobalApp.getInstance() must already return the
     * application context the first time SleepDao is touched.
     */
    private static SleepDao INSTANCE = new SleepDao();
    private DatabaseHelper dbHelper;
    private final String tableName = "tb_sleep";
    private Context context;

    private SleepDao() {
        dbHelper = new DatabaseHelper(GlobalApp.getInstance());
        context = GlobalApp.getInstance();
    }

    public static SleepDao getInstance() {
        return INSTANCE;
    }

    /**
     * The row of one record. The quality field is stored in the awaketime column, and
     * queryRecords reads it back from there.
     */
    private static ContentValues toValues(SleepData sleepData) {
        ContentValues values = new ContentValues();
        values.put("total", sleepData.totalSleep);
        values.put("awake", sleepData.awake);
        values.put("light", sleepData.light);
        values.put("deep", sleepData.deep);
        values.put("awaketime", sleepData.quality);
        values.put("detail", sleepData.detail);
        values.put("date", sleepData.date);
        values.put("flag", sleepData.flag);
        return values;
    }

    /**
     * 添加睡眠记录，已存在的记录不修改，返回新增记录的ID
     */
    public synchronized List<Long> insertSleepRecords(List<SleepData> sleepDatas) {

        // A null list returns null, but an empty list returns an empty list, so callers must
        // handle both.
        if (sleepDatas == null) return null;

        /**
         * 记录插入成功的ID
         */
        List<Long> result = new ArrayList<Long>();


        SQLiteDatabase db = null;
        // Guards endTransaction: if getWritableDatabase or beginTransaction throws, no transaction
        // is open and endTransaction must not be called.
        boolean isTransactionBegin = false;
        try {

            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            isTransactionBegin = true;
            for (SleepData sleepData : sleepDatas) {
                // The duplicate check uses detail only. A record with the same detail but
                // different totals or date is skipped, not updated.
                Cursor cursor = db.query(tableName, null, "detail = ?", new String[]{sleepData.detail}, null, null, null);

                ContentValues values = toValues(sleepData);

                if (cursor.getCount() > 0) {
                    //不允许修改，只允许新增
                    LogUtil.info(TAG, "该睡眠数据已存在,不需要新增/修改...!!!");
                } else {//添加
                    LogUtil.info(TAG, "新增睡眠数据(" + sleepData.toString() + ")");
                    // insert reports failure by returning -1 rather than throwing, so -1 can
                    // appear in the returned list.
                    long insertId = db.insert(tableName, null, values);
                    result.add(insertId);
                }

                cursor.close();
            }

            // If any iteration throws, this is skipped and endTransaction rolls back the whole
            // batch. result still holds the IDs collected before the failure.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        }

        /**
         * 关闭数据库
         */
        if (db != null) {
            // endTransaction commits only when setTransactionSuccessful ran, and it has to run
            // before close.
            if (isTransactionBegin) db.endTransaction();
            db.close();
        }

        return result;
    }

    /**
     * The delete and the re-insert run in one transaction. If the insert fails, the day's
     * previous records are kept.
     */
    public synchronized void replaceByDate(String date, List<SleepData> sleepDatas) {
        SQLiteDatabase db = null;
        boolean isTransactionBegin = false;
        try {

            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            isTransactionBegin = true;
            // Rows are deleted by date first, so a null or empty list simply clears the day.
            db.delete(tableName, "date=?", new String[]{date});
            if (sleepDatas != null) {
                for (SleepData sleepData : sleepDatas) {
                    // A row with the same detail under another date is moved to this date.
                    db.delete(tableName, "detail = ?", new String[]{sleepData.detail});
                    // insertOrThrow turns a failed row into an exception that skips
                    // setTransactionSuccessful. Plain insert would return -1 and the deletes would
                    // still be committed.
                    db.insertOrThrow(tableName, null, toValues(sleepData));
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        }

        /**
         * 关闭数据库
         */
        if (db != null) {
            if (isTransactionBegin) db.endTransaction();
            db.close();
        }
    }


    /**
     * 修改一条睡眠记录
     */
    public void updateSleepRecord(String detail, int total, int awake, int light, int deep, int flag, String date) {
        // Logs the flag value only. The flag, including -2, is stored exactly as it is passed in.
        LogUtil.info(TAG, "flag=" + flag + (flag == -2 ? "[未上传的数据，标记为上传中，并继续上传]" : ""));
        SQLiteDatabase db = null;
        boolean isTransactionBegin = false;
        try {

            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            isTransactionBegin = true;
            Cursor cursor;
            // With flag 0 the update runs only when a row with this detail currently has flag -1
            // or -2. Example: the stored row has flag 0 and the call passes flag 0, so the cursor
            // is empty and nothing changes. Any other flag updates whenever the detail exists.
            if (flag == 0) {
                cursor = db.query(tableName, null, "detail = ? and (flag = -1 or flag = -2)", new String[]{detail}, null, null, null);
                LogUtil.info(TAG, "查询flag = 0");
            } else {
                cursor = db.query(tableName, null, "detail = ?", new String[]{detail}, null, null, null);
            }

            // The awaketime column (quality) is not put here, so the update leaves it unchanged.
            ContentValues values = new ContentValues();
            values.put("total", total);
            values.put("awake", awake);
            values.put("light", light);
            values.put("deep", deep);
            values.put("detail", detail);
            values.put("date", date);
            values.put("flag", flag);

            if (cursor.getCount() > 0) {//修改
                LogUtil.info(TAG, "成功修改一笔睡眠记录(" + detail + ")");
                // The update matches every row with this detail, not only the rows the flag filter
                // selected.
                db.update(tableName, values, "detail = ?", new String[]{detail});

            } else {
                LogUtil.info(TAG, "该笔记录在数据库中不存在,请检查(" + detail + ")");
            }

            cursor.close();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        }

        /**
         * 关闭数据库
         */
        if (db != null) {
            if (isTransactionBegin) db.endTransaction();
            db.close();
        }
    }

    /**
     * 根据ID删除，ID为-1时删除所有
     */
    public synchronized void deleteById(int id) {
        SQLiteDatabase db = null;
        boolean isTransactionBegin = false;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            isTransactionBegin = true;

            // -1 means delete every row, so a single row whose _id is -1 cannot be deleted alone.
            if (id == -1) {
                db.delete(tableName, null, null);
            } else {
                db.delete(tableName, "_id=?", new String[]{"" + id});
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        }

        /**
         * 关闭数据库
         */
        if (db != null) {
            if (isTransactionBegin) db.endTransaction();
            db.close();
        }
    }

    /**
     * 根据IDs删除
     */
    public synchronized void deleteByIds(List<Long> ids) {

        // Each id opens its own database and transaction, so a failure partway leaves the earlier
        // deletions committed. IDs are narrowed from long to int.
        for (long id : ids) {
            deleteById((int) id);
        }
    }

    /**
     * 删除所有
     */
    public synchronized void deleteAll() {
        deleteById(-1);
    }

    /**
     * 查询某天的睡眠记录
     */
    public synchronized List<SleepData> querySleepRecords(String date) {
        // With a null endDate, queryRecords keeps only rows whose date string equals this one
        // exactly.
        return queryByDateRange(date, null);
    }

    /**
     * 查询date:2014-11-11 到date:2014-11-15 记录
     */
    public synchronized List<SleepData> queryByDateRange(String beginDate, String endDate) {
        return queryRecords(beginDate, endDate, null);
    }

    /**
     * detail不为空时按detail查询；否则beginDate为空时查询所有，
     * endDate为空时查询beginDate当天，都不为空时按日期范围查询
     */
    public synchronized List<SleepData> queryRecords(String beginDate, String endDate, String detail) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        List<SleepData> sleepDatas = new ArrayList<SleepData>();
        try {

            db = dbHelper.getReadableDatabase();

            // detail takes precedence, and both dates are ignored when it is non-empty.
            if (!TextUtils.isEmpty(detail)) {
                cursor = db.query(tableName, null, "detail = ?", new String[]{detail}, null, null, null);
            } else if (TextUtils.isEmpty(beginDate)) {
                // Returns all rows ordered by detail. The date queries have no ORDER BY.
                cursor = db.query(tableName, null, null, null, null, null, "detail");
            } else {
                if (TextUtils.isEmpty(endDate)) {
                    cursor = db.rawQuery("select * from tb_sleep where date = ?", new String[]{beginDate});
                } else {
                    // Bounds are inclusive and compared as text. This works only when dates share
                    // a fixed-width format like 2014-11-11, where string order equals calendar
                    // order: "2014-11-11" <= "2014-11-13" <= "2014-11-15".
                    cursor = db.rawQuery("select * from tb_sleep where date >= ? and date <= ? ", new String[]{beginDate, endDate});
                }
            }

            // Column indexes are looked up by name for every row.
            while (cursor.moveToNext()) {

                int _id = cursor.getInt(cursor.getColumnIndex("_id"));
                int sleeptime = cursor.getInt(cursor.getColumnIndex("total"));

                int awake = cursor.getInt(cursor.getColumnIndex("awake"));
                int light = cursor.getInt(cursor.getColumnIndex("light"));

                int deep = cursor.getInt(cursor.getColumnIndex("deep"));
                int quality = cursor.getInt(cursor.getColumnIndex("awaketime")); //睡眠深深浅浅次数

                String detail2 = cursor.getString(cursor.getColumnIndex("detail"));
                String date = cursor.getString(cursor.getColumnIndex("date"));
                int flag = cursor.getInt(cursor.getColumnIndex("flag"));

                SleepData sleepData = new SleepData(_id, sleeptime, awake, light, deep, quality, detail2, date, flag);
                sleepDatas.add(sleepData);
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        /**
         * 关闭数据库
         */
        if (db != null) db.close();


        // After an exception the list keeps the rows read before it, and it is never null.
        return sleepDatas;
    }

    /**
     * 查询未上传的数据
     */
    public List<SleepData> queryUnuploaded() {
        // Unlike most methods here, this one is not synchronized.
        SQLiteDatabase db = null;
        Cursor cursor = null;
        List<SleepData> sleepDatas = new ArrayList<SleepData>();
        try {

            db = dbHelper.getReadableDatabase();

            // Only flag -1 rows are returned. Rows marked -2 are not.
            String sql = "select * from tb_sleep where flag = -1";
            cursor = db.rawQuery(sql, null);

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    int _id = cursor.getInt(cursor.getColumnIndex("_id"));
                    int sleeptime = cursor.getInt(cursor.getColumnIndex("total"));

                    int awake = cursor.getInt(cursor.getColumnIndex("awake"));
                    int light = cursor.getInt(cursor.getColumnIndex("light"));

                    int deep = cursor.getInt(cursor.getColumnIndex("deep"));
                    int quality = cursor.getInt(cursor.getColumnIndex("awaketime")); //睡眠深深浅浅次数

                    String detail = cursor.getString(cursor.getColumnIndex("detail"));
                    String date = cursor.getString(cursor.getColumnIndex("date"));

                    // The flag is set to -1 directly because the query only returns rows with that
                    // flag.
                    SleepData sleepData = new SleepData(_id, sleeptime, awake, light, deep, quality, detail, date, -1);
                    sleepDatas.add(sleepData);
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        /**
         * 关闭数据库
         */
        if (db != null) db.close();


        return sleepDatas;
    }

    /**
     * 这天的睡眠情况（浅睡与深睡之和）
     */
    public synchronized int totalSleepMinutes(String date) {
        // Sums light + deep over every record of the day and leaves awake out. Example: records
        // (light 120, deep 90) and (light 30, deep 0) give 240, in whatever unit those columns
        // store.
        int totalSleepMinutes = 0;
        for (SleepData sleepData : querySleepRecords(date)) {
            totalSleepMinutes += sleepData.light + sleepData.deep;
        }
        return totalSleepMinutes;
    }


}
