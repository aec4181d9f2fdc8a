/*
 * Caches activity totals (steps, distance, duration, calories) in tb_sport_cache, keyed by the
 * time column, which holds the model's extra string. That string is either a time alone or a time
 * followed by "&" and a number, and the date helpers treat a nonzero number as marking the entry
 * as uploading. Writes open a writable database, run in a transaction and close it afterward. The
 * per-date helpers load every row with querySportCaches, parse the time with DateUtils, compare it
 * to the date through format 2, and then sum, collect or delete the matches by _id. Database
 * errors are caught and printed.
 */
package cn.torromex.appscomm.pedometer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.torromex.appscomm.pedometer.GlobalApp;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.model.SportCacheData;

import java.util.ArrayList;
import java.util.List;

/**
 * 活动数据
 */
public class SportCacheDao {

    /**
     * Passed to LogUtil.info as the log tag.
     */
    private static final Class TAG = SportCacheDao.class;
    /**
     * Created when the class loads, so the application context must already be available from
     * GlobalApp.
     */
    private static SportCacheDao INSTANCE = new SportCacheDao();
    private DatabaseHelper dbHelper;
    private final String tableName = "tb_sport_cache";
    private Context context;

    private SportCacheDao() {
        context = GlobalApp.getInstance();
        dbHelper = new DatabaseHelper(GlobalApp.getInstance());
    }

    public static SportCacheDao getInstance() {
        return INSTANCE;
    }


    /**
     * 获得这天上传中的运动情况，并删除其他日期上传中的缓存
     */
    public synchronized SportCacheData sumUploadedForDate(String date) {
        // Sums only the rows of this date whose extra has a nonzero number after "&". Every other
        // row with a nonzero number is deleted. Rows without "&", or with 0 after it, are neither
        // summed nor deleted. Example: "T&5" on this date is summed, "T&0" is ignored, and a row
        // of another day with "&7" is deleted.
        List<SportCacheData> sportCacheDatas = querySportCaches();

        SportCacheData sportCacheData = new SportCacheData();

        for (SportCacheData scd : sportCacheDatas) {
            String[] strings = scd.extra.split("&");
            // Only an exact two-part split sets the upload number. A string with two "&" gives
            // three parts and keeps 0.
            String time = strings[0];

            long lastUpoadTime = 0;
            if (strings.length == 2) {
                // Long.parseLong throws on a non-numeric part. This method has no catch, so the
                // exception reaches the caller.
                lastUpoadTime = Long.parseLong(strings[1]);
            }
            LogUtil.info("testCache上传中 time : " + time + " scd.time : " + scd.extra);
            // date must equal the DateUtils format-2 output exactly for the comparison to succeed.
            if (date.equals(DateUtils.formatDate(DateUtils.parseTime(time), 2)) && lastUpoadTime != 0) {
                LogUtil.info("testCache", "存在今天上传中的数据");
                sportCacheData.steps += scd.steps;
                sportCacheData.distance += scd.distance;
                sportCacheData.calories += scd.calories;
                sportCacheData.duration = sportCacheData.duration + scd.duration;
            } else {

                if (lastUpoadTime != 0) {
                    LogUtil.info("testCache",
                            "删除以前的上传中，因为手环显示的是今天的数据，就当该条数据已经成功上传了");
                    // deleteById opens its own database for each row while the loop walks the list
                    // already loaded. Re-entering the same monitor is allowed for synchronized
                    // methods.
                    deleteById(scd.id);
                }
            }
        }

        return sportCacheData;
    }

    /**
     * 删除指定日期上传中的缓存
     */
    public synchronized void deleteTodayCache(String date) {
        // Removes the rows that sumUploadedForDate would sum for this date, and keeps entries with
        // no upload number.
        List<SportCacheData> sportCacheDatas = querySportCaches();
        for (SportCacheData scd : sportCacheDatas) {
            String[] strings = scd.extra.split("&");
            String time = strings[0];
            long lastUploadTime = 0;
            if (strings.length == 2) {
                lastUploadTime = Long.parseLong(strings[1]);
            }
            LogUtil.info("testCache", "删除今天的缓存:" + lastUploadTime + " id : " + scd.id);
            if (date.equals(DateUtils.formatDate(DateUtils.parseTime(time), 2)) && lastUploadTime != 0) {
                deleteById(scd.id);
            }
        }
    }


    /**
     * 修改指定的sport_cache
     */
    public synchronized void updateSportCache(SportCacheData sportCacheData, String time) {
        // A null record returns without opening the database.
        if (sportCacheData == null) return;

        SQLiteDatabase db = null;
        boolean isTransactionBegin = false;
        try {

            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            isTransactionBegin = true;
            // Rows are found by the old time, but the update writes sportCacheData.extra into the
            // time column, so the row's key can change.
            Cursor cursor = db.query(tableName, new String[]{"_id"}, "time = ?", new String[]{time}, null, null, null);

            if (cursor.getCount() > 0) {
                ContentValues values = new ContentValues();
                values.put("step", sportCacheData.steps);
                values.put("distance", sportCacheData.distance);
                values.put("sporttime", sportCacheData.duration);
                values.put("calories", sportCacheData.calories);
                values.put("time", sportCacheData.extra);

                cursor.moveToFirst();
                // Only the first matching row is updated, even if several rows share the time.
                int id = cursor.getInt(0);
                LogUtil.info(TAG, "修改缓存运动数据(" + sportCacheData.toString() + ")");
                db.update(tableName, values, "_id=?", new String[]{"" + id});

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
     * 添加或修改运动缓存记录，返回新增记录的ID
     */
    public synchronized List<Long> insertSportCache(List<SportCacheData> sportCacheDatas) {

        // A null list returns null, and an empty list returns an empty list.
        if (sportCacheDatas == null) return null;

        /**
         * 记录插入成功的ID
         */
        List<Long> result = new ArrayList<Long>();


        SQLiteDatabase db = null;
        boolean isTransactionBegin = false;
        try {

            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            isTransactionBegin = true;
            for (SportCacheData sportCacheData : sportCacheDatas) {
                // Matches by extra. An existing row is overwritten with the new values even when
                // they are all zero.
                Cursor cursor = db.query(tableName, new String[]{"_id"}, "time = ?", new String[]{"" + sportCacheData.extra}, null, null, null);

                ContentValues values = new ContentValues();
                values.put("step", sportCacheData.steps);
                values.put("distance", sportCacheData.distance);
                values.put("sporttime", sportCacheData.duration);
                values.put("calories", sportCacheData.calories);
                values.put("time", sportCacheData.extra);

                if (cursor.getCount() > 0) {//修改
                    cursor.moveToFirst();
                    int id = cursor.getInt(0);
                    LogUtil.info(TAG, "修改运动数据(" + sportCacheData.toString() + ")");
                    db.update(tableName, values, "_id=?", new String[]{"" + id});

                } else {//添加
                    LogUtil.info(TAG, "新增运动数据(" + sportCacheData.toString() + ")");
                    //过滤掉0数据
                    if (sportCacheData.steps != 0 || sportCacheData.distance != 0 || sportCacheData.duration != 0 || sportCacheData.calories != 0) {
                        // insert returns -1 on failure instead of throwing, so -1 can appear in
                        // the result.
                        long insertId = db.insert(tableName, null, values);
                        result.add(insertId);
                    }
                }

                cursor.close();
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

        return result;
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

            // -1 deletes every row in the table.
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

        // Each id runs its own transaction and is narrowed from long to int. A null list throws
        // here because there is no catch.
        for (long id : ids) {
            deleteById((int) id);
        }
    }


    /**
     * 根据time删除
     */
    public synchronized int deleteByTime(String time) {
        int deleteCount = 0;

        LogUtil.info(TAG, "删除运动数据:" + time);

        SQLiteDatabase db = null;
        boolean isTransactionBegin = false;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            isTransactionBegin = true;

            // The match is exact, including any "&" suffix. A row stored as "T&5" is not removed
            // by "T". The count stays 0 if the delete throws.
            deleteCount = db.delete(tableName, "time = ?", new String[]{time});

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

        return deleteCount;
    }

    /**
     * 根据time前缀批量删除，始终返回0
     */
    public synchronized int deleteByTimePrefixes(List<String> times) {
        // Never changes, so the method always returns 0 whatever was removed.
        int deleteCount = 0;

        SQLiteDatabase db = null;
        boolean isTransactionBegin = false;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            isTransactionBegin = true;


            for (String time : times) {
                LogUtil.info(TAG, "删除运动数据:" + time);
                String sql = "delete from " + tableName + " where time like ?";

                // A trailing % is appended, so a prefix P removes P and every row starting with
                // it, including "P&5". Any % or _ inside P also acts as a LIKE wildcard.
                db.execSQL(sql, new Object[]{time + "%"});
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

        return deleteCount;
    }

    /**
     * 删除所有
     */
    public synchronized void deleteAll() {
        deleteById(-1);
    }

    /**
     * 查询所有运动记录
     */
    public synchronized List<SportCacheData> querySportCaches() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        List<SportCacheData> sportCacheDatas = new ArrayList<SportCacheData>();
        try {

            db = dbHelper.getReadableDatabase();

            // All rows, with no ORDER BY.
            String sql = "select * from " + tableName;
            cursor = db.rawQuery(sql, null);

            while (cursor.moveToNext()) {
                int _id = cursor.getInt(cursor.getColumnIndex("_id"));
                int steps = cursor.getInt(cursor.getColumnIndex("step"));

                int distance = cursor.getInt(cursor.getColumnIndex("distance"));
                int duration = cursor.getInt(cursor.getColumnIndex("sporttime"));

                int calories = cursor.getInt(cursor.getColumnIndex("calories"));
                // The time column is read into the model's extra field.
                String time = cursor.getString(cursor.getColumnIndex("time"));

                SportCacheData sportCacheData = new SportCacheData(_id, steps, distance, duration, calories, time);
                sportCacheDatas.add(sportCacheData);
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        /**
         * 关闭数据库
         */
        if (db != null) db.close();


        return sportCacheDatas;
    }

    /**
     * 获得这天的运动情况
     */
    public synchronized SportCacheData sumByDate(String date) {
        List<SportCacheData> sportCacheDatas = querySportCaches();

        SportCacheData sportCacheData = new SportCacheData();

        for (SportCacheData scd : sportCacheDatas) {
            // Only the part before "&" is parsed, so entries with or without an upload number are
            // all counted.
            String time = scd.extra.split("&")[0];
            LogUtil.info("testCachetime : " + time + " scd.time : " + scd.extra);
            if (date.equals(DateUtils.formatDate(DateUtils.parseTime(time), 2))) {
                sportCacheData.steps += scd.steps;
                sportCacheData.distance += scd.distance;
                sportCacheData.calories += scd.calories;
                sportCacheData.duration = sportCacheData.duration + scd.duration;
            }
        }

        return sportCacheData;
    }

    /**
     * 查询日期范围内的sport_cache，没有时返回null
     */
    public synchronized List<SportCacheData> queryBetweenDates(String beginDate, String endDate) {
        List<SportCacheData> sportCacheDatas = querySportCaches();

        // Stays null when no row falls in the range, so callers get null instead of an empty list.
        List<SportCacheData> betweenSportCacheDatas = null;

        for (SportCacheData scd : sportCacheDatas) {
            // The whole extra string, including any "&" part, is passed to parseTime here, unlike
            // sumByDate.
            String time = DateUtils.formatDate(DateUtils.parseTime(scd.extra), 2);
            // Both bounds are inclusive and compared as strings, so they need the same format as
            // DateUtils format 2.
            if ((time.compareTo(beginDate) >= 0) && (time.compareTo(endDate) <= 0)) {
                if (betweenSportCacheDatas == null) {
                    betweenSportCacheDatas = new ArrayList<SportCacheData>();
                }
                betweenSportCacheDatas.add(scd);
            }
        }

        return betweenSportCacheDatas;
    }

    /**
     * 查询指定date的sport_cache
     * 注意：这个date是按天的，2014-11-10
     */
    public synchronized List<SportCacheData> queryByDateAndRewriteTime(String date) {
        List<SportCacheData> sportCacheDatas = querySportCaches();

        List<SportCacheData> tempSportCacheDatas = null;

        for (SportCacheData sportCacheData : sportCacheDatas) {

            // The whole extra string is parsed here, as in queryBetweenDates.
            long longTime = DateUtils.parseTime(sportCacheData.extra);

            if (date.equals(DateUtils.formatDate(longTime, 2))) {
                if (tempSportCacheDatas == null) {
                    tempSportCacheDatas = new ArrayList<SportCacheData>();
                }

                // Rewrites extra on the returned object only, using format 18. The objects come
                // from a fresh query, so the stored rows keep their original time.
                sportCacheData.extra = DateUtils.formatDate(longTime, 18);
                tempSportCacheDatas.add(sportCacheData);
            }
        }

        return tempSportCacheDatas;
    }
}
