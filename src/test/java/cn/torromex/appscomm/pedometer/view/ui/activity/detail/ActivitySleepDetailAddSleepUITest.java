/*
 * Saves a sleep period entered by hand with the form's default times, then checks both ends. The
 * cloud account must gain exactly one sleep. The local record found by that sleep's end time must
 * carry the cloud's sleepId in its flag field, which ties the stored row to the uploaded one.
 */
package cn.torromex.appscomm.pedometer.view.ui.activity.detail;

import org.junit.Test;

import cn.torromex.appscomm.pedometer.AppTestSupport;
import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.database.SleepDao;
import cn.torromex.appscomm.pedometer.stubs.StandInCloud;
import cn.torromex.appscomm.pedometer.view.ui.activity.ActivityUI;

import static org.junit.Assert.assertEquals;

public class ActivitySleepDetailAddSleepUITest extends AppTestSupport {

    @Test
    public void aSleepAddedByHandIsStoredInTheCloudAndComesBack() throws Exception {
        String email = newEmail();
        cloud.addAccount(email, "secret1");
        logIn(email, "secret1");
        show(ActivitySleepDetailAddSleepUI.class);    // yesterday 22:00 to today 07:30 (or now)
        click(R.id.tv_title_right_save);
        awaitPage(ActivityUI.class);
        StandInCloud.Account account = cloud.account(email);
        assertEquals(1, account.sleeps.size());
        String day = account.sleeps.get(0).getString("endTime");
        assertEquals(account.sleeps.get(0).getInt("sleepId"), SleepDao.getInstance().querySleepRecords(day).get(0).flag);
    }
}
