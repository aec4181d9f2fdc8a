package cn.torromex.appscomm.pedometer.account;

import org.junit.Test;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import cn.torromex.appscomm.pedometer.AppTestSupport;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.database.HeartRateDao;
import cn.torromex.appscomm.pedometer.database.SleepDao;
import cn.torromex.appscomm.pedometer.database.SportCacheDao;
import cn.torromex.appscomm.pedometer.database.SportRecordStore;
import cn.torromex.appscomm.pedometer.model.SleepData;
import cn.torromex.appscomm.pedometer.model.SportCacheData;
import cn.torromex.appscomm.pedometer.stubs.StandInCloud;
import cn.torromex.appscomm.pedometer.view.ui.activity.ActivityUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CloudSyncTest extends AppTestSupport {

    private static String day(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, offset);
        return String.format(Locale.US, "%tF", calendar);
    }

    private static String sleep(String end) {
        return day(-1) + "T23:00:00&BEGIN," + day(-1) + "T23:00:00&DEEP," + end + "T03:00:00&LIGHT," + end + "T07:00:00&END,";
    }

    @Test
    public void recordsGoToTheCloudAfterAWatchSync() {
        String email = newEmail();
        cloud.addAccount(email, "secret1");
        logIn(email, "secret1");
        String today = day(0);
        SportCacheDao.getInstance().insertSportCache(Collections.singletonList(new SportCacheData(0, 120, 90, 10, 7, today + " 08:00:00")));
        SleepDao.getInstance().insertSleepRecords(Collections.singletonList(new SleepData(480, 0, 240, 240, 1, sleep(today), today, -1)));
        HeartRateDao.getInstance().saveSubmits(Collections.singletonMap(today, "12&75,"));
        show(ActivityUI.class);
        DeviceHelper.currentUI.mHandler.sendEmptyMessage(0);    // the watch sync has finished
        StandInCloud.Account account = cloud.account(email);
        await(() -> cloud.requests().contains("GET prod-api.fitness.example/v1/data/tracking/activities/summary/" + today + "/1d")
                && account.sleeps.size() == 1 && account.heart.containsKey(today));
        assertEquals(120, account.activity.get(today)[0][8]);
        assertEquals(Integer.valueOf(75), account.heart.get(today).get(60));
        List<SportCacheData> left = SportCacheDao.getInstance().querySportCaches();
        assertTrue(left == null || left.isEmpty());
        await(() -> SleepDao.getInstance().querySleepRecords(today).get(0).flag > 0);   // the cloud's sleep id
    }

    @Test
    public void historyComesDownAfterLogIn() throws Exception {
        String email = newEmail();
        cloud.addAccount(email, "secret1");
        String day = day(-2);
        cloud.addRecords(email, "/v1/data/tracking/activities", "{\"values\":[{\"beginTime\":\"" + day + " 09:00:00\","
                + "\"steps\":500,\"distance\":350,\"calories\":20},{\"beginTime\":\"" + day + " 10:00:00\",\"avgRate\":70}]}");
        cloud.addRecords(email, "/v1/data/sleep", "{\"details\":[{\"time\":\"" + day + " 01:00:00\",\"type\":\"BEGIN\"},"
                + "{\"time\":\"" + day + " 01:00:00\",\"type\":\"DEEP\"},{\"time\":\"" + day + " 06:00:00\",\"type\":\"END\"}]}");
        logIn(email, "secret1");
        await(() -> SportRecordStore.getInstance().getRecord(day, 1) != null
                && !SleepDao.getInstance().querySleepRecords(day).isEmpty() && HeartRateDao.getInstance().queryByDate(day) != null
                && HeartRateDao.getInstance().queryByDate(day).heartRate == 70);
        assertEquals("500", SportRecordStore.getInstance().getRecord(day, 2).steps);
        assertEquals(300, SleepDao.getInstance().querySleepRecords(day).get(0).deep);
    }
}
