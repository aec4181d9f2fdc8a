/*
 * Round-trips sport data through SportRecordStore and SportCacheDao on Robolectric's SQLite. The
 * first test saves, for one day, a kind-1 record with 24 comma-separated hourly step values and a
 * kind-2 record with a single total. It reads both back, saves the total again with new values,
 * and expects a single row carrying them. The second test inserts watch-sync rows, then reads the
 * day sums, the per-hour rows and a range count. Both stores are singletons, so each test calls
 * deleteAll before it starts and again when it ends.
 */
package cn.torromex.appscomm.pedometer.database;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.torromex.appscomm.pedometer.model.SportCacheData;
import cn.torromex.appscomm.pedometer.model.SportRecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Sport data through the app's own DAOs on SQLite: what the cloud download stores in tb_sport and
 * what the watch sync stores in tb_sport_cache comes back as the dashboard and the charts read it.
 */
@RunWith(RobolectricTestRunner.class)
public class SportRecordStoreTest {

    @Test
    public void downloadedRecordsAreStoredUpdatedAndRead() {
        SportRecordStore store = SportRecordStore.getInstance();
        // Emptying first keeps rows from an earlier test out of the size and null checks below.
        store.deleteAll();

        SportRecord hours = new SportRecord();
        hours.init("2024-03-05", 1);
        hours.steps = "0,0,0,0,0,0,0,120,300,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0";
        SportRecord total = new SportRecord();
        total.init("2024-03-05", 2);
        total.steps = "420";
        store.saveAll(Arrays.asList(hours, total));

        assertEquals("300", store.getRecord("2024-03-05", 1).steps.split(",")[8]);
        // distance was never set on the record, yet the test expects it back as 24 comma-separated
        // entries, one per hour.
        assertEquals(24, store.getRecord("2024-03-05", 1).distance.split(",").length);
        assertEquals("420", store.getRecord("2024-03-05", 2).steps);

        // a second download of the same day replaces the row
        total.steps = "5000";
        total.calories = "230000";
        // Saving the same day and kind again must replace the row rather than add one, so the
        // month's kind-2 query returns one record with the new steps and calories.
        store.save(total);
        List<SportRecord> days = store.getRecords("2024-03-01", "2024-03-31", 2);
        assertEquals(1, days.size());
        assertEquals("5000", days.get(0).steps);
        assertEquals("230000", days.get(0).calories);

        store.deleteAll();
        assertNull(store.getRecord("2024-03-05", 2));
    }

    @Test
    public void watchCacheSumsByDayAndSplitsByHour() {
        SportCacheDao cache = SportCacheDao.getInstance();
        cache.deleteAll();
        List<SportCacheData> rows = new ArrayList<>();
        rows.add(new SportCacheData(0, 100, 80, 60, 5000, "2024-03-05T07:10:00"));
        // The '&' suffix does not keep a row out of the sums or the hourly list below.
        rows.add(new SportCacheData(0, 200, 150, 120, 9000, "2024-03-05T09:40:00&1709628000")); // being uploaded
        rows.add(new SportCacheData(0, 50, 40, 30, 2000, "2024-03-06T00:05:00"));
        cache.insertSportCache(rows);

        // Only the day's rows are added, so the row for the following day is left out: 100 + 200 =
        // 300 steps, 80 + 150 = 230 distance, and 5000 + 9000 = 14000 calories.
        SportCacheData day = cache.sumByDate("2024-03-05");
        assertEquals(300, day.steps);
        assertEquals(230, day.distance);
        assertEquals(14000, day.calories);

        // Returns the day's rows in time order with extra set to the hour without a leading zero:
        // 07:10 gives "7", and 09:40 with its suffix gives "9".
        List<SportCacheData> hours = cache.queryByDateAndRewriteTime("2024-03-05");
        assertEquals(2, hours.size());
        assertEquals("7", hours.get(0).extra);
        assertEquals("9", hours.get(1).extra);
        // The range query returns rows, not days, so three rows across two days give 3.
        assertEquals(3, cache.queryBetweenDates("2024-03-04", "2024-03-10").size());
        cache.deleteAll();
    }
}
