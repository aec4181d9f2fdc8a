/*
 * Stores reminders in tb_reminder, each row holding type, hour, min, a cycle bitmask, an on/off
 * status and content text. saveReminders and saveReminder treat hour, minute and cycle together as
 * a reminder's identity, updating the matching row in place or inserting a new one. updateReminder
 * addresses a row by _id instead. hasConflict checks whether another reminder at the same time
 * shares any of the low seven cycle bits, and the delete, count and list methods clear or read the
 * table. Each call opens its own database from a DatabaseHelper built on the constructor's Context
 * and closes it before returning; exceptions are printed and swallowed, so failures appear only as
 * defaults such as 0, an empty list or false.
 */
package cn.torromex.appscomm.pedometer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.model.ReminderData;

import java.util.ArrayList;
import java.util.List;

public class ReminderDao {
    private static final Class TAG = ReminderDao.class;
    private DatabaseHelper helper;
    private Context context;

    /**
     * Each instance builds its own DatabaseHelper from the given context.
     */
    public ReminderDao(Context context) {
        this.helper = new DatabaseHelper(context);
        this.context = context;
    }

    /**
     * Upserts the whole list in one transaction. A row matches when hour, min and cycle all equal
     * the item's, so two items with the same time and cycle end as one row carrying the later
     * item's type, status and content. Any exception skips setTransactionSuccessful, so
     * endTransaction rolls back every item.
     */
    public void saveReminders(List<ReminderData> dataList) {
        if (dataList != null) {
            boolean transactionSuccessful = true;
            SQLiteDatabase db = null;
            try {
                db = helper.getWritableDatabase();
                db.beginTransaction();
                try {
                    for (ReminderData item : dataList) {
                        // Only _id is projected, which is why the id is read later with getInt(0).
                        // The match ignores type, so reminders of different types at the same time
                        // and cycle share one row.
                        Cursor cursor = db.query("tb_reminder", new String[]{"_id"}, "hour=? and min=? and cycle=?",
                                new String[]{"" + item.hour, "" + item.minute, "" + item.repeat}, null, null, null);
                        ContentValues values = new ContentValues();
                        values.put("type", item.type);
                        values.put("hour", item.hour);
                        values.put("min", item.minute);
                        values.put("cycle", item.repeat);
                        // Stores enabled as 1 or 0 so that it round-trips through getAll.
                        values.put("status", item.enabled ? 1 : 0);
                        values.put("content", item.content);

                        if (cursor.getCount() > 0) {
                            //说明是要更新数据
                            cursor.moveToFirst();
                            int reminderId = cursor.getInt(0);
                            LogUtil.info(TAG, "\u4fee\u6539\u63d0\u9192(" + item.toString() + ")");
                            // Every column except _id is rewritten, so the existing id is kept.
                            db.update("tb_reminder", values, "_id=?", new String[]{"" + reminderId});
                        } else {
                            //说明是要添加数据
                            LogUtil.info(TAG, "\u65b0\u589e\u63d0\u9192(" + item.toString() + ")");
                            db.insert("tb_reminder", null, values);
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
     * Single-item form of saveReminders, with the same hour, min and cycle matching; a null
     * reminder does nothing.
     */
    public void saveReminder(ReminderData reminder) {
        if (reminder != null) {
            boolean transactionSuccessful = true;
            SQLiteDatabase db = null;
            try {
                db = helper.getWritableDatabase();
                db.beginTransaction();
                try {
                    Cursor cursor = db.query("tb_reminder", new String[]{"_id"}, "hour=? and min=? and cycle=?",
                            new String[]{"" + reminder.hour, "" + reminder.minute, "" + reminder.repeat}, null, null, null);
                    ContentValues values = new ContentValues();
                    values.put("type", reminder.type);
                    values.put("hour", reminder.hour);
                    values.put("min", reminder.minute);
                    values.put("cycle", reminder.repeat);
                    values.put("status", reminder.enabled ? 1 : 0);
                    values.put("content", reminder.content);

                    if (cursor.getCount() > 0) {
                        //说明是要更新数据
                        cursor.moveToFirst();
                        int reminderId = cursor.getInt(0);
                        LogUtil.info(TAG, "\u4fee\u6539\u63d0\u9192(" + reminder.toString() + ")");
                        db.update("tb_reminder", values, "_id=?", new String[]{"" + reminderId});
                    } else {
                        //说明是要添加数据
                        LogUtil.info(TAG, "\u65b0\u589e\u63d0\u9192(" + reminder.toString() + ")");
                        db.insert("tb_reminder", null, values);
                    }
                    cursor.close();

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
     * -1 clears the whole table, which is what deleteAll passes; any other value deletes only the
     * row with that _id.
     */
    public void deleteById(int reminderId) {
        boolean transactionSuccessful = true;
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            db.beginTransaction();
            try {
                if (reminderId == -1) {
                    db.delete("tb_reminder", null, null);
                } else {
                    db.delete("tb_reminder", "_id=?", new String[]{"" + reminderId});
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

    public void deleteAll() {
        deleteById(-1);
    }

    /**
     * Counts by fetching every row and reading the cursor's count; returns 0 if the database
     * cannot be opened or the query fails.
     */
    public int getCount() {
        int result = 0;

        SQLiteDatabase db = null;
        try {
            db = helper.getReadableDatabase();
            Cursor cursor = db.query("tb_reminder", null, null, null, null, null, null);
            result = cursor.getCount();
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
     * Returns every reminder with its stored _id in the order the table yields them, or an empty
     * list on failure, never null.
     */
    public List<ReminderData> getAll() {
        List<ReminderData> result = new ArrayList<>();

        SQLiteDatabase db = null;
        try {
            db = helper.getReadableDatabase();
            Cursor cursor = db.query("tb_reminder", null, null, null, null, null, null);
            while (cursor.moveToNext()) {
                int reminderId = cursor.getInt(cursor.getColumnIndex("_id"));
                int type = cursor.getInt(cursor.getColumnIndex("type"));
                int hour = cursor.getInt(cursor.getColumnIndex("hour"));
                int minute = cursor.getInt(cursor.getColumnIndex("min"));
                int cycle = cursor.getInt(cursor.getColumnIndex("cycle"));
                // Any non-zero status, not only 1, reads as enabled.
                boolean enabled = cursor.getInt(cursor.getColumnIndex("status")) != 0 ? true : false;
                String content = cursor.getString(cursor.getColumnIndex("content"));
                ReminderData reminderData = new ReminderData(reminderId, type, hour, minute, cycle, enabled, content);
                result.add(reminderData);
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
     * Returns true when some stored reminder at the same hour and minute shares at least one of
     * the seven low bits of targetWeek in its cycle. The row with targetReminderId is excluded
     * unless that id is -1. Type and status are ignored, so a disabled reminder still counts as a
     * conflict. Returns false when no such row exists or the query fails.
     */
    public boolean hasConflict(int targetHour, int targetMinute, int targetWeek, int targetReminderId) {
        SQLiteDatabase db = null;
        try {
            db = helper.getReadableDatabase();

            Cursor results = null;
            // Pass -1 to check a new reminder against all rows; pass an edited reminder's id so it
            // does not clash with its own stored row.
            if (targetReminderId == -1) {
                // 不排除任何提醒
                results = db.query("tb_reminder", null, "hour=? and min=?", new String[]{"" + targetHour, "" + targetMinute}, null, null, null);
            } else {
                // 排除指定id的提醒
                results = db.query("tb_reminder", null, "hour=? and min=? and _id!=?", new String[]{"" + targetHour, "" + targetMinute, "" + targetReminderId}, null, null, null);
            }

            LogUtil.info(TAG, "\u67e5\u5230" + results.getCount() + "\u6761\u63d0\u9192...");
            while (results.moveToNext()) {
                int reminderId = results.getInt(results.getColumnIndex("_id"));
                int type = results.getInt(results.getColumnIndex("type"));
                int cycle = results.getInt(results.getColumnIndex("cycle"));

                //根据当前选择包含的日子与数据库中的日子进行对比，如果出现相同的就直接返回true，存在重复
                int oneDay = 1;  //   0000 0001
                // The nested loops compare bit i of targetWeek with bit j of cycle and succeed
                // only at i == j, which amounts to testing targetWeek & cycle over bits 0 to 6.
                // For example, targetWeek 0b101 (bits 0 and 2) against cycle 0b100 matches at i =
                // 2, j = 2 and returns true, while cycle 0b010 shares no bit and the next row is
                // checked. Bits 7 and above are never examined.
                for (int i = 0; i < 7; i++) {
                    //验证当前的这个i是不是cycle里面包含的
                    if ((targetWeek & oneDay) > 0) {
                        LogUtil.info(TAG, "\u5f53\u524d\u9009\u62e9\u5305\u542b\u7684\u5468\u671f:" + i);
                        //如果包含那么就要去查看数据库中的cycle属性是不是也有包含,如果也有包含，那么就代表日子有冲突了
                        int oneDay0 = 1;
                        for (int j = 0; j < 7; j++) {
                            if ((cycle & oneDay0) > 0) {
                                LogUtil.info(TAG, "\u6570\u636e\u5e93\u4e2d\u5305\u542b\u7684\u5468\u671f:" + j);
                                if (i == j) {
                                    //代表库里面的这个日子与当前添加的日子重复了
                                    results.close();
                                    if (db != null) {
                                        db.close();
                                    }
                                    return true;
                                }
                            }
                            oneDay0 = oneDay0 << 1;
                        }
                        LogUtil.error((Object) TAG, ">>>>>>" + i);
                    }
                    oneDay = oneDay << 1;
                }

            }

            results.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (db != null) {
            db.close();
        }
        return false;
    }

    /**
     * Overwrites every column of the row with this _id using newReminder's values; reminderId, not
     * newReminder.reminderId, decides which row changes. If no row has that id, nothing is
     * inserted and the transaction still commits. Putting _id into values rewrites it with the
     * same number.
     */
    public void updateReminder(int reminderId, ReminderData newReminder) {

        boolean transactionSuccessful = true;
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put("_id", reminderId);
                values.put("type", newReminder.type);
                values.put("hour", newReminder.hour);
                values.put("min", newReminder.minute);
                values.put("cycle", newReminder.repeat);
                values.put("status", newReminder.enabled ? 1 : 0);
                values.put("content", newReminder.content);
                db.update("tb_reminder", values, "_id=?", new String[]{"" + reminderId});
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

    public void updateReminder(ReminderData targetReminder) {
        // The reminder's own reminderId selects the row to overwrite.
        updateReminder(targetReminder.reminderId, targetReminder);
    }
}
