/*
 * Same layout and wheel setup as TimeWheelDialog, but with the day wheel shown and filled from
 * DeviceHelper.sleepDayOptions. It keeps no saved values: the callback gets the three wheel
 * indexes as they are at save, and after cancel the wheels stay where they were turned.
 */
package cn.torromex.appscomm.pedometer.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;

/**
 * Day (0 = yesterday, 1 = today), hour and minute picker. Save reports the wheels' values; cancel
 * only closes it.
 */
public class TimeWheelPopup extends PopupWindow {
    private View contentView;
    WheelView dayWheel, hourWheel, minuteWheel;

    public interface TimeWheelCallback {
        void callBack(int day, int hour, int minute);
    }

    public TimeWheelPopup(Context context, int visibleItems, int day, int hour, int minute, final TimeWheelCallback callback) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.custom_wheel_time, null);
        dayWheel = (WheelView) contentView.findViewById(R.id.wv_time_day);
        hourWheel = (WheelView) contentView.findViewById(R.id.wv_time_hour);
        minuteWheel = (WheelView) contentView.findViewById(R.id.wv_time_minute);
        // The day wheel's indexes are positions in DeviceHelper.sleepDayOptions; a day outside
        // them leaves the wheel on its first item.
        TimeWheelDialog.initWheel(context, dayWheel, DeviceHelper.sleepDayOptions, visibleItems, day);
        // Hour and minute indexes equal their values, since twoDigitItems numbers rows from 00.
        TimeWheelDialog.initWheel(context, hourWheel, TimeWheelDialog.twoDigitItems(24), visibleItems, hour);
        TimeWheelDialog.initWheel(context, minuteWheel, TimeWheelDialog.twoDigitItems(60), visibleItems, minute);

        setContentView(contentView);
        setWidth(RelativeLayout.LayoutParams.MATCH_PARENT);
        setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setAnimationStyle(R.style.AnimBottom);
        setBackgroundDrawable(new ColorDrawable(0xb0000000));

        Button saveButton = (Button) contentView.findViewById(R.id.bt_time_wheel_save);
        Button cancelButton = (Button) contentView.findViewById(R.id.bt_time_wheel_cancel);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads all three wheels at the press; a wheel still moving after a fling reports
                // the item it has reached so far.
                callback.callBack(dayWheel.getCurrentItem(), hourWheel.getCurrentItem(), minuteWheel.getCurrentItem());
                dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is reset here, so if the same popup is shown again, it shows the
                // positions left on cancel.
                dismiss();
            }
        });
        // 不穿透popup
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }
}
