/*
 * Sets a calorie goal on the goal page, confirms it, and checks that the linked watch then holds
 * 400 in its calorie slot. It next overwrites the calorie goal stored on the phone, then leaves
 * and reopens the page. The page must show 400 again and write 400 back over the stored 50.
 */
package cn.torromex.appscomm.pedometer.view.ui.goal;

import android.content.DialogInterface;
import android.widget.PopupWindow;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.torromex.appscomm.pedometer.AppTestSupport;
import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.stubs.StandInWatch;
import cn.torromex.appscomm.pedometer.view.ui.custom.ListViewItem;
import cn.torromex.appscomm.pedometer.view.ui.reminder.ReminderUI;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class GoalUITest extends AppTestSupport {

    private StandInWatch watch;

    @Override
    protected void beforeStart() {
        watch = boundWatch("TorroMex3");
    }

    @Test
    public void aGoalGoesToTheWatchAndComesBackFromIt() {
        linkOnDashboard();
        show(GoalUI.class);
        click(R.id.clv_goal_calories);
        PopupWindow wheel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        turnWheel(wheel.getContentView().findViewById(R.id.wv_text), 7);       // 400 kcal
        wheel.getContentView().findViewById(R.id.bt_wheel_save).performClick();
        // The wheel's save brings up a confirm dialog, and its positive button sends the goal.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> string(R.string.s_public_successful).equals(toast()));
        assertEquals(400, watch.goals[1]);

        // the page reads the goals from the watch, not from what the phone kept
        SpConfig.putValue("goal_calories", 50);
        // Going to another page and back makes the goal page load again rather than keep its old
        // values.
        show(ReminderUI.class);
        show(GoalUI.class);
        ListViewItem calories = view(R.id.clv_goal_calories);
        await(() -> calories.getTextRightValue().startsWith("400 "));
        assertEquals(400, (int) SpConfig.getValue("goal_calories", 2));
    }
}
