package cn.torromex.appscomm.pedometer.widget;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.PopupWindow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The pickers: a finger drags their wheels, save hands the values to the caller's listener. */
@RunWith(RobolectricTestRunner.class)
public class WheelPopupsTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceHelper.initPickerOptions();
    }

    private void show(PopupWindow popup) {
        popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags the wheel by whole rows (positive: towards later items), lifts the finger and lets it settle. */
    private static void drag(WheelView wheel, int rows) {
        long t = SystemClock.uptimeMillis();
        float y = 200;
        float to = y - rows * wheel.getItemHeight();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_MOVE, 10, to, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1400, MotionEvent.ACTION_UP, 10, to, 0));
        settle();
    }

    /** Runs the scroller's frames, moving the clock on between them as a screen's frames would. */
    private static void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 500 && !looper.isIdle(); i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            looper.runOneTask();
        }
    }

    private static void click(PopupWindow popup, int id) {
        popup.getContentView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void birthdayWheelsOfferThe29thOfFebruaryInALeapYear() {
        int[] picked = new int[3];
        // 31 January 2024, as indexes: year - 1900, month 0-11, day - 1
        BirthdayWheelPopup popup = new BirthdayWheelPopup(activity, 124, 0, 30, 5,
                (y, m, d) -> { picked[0] = y; picked[1] = m; picked[2] = d; });
        show(popup);
        drag(popup.monthWheel, 1);
        settle();
        assertEquals(29, popup.dayWheel.getViewAdapter().getItemsCount());
        click(popup, R.id.birthdayWheelSave);
        assertArrayEquals(new int[]{124, 1, 28}, picked);
    }

    @Test
    public void textWheelStartsOnTheFirstRowForMinusOneAndReturnsTheDraggedRow() {
        int[] picked = {-5};
        // GoalUI opens its wheel at -1 when a goal is 0.
        TextWheelPopup popup = new TextWheelPopup(activity, new String[]{"a", "b", "c", "d", "e"}, 5, -1, i -> picked[0] = i);
        show(popup);
        assertEquals(0, popup.wheel.getCurrentItem());
        drag(popup.wheel, 3);
        drag(popup.wheel, -1);
        click(popup, R.id.bt_wheel_save);
        assertEquals(2, picked[0]);
    }

    @Test
    public void timeDialogReturnsHourAndMinuteAndCancelRestoresTheLastSavedTime() {
        int[] picked = new int[2];
        TimeWheelDialog dialog = new TimeWheelDialog(activity, 6, 7, 30, (h, m) -> { picked[0] = h; picked[1] = m; });
        show(dialog);
        drag(dialog.hourWheel, 2);
        drag(dialog.minuteWheel, -5);
        click(dialog, R.id.bt_time_wheel_save);
        assertArrayEquals(new int[]{9, 25}, picked);

        show(dialog);                                   // the inactivity page shows the same one again
        drag(dialog.hourWheel, 4);
        click(dialog, R.id.bt_time_wheel_cancel);
        show(dialog);
        click(dialog, R.id.bt_time_wheel_save);
        assertArrayEquals(new int[]{9, 25}, picked);
    }

    @Test
    public void timePopupReturnsDayHourAndMinute() {
        int[] picked = new int[3];
        TimeWheelPopup popup = new TimeWheelPopup(activity, 6, 1, 7, 30, (d, h, m) -> { picked[0] = d; picked[1] = h; picked[2] = m; });
        show(popup);
        drag(popup.dayWheel, -1);                       // yesterday
        drag(popup.hourWheel, 15);
        click(popup, R.id.bt_time_wheel_save);
        assertArrayEquals(new int[]{0, 22, 30}, picked);
    }
}
