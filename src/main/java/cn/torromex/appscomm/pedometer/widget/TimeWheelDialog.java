/*
 * Builds a bottom popup from custom_wheel_time with the day wheel hidden and two wheels whose row
 * index equals their value, 0-23 and 0-59. savedHour and savedMinute hold the last time the
 * listener got: save writes them from the wheels, and cancel turns the wheels back to them.
 * initWheel and twoDigitItems are shared with TimeWheelPopup.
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
import cn.torromex.appscomm.pedometer.widget.adapter.ArrayWheelAdapter;

import java.util.Locale;

/**
 * Hour (0-23) and minute (0-59) picker. Save reports the wheels' values; cancel moves the wheels
 * back to the last saved time, so the same popup can be shown again.
 */
public class TimeWheelDialog extends PopupWindow {
    private View contentView;
    WheelView hourWheel, minuteWheel;
    // 保存的时间
    int savedHour, savedMinute;

    public interface OnTimeSetListener {
        void callBack(int hour, int minute);
    }

    public TimeWheelDialog(Context context, int visibleItems, int hour, int minute, final OnTimeSetListener listener) {
        super(context);
        // If hour is outside 0-23, the hour wheel stays on 00 because setCurrentItem ignores such
        // an index, while savedHour keeps the value given.
        this.savedHour = hour;
        this.savedMinute = minute;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.custom_wheel_time, null);
        // The day wheel belongs to TimeWheelPopup only.
        contentView.findViewById(R.id.wv_time_day).setVisibility(View.GONE);
        hourWheel = (WheelView) contentView.findViewById(R.id.wv_time_hour);
        minuteWheel = (WheelView) contentView.findViewById(R.id.wv_time_minute);
        // twoDigitItems(24) gives "00" to "23", so item index 7 is "07" and getCurrentItem returns
        // the hour itself.
        initWheel(context, hourWheel, twoDigitItems(24), visibleItems, hour);
        initWheel(context, minuteWheel, twoDigitItems(60), visibleItems, minute);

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
                // Example: with 07:30 saved, the user turns to 09:15 and presses save; the
                // listener gets (9, 15), and a later cancel returns to 09:15.
                savedHour = hourWheel.getCurrentItem();
                savedMinute = minuteWheel.getCurrentItem();
                listener.callBack(savedHour, savedMinute);
                dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without this, a cancelled popup shown again would still show the unsaved wheel
                // positions.
                hourWheel.setCurrentItem(savedHour);
                minuteWheel.setCurrentItem(savedMinute);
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

    /**
     * Sets the adapter before the item, because WheelView.setCurrentItem does nothing without an
     * adapter. The row layout and its text view id are set before the wheel can ask for rows.
     */
    static void initWheel(Context context, WheelView wheel, String[] items, int visibleItems, int current) {
        ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(context, items);
        adapter.setItemResource(R.layout.custom_wheel_text_item);
        adapter.setItemTextResource(R.id.tv_wheel_text);
        wheel.setViewAdapter(adapter);
        wheel.setVisibleItems(visibleItems);
        wheel.setCurrentItem(current);
    }

    /**
     * "00", "01" ... up to count - 1.
     */
    static String[] twoDigitItems(int count) {
        String[] items = new String[count];
        for (int i = 0; i < count; i++) {
            // Locale.US keeps the digits ASCII whatever the phone's language.
            items[i] = String.format(Locale.US, "%02d", i);
        }
        return items;
    }
}
