/*
 * Drives sign-up against the cloud set up by the shared test base. A new address ends on the
 * profile page, with the cloud's account id saved on the phone and the password accepted by the
 * cloud. An address the cloud already holds brings up the account-exists dialog instead.
 */
package cn.torromex.appscomm.pedometer.view.ui;

import org.junit.Test;

import cn.torromex.appscomm.pedometer.AppTestSupport;
import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.view.ui.setting.SettingMyProfileUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RegisterUITest extends AppTestSupport {

    @Test
    public void registerCreatesTheAccountAndOpensTheProfilePage() {
        String email = newEmail();
        register(email, "secret1");
        awaitPage(SettingMyProfileUI.class);
        assertEquals(cloud.account(email).id, SpConfig.getValue("account_id", 1));
        assertTrue(cloud.checkPassword(email, "secret1"));
    }

    @Test
    public void aTakenEmailIsReported() {
        String email = newEmail();
        cloud.addAccount(email, "other12");
        register(email, "secret1");
        awaitDialog(string(R.string.s_register_account_exist));
    }
}
