/*
 * Logs in, logs out from the settings page by confirming the dialog, and checks that the app
 * returns to the login page with auto-login off.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.torromex.appscomm.pedometer.AppTestSupport;
import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.view.ui.LoginUI;

import static org.junit.Assert.assertEquals;

public class SettingUITest extends AppTestSupport {

    @Test
    public void logOutReturnsToLoginWithoutAutoLogin() {
        String email = newEmail();
        cloud.addAccount(email, "secret1");
        logIn(email, "secret1");
        show(SettingUI.class);
        click(R.id.clv_setting_logOut);
        // The log-out happens only on the confirm dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitPage(LoginUI.class);
        assertEquals(false, SpConfig.getValue("auto_login", 4));
    }
}
