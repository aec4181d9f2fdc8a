package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import cn.torromex.appscomm.pedometer.AppTestSupport;
import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.SpConfig;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Settings pages that ask, confirm or report through DialogHelper. */
public class SettingDialogsTest extends AppTestSupport {

    @Test
    public void aChangedEmailIsConfirmedBackOnTheProfile() {
        String email = newEmail();
        String changed = newEmail();
        cloud.addAccount(email, "secret1");
        logIn(email, "secret1");
        show(SettingChangeEmailUI.class);
        type(R.id.et_new_email, changed);
        click(R.id.tv_title_right_save);
        awaitPage(SettingMyProfileUI.class);
        assertEquals(changed, SpConfig.getValue("email", 1));
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_title);
        assertEquals(string(R.string.s_email_has_been_updated), title.getText().toString());
    }

    @Test
    public void unbindingAsksFirst() {
        SpConfig.putValue("watch_ID", "W1");
        SpConfig.putValue("device_name", "TorroMex3");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        show(SettingConnBindUnbindUI.class);
        click(R.id.tv_setting_conn_unbind_next);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.s_setting_conn_unbind_tip), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", SpConfig.getValue("watch_ID", 1));
    }

    @Test
    public void aWatchIdFixWithoutAnIdOffersToTryAgain() {
        show(SettingHelpFixTypeHomePageFixSNUI.class);
        click(R.id.tv_setting_help_fix_type_home_page_fix_sn_next);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.s_setting_help_fix_type_home_page_sn_fix_faild), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SettingHelpFixTypeHomePageFixSNUI.class, DeviceHelper.currentUI.getClass());
    }
}
