/*
 * Chooses a horizontal watch face and checks the eight setting bytes written to the watch. It then
 * reopens the page with a different stored index, to show that the mark follows the watch.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import org.junit.Test;

import cn.torromex.appscomm.pedometer.AppTestSupport;
import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.stubs.StandInWatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SettingWatchFacesUITest extends AppTestSupport {

    private StandInWatch watch;

    @Override
    protected void beforeStart() {
        watch = boundWatch("TorroMex3");
    }

    /**
     * A face counts as marked when its enabled icon's background was created from the select
     * mipmap.
     */
    private boolean marked(int face) {
        return shadowOf(view(face).findViewById(R.id.iv_watch_faces_enabled).getBackground()).getCreatedFromResId()
                == R.mipmap.setting_watch_faces_select;
    }

    @Test
    public void aChosenFaceGoesToTheWatchAndComesBack() {
        linkOnDashboard();
        show(SettingWatchFacesUI.class);
        click(R.id.ll_setting_WF_horizontal);
        click(R.id.wfi_setting_WF_horizontal_icon4);
        await(() -> string(R.string.s_public_successful).equals(toast()));
        // date format, time format, battery, lunar, screen (0 horizontal), background, sport data, user name
        assertArrayEquals(new byte[]{5, 2, 0, 0, 0, 0, 0, 0}, watch.setting(0x05));

        // Stored index 2 differs from the face chosen, so the mark on icon 4 must come from the
        // watch.
        SpConfig.putValue("watch_face_index", 2);
        show(SettingUI.class);
        show(SettingWatchFacesUI.class);
        await(() -> marked(R.id.wfi_setting_WF_horizontal_icon4));
        assertEquals(false, marked(R.id.wfi_setting_WF_vertical_icon3));
    }
}
