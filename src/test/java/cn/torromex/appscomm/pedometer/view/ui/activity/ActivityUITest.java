package cn.torromex.appscomm.pedometer.view.ui.activity;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import cn.torromex.appscomm.pedometer.AppTestSupport;
import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.view.ui.activity.detail.ActivitySportDetailStepDayUI;
import cn.torromex.appscomm.pedometer.widget.ChangeEmailView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

    /** An account whose address is not validated: the dashboard offers to change it, then mails the new one. */
    @Test
    public void theValidationPromptChangesTheAddressAndMailsItAgain() {
        String email = newEmail();
        String changed = newEmail();
        cloud.addAccount(email, "secret1");
        logIn(email, "secret1");
        DeviceHelper.gpsPromptShown = false;
        DeviceHelper.bluetoothPromptShown = false;
        show(ActivityUI.class);
        press(R.id.bt_dialog_negative_button);          // not now: change the address
        press(R.id.bt_dialog_positive_button);          // yes, change it
        Dialog dialog = ShadowDialog.getLatestDialog();
        ChangeEmailView input = (ChangeEmailView) ((android.view.ViewGroup) dialog.findViewById(R.id.rl_dialog_content)).getChildAt(0);
        ((EditText) input.getChildAt(1)).setText(" " + changed + " ");
        press(R.id.bt_dialog_positive_button);
        await(() -> String.format(string(R.string.s_confirm_email), changed).equals(dialogTitle()));
        assertEquals(changed, SpConfig.getValue("email", 1));
        assertTrue(cloud.mails().contains("validate " + changed));
    }

    private static void press(int button) {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

}
