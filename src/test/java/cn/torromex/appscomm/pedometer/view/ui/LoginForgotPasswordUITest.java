/*
 * Drives the forgot-password page against the shared cloud object from AppTestSupport. A known
 * e-mail gets a reset mail recorded, the app returns to LoginUI, and the stored password is
 * emptied. An unknown e-mail brings up the account-missing dialog instead.
 */
package cn.torromex.appscomm.pedometer.view.ui;

import org.junit.Test;

import cn.torromex.appscomm.pedometer.AppTestSupport;
import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.common.SpConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LoginForgotPasswordUITest extends AppTestSupport {

    @Test
    public void resetRequestGoesToTheCloudAndBackToLogin() {
        // Each test uses a fresh address from newEmail, so an account added to the shared cloud by
        // another test cannot match.
        String email = newEmail();
        cloud.addAccount(email, "secret1");
        // A password is stored beforehand so the test can see the reset clear it.
        SpConfig.putValue("password", "secret1");
        show(LoginUI.class);
        click(R.id.tv_login_forgot_password);
        type(R.id.et_login_forgot_password_email, email);
        click(R.id.bt_login_forgot_password_button);
        awaitPage(LoginUI.class);
        // cloud.mails() records each mail as text, and a reset shows as "reset " followed by the
        // address.
        assertTrue(cloud.mails().contains("reset " + email));
        assertEquals("", SpConfig.getValue("password", 1));
    }

    @Test
    public void anUnknownEmailIsReported() {
        show(LoginForgotPasswordUI.class);
        type(R.id.et_login_forgot_password_email, newEmail());
        click(R.id.bt_login_forgot_password_button);
        awaitDialog(string(R.string.s_login_account_no_exit));
    }
}
