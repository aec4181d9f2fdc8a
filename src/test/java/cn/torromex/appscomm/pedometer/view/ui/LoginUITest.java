/*
 * Covers e-mail login, the refusal of a missing or wrong password, when auto-login reuses the
 * stored token, recovery after the cloud rejects a token, and social login through SignInService.
 * count tallies how often the cloud saw the password-auth request, which is how the tests tell a
 * fresh login from a reused token. cloud is static, so each test reads the count before an action
 * and compares after it, never from zero.
 */
package cn.torromex.appscomm.pedometer.view.ui;

import org.junit.Test;

import cn.torromex.appscomm.pedometer.AppTestSupport;
import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.stubs.SignInService;
import cn.torromex.appscomm.pedometer.view.ui.setting.SettingConnBindUnbindUI;
import cn.torromex.appscomm.pedometer.view.ui.setting.SettingMyProfileUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class LoginUITest extends AppTestSupport {

    /**
     * count matches this string with equals, so any other request the cloud records is not
     * counted.
     */
    private static final String AUTH = "POST prod-api.example/v1/account/auth";

    private static int count(String request) {
        return (int) cloud.requests().stream().filter(request::equals).count();
    }

    @Test
    public void logInStoresTheAccountAndOpensTheBindPage() {
        String email = newEmail();
        String id = cloud.addAccount(email, "secret1");
        logIn(email, "secret1");
        // The second argument to getValue selects the value's type as these checks use it: 1 for
        // strings such as the token, 4 for booleans such as auto_login.
        assertEquals(id, SpConfig.getValue("account_id", 1));
        assertTrue(((String) SpConfig.getValue("token", 1)).startsWith("Bearer "));
        assertEquals(true, SpConfig.getValue("auto_login", 4));
    }

    @Test
    public void wrongPasswordAndEmptyFieldAreRefused() {
        String email = newEmail();
        cloud.addAccount(email, "secret1");
        show(LoginUI.class);
        type(R.id.et_login_email, email);
        // A missing password is caught before any request: it brings a toast, and the auth count
        // stays unchanged.
        int logins = count(AUTH);
        click(R.id.bt_login_button);
        assertEquals(string(R.string.s_login_password_null), toast());
        assertEquals(logins, count(AUTH));

        // A wrong password does reach the cloud and comes back as a dialog instead of a toast.
        type(R.id.et_login_password, "secret2");
        click(R.id.bt_login_button);
        awaitDialog(string(R.string.s_login_username_password_wrong));
    }

    @Test
    public void autoLoginReusesTheTokenOnlyWithMoreThanAnHourLeft() {
        String email = newEmail();
        cloud.addAccount(email, "secret1");
        // The lifetime is in seconds, so 1800 is 30 minutes, under the hour auto-login requires,
        // and each auto-login adds one auth. After a login that gets 24 * 3600 seconds, the next
        // auto-login reuses the token, giving two new auths in all.
        cloud.setTokenLifetime(1800);
        logIn(email, "secret1");
        int logins = count(AUTH);
        show(LoginUI.class);                    // auto-login: 30 min left, so it logs in again
        awaitPage(SettingConnBindUnbindUI.class);
        assertEquals(logins + 1, count(AUTH));

        cloud.setTokenLifetime(24 * 3600);
        show(LoginUI.class);                    // still 30 min left: logs in, gets a day
        awaitPage(SettingConnBindUnbindUI.class);
        show(LoginUI.class);                    // a day left: the token is reused
        awaitPage(SettingConnBindUnbindUI.class);
        assertEquals(logins + 2, count(AUTH));
    }

    @Test
    public void anExpiredTokenLeadsToANewLogin() {
        String email = newEmail();
        cloud.addAccount(email, "secret1");
        logIn(email, "secret1");
        String token = (String) SpConfig.getValue("token", 1);
        cloud.setClockOffset(2 * 24 * 3600);    // the cloud now finds the token expired
        show(LoginUI.class);                    // the app still reuses it: 401, then it logs in again
        // await polls until the stored token changes, meaning the 401 path has logged in again and
        // stored the new token.
        await(() -> !token.equals(SpConfig.getValue("token", 1)));
        assertNotEquals(token, SpConfig.getValue("token", 1));
    }

    @Test
    public void socialLogInCreatesTheAccountOnceThenLogsInAndFailsWhenSignedOut() {
        String email = newEmail();
        // The next google sign-in returns this account, and its id is built from the fresh e-mail
        // so each test gets a new one.
        SignInService.signInAs("google", "g-" + email, "Ann", email);
        show(LoginUI.class);
        click(R.id.ll_login_google);
        awaitPage(SettingMyProfileUI.class);    // new account: complete the profile
        assertEquals(true, SpConfig.getValue("third_party_login", 4));
        assertEquals(email, SpConfig.getValue("email", 1));

        show(LoginUI.class);
        click(R.id.ll_login_google);
        awaitPage(SettingConnBindUnbindUI.class);   // known account: profile, then pairing

        // After signOut, the google sign-in fails and the generic failure dialog appears instead
        // of a page.
        SignInService.signOut("google");
        show(LoginUI.class);
        click(R.id.ll_login_google);
        awaitDialog(string(R.string.s_public_failed));
    }
}
