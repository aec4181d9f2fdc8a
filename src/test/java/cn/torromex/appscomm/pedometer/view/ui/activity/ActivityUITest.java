package cn.torromex.appscomm.pedometer.view.ui.activity;

import org.junit.Test;

import cn.torromex.appscomm.pedometer.AppTestSupport;
import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.view.ui.activity.detail.ActivitySportDetailStepDayUI;

import static org.junit.Assert.assertEquals;

public class ActivityUITest extends AppTestSupport {

    @Test
    public void bothShareIconsOpenTheShareCard() {
        show(ActivityUI.class);
        click(R.id.iv_activity_share);
        assertEquals(ActivityShareUI.class, DeviceHelper.currentUI.getClass());
        show(ActivitySportDetailStepDayUI.class);
        click(R.id.iv_title_right_share);
        assertEquals(ActivityShareUI.class, DeviceHelper.currentUI.getClass());
    }
}
