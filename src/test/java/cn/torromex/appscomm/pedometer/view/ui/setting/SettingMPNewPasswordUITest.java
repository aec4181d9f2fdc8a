/*
 * Changes the password on its page and checks that the cloud now accepts the new one and that the
 * app stored it, typing the current password once and the new one twice.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import org.junit.Test;

import cn.torromex.appscomm.pedometer.AppTestSupport;
import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.common.SpConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SettingMPNewPasswordUITest extends AppTestSupport {

    @Test
    public void thePasswordIsChangedInTheCloud() {
        String email = newEmail();
        cloud.addAccount(email, "secret1");
        logIn(email, "secret1");
        show(SettingMPNewPasswordUI.class);
        type(R.id.et_setting_MP_old_password, "secret1");
        type(R.id.et_setting_MP_new_password, "secret2");
        type(R.id.et_setting_MP_repeat_password, "secret2");
        click(R.id.tv_title_right_save);
        // Returning to the profile page marks the save as done, so the checks run only after it.
        awaitPage(SettingMyProfileUI.class);
        assertTrue(cloud.checkPassword(email, "secret2"));
        assertEquals("secret2", SpConfig.getValue("password", 1));
    }
}
