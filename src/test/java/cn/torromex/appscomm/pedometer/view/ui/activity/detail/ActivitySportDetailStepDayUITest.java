/*
 * Checks that a step day chart for a date with nothing stored on the phone fetches that day from
 * the cloud. The record sits 800 days back, and the app calendar is set to that day so the page
 * opens on it. The 09:15 record of 500 steps must land in the hour-9 slot and make up the day
 * total.
 */
package cn.torromex.appscomm.pedometer.view.ui.activity.detail;

import org.junit.Test;

import java.util.Calendar;
import java.util.Locale;

import cn.torromex.appscomm.pedometer.AppTestSupport;
import cn.torromex.appscomm.pedometer.GlobalApp;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;

import static org.junit.Assert.assertEquals;

public class ActivitySportDetailStepDayUITest extends AppTestSupport {

    @Test
    public void aDayNotStoredIsFetchedWhenItsChartOpens() throws Exception {
        String email = newEmail();
        cloud.addAccount(email, "secret1");
        Calendar old = Calendar.getInstance();
        old.add(Calendar.DATE, -800);                  // outside the year the log-in sync fetches
        String day = String.format(Locale.US, "%tF", old);
        cloud.addRecords(email, "/v1/data/tracking/activities",
                "{\"values\":[{\"beginTime\":\"" + day + " 09:15:00\",\"steps\":500,\"distance\":350,\"calories\":20}]}");
        logIn(email, "secret1");
        GlobalApp.getInstance().getCalendar().setTime(old.getTime());
        show(ActivitySportDetailStepDayUI.class);
        ActivitySportDetailUI page = (ActivitySportDetailUI) DeviceHelper.currentUI;
        await(() -> "500".equals(page.sportDatasDay[9]));
        assertEquals(500, page.totalSportValue);
    }
}
