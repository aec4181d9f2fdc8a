/*
 * Walks the dashboard's e-mail validation prompt for a logged-in account through both of its
 * outcomes. The first positive button has the cloud send the validation mail again and leads to a
 * confirmation that names the address. Calling isShowEmailValidate reopens the prompt. Declining
 * it and then accepting the change offer lets the user enter a new address, which the cloud mails,
 * the phone stores and the cloud keeps as not validated.
 */
package cn.torromex.appscomm.pedometer.view.ui.activity;

import android.bluetooth.BluetoothAdapter;

import org.junit.Test;

import cn.torromex.appscomm.pedometer.AppTestSupport;
import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.SpConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dashboard's prompt for an account whose e-mail is not validated (token claim). */
public class EmailValidationTest extends AppTestSupport {

    @Test
    public void thePromptResendsTheMailOrChangesTheAddress() {
        String email = newEmail();
        cloud.addAccount(email, "secret1");
        logIn(email, "secret1");
        // The Bluetooth adapter is switched on and both prompt flags are cleared before the page
        // opens. The flags are cleared again before the second round, so the prompt starts from
        // the same state both times.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        DeviceHelper.gpsPromptShown = false;
        DeviceHelper.bluetoothPromptShown = false;
        show(ActivityUI.class);
        await(() -> string(R.string.s_email_validation).equals(dialogTitle()));
        pressDialogButton(true);                       // validate: the mail is sent again
        await(() -> String.format(string(R.string.s_confirm_email), email).equals(dialogTitle()));
        assertTrue(cloud.mails().contains("validate " + email));

        DeviceHelper.bluetoothPromptShown = false;
        DeviceHelper.gpsPromptShown = false;
        ((ActivityUI) DeviceHelper.currentUI).isShowEmailValidate();
        pressDialogButton(false);                      // no: would you like to change the address?
        pressDialogButton(true);
        String changed = newEmail();
        enterInDialog(" " + changed + " ");            // the address is trimmed
        await(() -> String.format(string(R.string.s_confirm_email), changed).equals(dialogTitle()));
        assertTrue(cloud.mails().contains("validate " + changed));
        assertEquals(changed, SpConfig.getValue("email", 1));
        assertFalse(cloud.account(changed).emailValidated);
        assertTrue(cloud.requests().contains("PUT prod-api.example/v1/jwt/account/email"));
    }
}
