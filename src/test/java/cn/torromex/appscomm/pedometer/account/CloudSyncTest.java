/*
 * Checks that sport, heart-rate and sleep records read from a paired watch reach the cloud, that
 * an account's cloud history is stored locally after log-in, and that day, sleep, heart-rate and
 * firmware downloads stop after failing answers. beforeStart seeds the watch with records and logs
 * in, but only for tests whose name starts with "records". The cloud's request log is shared by
 * all tests, so count is read before a test's own requests and the difference is asserted. Each
 * test resets the sync singletons it drives before it uses them.
 */
package cn.torromex.appscomm.pedometer.account;

import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

import cn.torromex.appscomm.pedometer.AppTestSupport;
import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.bluetooth.BluetoothUtil;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.database.HeartRateDao;
import cn.torromex.appscomm.pedometer.database.SleepDao;
import cn.torromex.appscomm.pedometer.database.SportCacheDao;
import cn.torromex.appscomm.pedometer.database.SportRecordStore;
import cn.torromex.appscomm.pedometer.model.SportCacheData;
import cn.torromex.appscomm.pedometer.stubs.StandInCloud;
import cn.torromex.appscomm.pedometer.stubs.StandInWatch;
import cn.torromex.appscomm.pedometer.view.ui.activity.ActivityUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The records a watch sync brings go up to the cloud; after log-in the history comes down. */
public class CloudSyncTest extends AppTestSupport {
    /**
     * beforeStart reads the running test's name from this rule to decide whether to seed the
     * watch.
     */
    @Rule
    public final TestName name = new TestName();
    /**
     * Set only for the "records" tests and null in the others.
     */
    private StandInWatch watch;
    /**
     * Account that autoLogInWithPaired created; only set alongside watch.
     */
    private String email;

    @Override
    protected void beforeStart() {
        // Only the upload test needs a seeded watch and a logged-in account.
        // historyComesDownAfterLogIn logs in by itself, and the other tests rely on no one being
        // logged in.
        if (name.getMethodName().startsWith("records")) {
            SportCacheDao.getInstance().deleteAll();             // records a former test synced
            SleepDao.getInstance().deleteAll();
            HeartRateDao.getInstance().deleteAll();
            BluetoothUtil.getInstance().stopService();          // no link left from a former test
            watch = watch("TorroMex3 HR");
            // Today's midnight in epoch seconds in the system zone, so every seeded record falls
            // on the day that day(0) names.
            long midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
            // A 08:00 record whose 1200 is read back from hour slot 8 of today's uploaded
            // activity.
            watch.addSport(midnight + 8 * 3600, 1200, 900, 50000, 15);
            // Heart rates are expected under their minute of the day: 08:00 is minute 480, 00:55
            // is minute 55 and 00:05 is minute 5.
            watch.addHeartRate(midnight + 8 * 3600, 72);
            watch.addHeartRate(midnight + 55 * 60, 70);          // 5-minute segments 11 and 1 of the day
            watch.addHeartRate(midnight + 5 * 60, 80);
            watch.addSleep(midnight - 3600, 16);                // in bed 23:00, light, deep, light, up 07:00
            watch.addSleep(midnight - 3600, 1);
            // Deep sleep runs from 01:00 to 04:00, which gives the 180 minutes of deepDuration
            // that the upload test expects.
            watch.addSleep(midnight + 3600, 0);
            watch.addSleep(midnight + 4 * 3600, 1);
            watch.addSleep(midnight + 7 * 3600, 17);
            email = autoLogInWithPaired(watch);
        }
    }

    /**
     * ISO date of today plus offset; day(-2) is the date two days ago.
     */
    private static String day(int offset) {
        return LocalDate.now().plusDays(offset).toString();
    }

    /**
     * Counts every request the cloud has logged whose text contains part, including requests from
     * earlier tests.
     */
    private static int count(String part) {
        return (int) cloud.requests().stream().filter(r -> r.contains(part)).count();
    }

    @Test
    public void recordsGoToTheCloudAfterAWatchSync() throws Exception {
        awaitPage(ActivityUI.class);
        // The step goal arrives from the watch in hundreds, so 120 would be stored as 12000.
        // Waiting for it shows the reads made on connect have finished before the sync is pulled.
        await(() -> BluetoothUtil.getInstance().isReady() && (int) SpConfig.getValue("goal_step", 2) == watch.goals[0] * 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // the first reads are done
        // Pulling down the sync layout starts a watch sync, and the upload follows it.
        pullDown(R.id.srl_activity_sync);
        String today = day(0);
        StandInCloud.Account account = cloud.account(email);
        // Waits for all three kinds to reach the account, and for the local sleep record to get
        // its nonzero flag.
        await(() -> account.sleeps.size() == 1 && account.heart.containsKey(today) && account.activity.containsKey(today)
                && SleepDao.getInstance().querySleepRecords(today).get(0).flag > 0);     // the cloud's sleep id
        assertEquals(1200, account.activity.get(today)[0][8]);
        // Minute 8 * 60 = 480 holds the 08:00 reading.
        assertEquals(Integer.valueOf(72), account.heart.get(today).get(8 * 60));
        assertEquals(Integer.valueOf(70), account.heart.get(today).get(55));
        assertEquals(Integer.valueOf(80), account.heart.get(today).get(5));
        assertEquals(180, account.sleeps.get(0).getInt("deepDuration"));
        // Once uploaded, the cache is emptied. Both null and an empty list are accepted as the
        // result of an empty query.
        List<SportCacheData> left = SportCacheDao.getInstance().querySportCaches();
        assertTrue(left == null || left.isEmpty());
    }

    @Test
    public void historyComesDownAfterLogIn() throws Exception {
        // A fresh account, so only the records added below can come down.
        String email = newEmail();
        cloud.addAccount(email, "secret1");
        String day = day(-2);
        // One 09:00 step record and one 10:00 heart record with avgRate 70, two days back.
        cloud.addRecords(email, "/v1/data/tracking/activities", "{\"values\":[{\"beginTime\":\"" + day + " 09:00:00\","
                + "\"steps\":500,\"distance\":350,\"calories\":20},{\"beginTime\":\"" + day + " 10:00:00\",\"avgRate\":70}]}");
        cloud.addRecords(email, "/v1/data/sleep", "{\"details\":[{\"time\":\"" + day + " 01:00:00\",\"type\":\"BEGIN\"},"
                + "{\"time\":\"" + day + " 01:00:00\",\"type\":\"DEEP\"},{\"time\":\"" + day + " 06:00:00\",\"type\":\"END\"}]}");
        logIn(email, "secret1");
        // queryByDate is called a second time only after the null check, so reading heartRate
        // cannot fail on a missing row.
        await(() -> SportRecordStore.getInstance().getRecord(day, 1) != null
                && !SleepDao.getInstance().querySleepRecords(day).isEmpty() && HeartRateDao.getInstance().queryByDate(day) != null
                && HeartRateDao.getInstance().queryByDate(day).heartRate == 70);
        assertEquals("500", SportRecordStore.getInstance().getRecord(day, 2).steps);
        assertEquals(300, SleepDao.getInstance().querySleepRecords(day).get(0).deep);
    }

    /** An hourly answer with no days still completes the day download; a failed answer ends the sync. */
    @Test
    public void daySyncEndsOnAnEmptyOrAFailedAnswer() {
        DataSyncManager sync = DataSyncManager.getInstance();
        // Clears a downloading state left on the singleton by an earlier test.
        sync.clearDownloading();
        sync.startSync(day(0));                             // no one is logged in: the cloud refuses the summary
        await(() -> !sync.downloading);

        // Sets up a one-day download in progress: steps and distance are done and calories are
        // still pending.
        sync.maxDate = day(0);
        sync.minDate = day(-1);
        sync.downloading = true;
        sync.stepsDone = true;
        sync.distanceDone = true;
        sync.caloriesDone = false;
        // Answer code 0 with an empty array for the last pending part must still finish the
        // download.
        new HourlyCallback(sync, "CAL/").onNetHttpResultCallBack(0, "[]");
        await(() -> !sync.downloading);                     // the day save ran

        sync.downloading = true;
        // Code -1 ends the sync at once, so the assertion runs without waiting.
        new HourlyCallback(sync, "STEPS/").onNetHttpResultCallBack(-1, "request_error");
        assertFalse(sync.downloading);
    }

    /** With no one logged in every download fails: each is sent three times, then its sync ends. */
    @Test
    public void downloadsThatKeepFailingAreRetriedTwiceThenEnd() throws InterruptedException {
        // Counts taken before this test's requests, since the log carries requests from earlier
        // tests.
        int sleeps = count("/v1/data/sleep/"), months = count("/daily/AVGRATE/"), minutes = count("/minute/AVGRATE/");
        int checks = count("/firmware/last/torromex3"), files = count("/firmware/file/");
        SleepSyncManager sleep = SleepSyncManager.getInstance();
        // stopSync clears any sync left running, so loadDateRange starts from a new state.
        sleep.stopSync();
        sleep.loadDateRange(day(0));
        await(() -> !sleep.syncing);
        HeartRateSyncManager rates = HeartRateSyncManager.getInstance();
        rates.stopSync();
        rates.loadDateRange(day(0));
        await(() -> !rates.syncing);
        rates.retryCount = 0;                               // a day request of a new sync
        rates.syncing = true;
        rates.requestMinuteRates(day(-1));
        await(() -> !rates.syncing);

        // Resets the counter that forceUpgradeDevice's retries use.
        FirmwareUpdater.getInstance().retryCount = 0;
        FirmwareUpdater.getInstance().forceUpgradeDevice("TorroMex3");   // the bind page's check
        await(() -> DeviceHelper.lastPosition == 1);        // given up: no forced upgrade
        // The cached name is set to a firmware file path on the cloud, whose requests are counted
        // under "/firmware/file/".
        DeviceHelper.deviceNameCache = "https://api.wearsync.example/v1/firmware/file/torromex3/t.zip";
        FirmwareUpdater.getInstance().checkLatestFirmware();    // a forced download
        await(() -> count("/firmware/file/") >= files + 3);
        // The retries run off the main thread, so real sleeps between idle passes leave room for a
        // fourth request to show up.
        for (int i = 0; i < 20; i++) {                      // time for a fourth, which must not come
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        // Each count is one first request plus two retries, which makes 3.
        assertEquals(3, count("/v1/data/sleep/") - sleeps);
        assertEquals(3, count("/daily/AVGRATE/") - months);
        assertEquals(3, count("/minute/AVGRATE/") - minutes);
        assertEquals(3, count("/firmware/last/torromex3") - checks);
        assertEquals(3, count("/firmware/file/") - files);
    }
}
