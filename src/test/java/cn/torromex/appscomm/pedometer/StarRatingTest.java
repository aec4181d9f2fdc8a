/*
 * Raises the rate-the-app prompt by broadcasting its intent into a freshly built MainActivity. It
 * then presses dialog buttons by their visible label and follows each answer to the next dialog or
 * to the started activity. prompt() must run first in every test because it builds the activity
 * and resets the shared preferences. press() relies on Robolectric tracking the latest AlertDialog
 * shown.
 */
package cn.torromex.appscomm.pedometer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rate-the-app prompt: "yes, I enjoy it" leads to the store, "not really" to the feedback form. */
@RunWith(RobolectricTestRunner.class)
public class StarRatingTest {

    private MainActivity activity;

    private AlertDialog prompt() {
        // Preferences and cached pages are static and outlive a test, so both are cleared before
        // the activity is built.
        SpConfig.clearAll();
        UiManager.getInstance().releaseCache();     // pages left by other tests
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The flag starts false here; enjoyingLeadsToTheStore expects it to end true.
        SpConfig.putValue("sp_is_already_experience", false);
        SpConfig.putValue("watch_ID", "W1");
        SpConfig.putValue("device_name", "TorroMex3");
        activity.sendBroadcast(new Intent("com.example.pedometer.ACTION_GATT_STAR_EXPERIENCE"));
        // Runs the broadcast receiver and the dialog it shows; without idling nothing has been
        // delivered yet.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.s_star_enjoy_content), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private AlertDialog press(AlertDialog dialog, String label) {
        // Compares the label with the positive button's text; any other label, even one on no
        // button, presses the negative button.
        int button = label.equals(dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString())
                ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE;
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog the click brought up, or the same one again if no new dialog was shown.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void enjoyingLeadsToTheStore() {
        AlertDialog store = press(prompt(), activity.getString(R.string.s_star_enjoy_btn_yes));
        assertEquals(activity.getString(R.string.s_star_about_content), shadowOf(store).getMessage().toString());
        press(store, activity.getString(R.string.s_star_btn_ok));
        assertEquals("market://details?id=" + activity.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getData().toString());
        assertTrue((Boolean) SpConfig.getValue("sp_is_already_experience", 4));
    }

    @Test
    public void notEnjoyingLeadsToFeedback() {
        AlertDialog feedback = press(prompt(), activity.getString(R.string.s_star_enjoy_btn_not));
        assertEquals(activity.getString(R.string.s_star_give_feedback_content), shadowOf(feedback).getMessage().toString());
    }
}
