/*
 * Bottom popup with year, month and day wheels for picking a birthday, expressed as indexes into
 * DeviceHelper's option arrays. It keeps two sets of indexes: current* hold where the user has
 * scrolled to, and selected* hold the last saved choice. The save path copies current into
 * selected and calls back; the cancel path puts the wheels back at selected. updateDays rebuilds
 * the day wheel so it offers only the days of the chosen month and year. When the language is
 * French, the constructor takes its wheels from a separate layout.
 */
package cn.torromex.appscomm.pedometer.widget;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.widget.adapter.ArrayWheelAdapter;

import java.util.Arrays;
import java.util.Calendar;

public class BirthdayWheelPopup extends PopupWindow {
    private Context context = null;
    private View contentView = null;
    WheelView yearWheel, monthWheel, dayWheel;
    private Button saveButton = null;
    private Button cancelButton = null;
    /**
     * updateDays adds this to the year wheel's index, so index 100 is computed as the year 2000.
     */
    private final int minYear = 1900;
    private String[] dayValues, yearValues, monthValues;
    private LinearLayout normalLayout, frenchLayout;
    /**
     * The constructor writes these constants 1 to 3 over the layout ids of the year, month and day
     * wheels.
     */
    private final int yearType = 1;
    private final int monthType = 2;
    private final int dayType = 3;
    private ArrayWheelAdapter<String> dayAdapter;
    /**
     * Created on the constructing thread's looper; the save listener posts its delayed runnable
     * here.
     */
    Handler handler = new Handler();

    int selectedYear = 0; //保存的年偏移
    int selectedMonth = 0; //保存的月偏移
    int selectedDay = 0; //保存的日偏移
    
    int currentYear, currentMonth, currentDay; //用户当前滑动到哪里了


    /**
     * @Description: 选择出生日期后的回调
     */
    public interface OnBirthdaySelectedListener {
        void callBack(int yearIndex,int monthIndex, int dayIndex);
    }

    /**
     * A single listener instance is shared by all three wheels.
     */
    private OnWheelScrollListener scrollListener = new WheelScrollAdapter(this);

    /**
     * The three index arguments are positions in the year, month and day option arrays,
     * visibleItem is passed to each wheel's setVisibleItems, and callback receives the indexes on
     * save.
     */
    public BirthdayWheelPopup(Context ct, int currentYearIndex, int currentMonthIndex, int currentDayIndex, int visibleItem, OnBirthdaySelectedListener callback) {
        super(ct);
        this.context = ct;
        this.dayValues = DeviceHelper.dayOptions;
        this.yearValues = DeviceHelper.yearOptions;
        this.monthValues = DeviceHelper.fullMonthOptions;
        this.selectedYear = currentYearIndex;
        this.selectedMonth = currentMonthIndex;
        this.selectedDay = currentDayIndex;
        LayoutInflater inflater = (LayoutInflater) ct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.custom_wheel_birthday_view, null);

        //检测默认数组选项是否存在,不存在设为0
        currentYearIndex = yearValues.length <= currentYearIndex || currentYearIndex < 0 ? 0 : currentYearIndex;
        currentMonthIndex = monthValues.length <= currentMonthIndex || currentMonthIndex < 0 ? 0 : currentMonthIndex;
        currentDayIndex = dayValues.length <= currentDayIndex || currentDayIndex < 0 ? 0 : currentDayIndex;
        // selected* were set above from the unclamped arguments, while current* and the wheels get
        // the clamped ones; a year index of -1 leaves selectedYear at -1 but sets currentYear to
        // 0.
        this.currentYear = currentYearIndex;
        this.currentMonth = currentMonthIndex;
        this.currentDay = currentDayIndex;
        
        normalLayout = (LinearLayout) contentView.findViewById(R.id.ll_pop_layout);
		frenchLayout = (LinearLayout) contentView.findViewById(R.id.ll_pop_layout_fr);
		// A language of "fr" shows the French layout and hides the other one; the wheel lookups
		// below take the _fr ids from whichever layout is visible.
		normalLayout.setVisibility(DeviceHelper.language.equals("fr") ? View.GONE : View.VISIBLE);
		frenchLayout.setVisibility(DeviceHelper.language.equals("fr") ? View.VISIBLE : View.GONE);
		
        yearWheel = DeviceHelper.language.equals("fr") ? (WheelView)contentView.findViewById(R.id.year_fr) : (WheelView)contentView.findViewById(R.id.year);
        monthWheel = DeviceHelper.language.equals("fr") ? (WheelView)contentView.findViewById(R.id.month_fr) : (WheelView)contentView.findViewById(R.id.month);
        dayWheel = DeviceHelper.language.equals("fr") ? (WheelView)contentView.findViewById(R.id.day_fr) : (WheelView)contentView.findViewById(R.id.day);
        //----------------------------
        cancelButton = (Button) contentView.findViewById(R.id.birthdayWheelCancel);
        saveButton = (Button) contentView.findViewById(R.id.birthdayWheelSave);
        // Both listeners hold this popup and later read and write its package-private wheels and
        // index fields.
        saveButton.setOnClickListener(new BirthdaySaveClickListener(this, callback));
        cancelButton.setOnClickListener(new BirthdayCancelClickListener(this));

        // The year and month wheels use their full option arrays, while the day adapter is built
        // in updateDays because its length depends on the year and the month.
        ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(ct, yearValues);
        adapter.setItemResource(R.layout.custom_wheel_text_item);
        adapter.setItemTextResource(R.id.tv_wheel_text);
        yearWheel.setViewAdapter(adapter);
        yearWheel.setVisibleItems(visibleItem);
        yearWheel.setCurrentItem(currentYearIndex);
        //滑动监听器
        yearWheel.addScrollingListener(scrollListener);
        // After this id is reassigned, the wheel can no longer be found by its layout id.
        yearWheel.setId(yearType);

        adapter = new ArrayWheelAdapter<String>(ct, monthValues);
        adapter.setItemResource(R.layout.custom_wheel_text_item);
        adapter.setItemTextResource(R.id.tv_wheel_text);
        monthWheel.setViewAdapter(adapter);
        monthWheel.setVisibleItems(visibleItem);
        monthWheel.setCurrentItem(currentMonthIndex);
        //滑动监听器
        monthWheel.addScrollingListener(scrollListener);
        monthWheel.setId(monthType);

        /* 设置初始适配器和数量*/
        updateDays(); //更新天数
        // updateDays has just read the year and month wheels, so it must come after their
        // setCurrentItem calls; the requested day is applied only afterwards, once the day adapter
        // exists.
        dayWheel.setVisibleItems(visibleItem);
        dayWheel.setCurrentItem(currentDayIndex);
        //滑动监听器
        dayWheel.addScrollingListener(scrollListener);
        dayWheel.setId(dayType);

        setContentView(contentView);
        setWidth(ActionBar.LayoutParams.MATCH_PARENT);
        setHeight(ActionBar.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setAnimationStyle(R.style.AnimBottom);
        // Translucent black background with alpha 0xb0.
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        setBackgroundDrawable(dw);

        // Touches that reach the content view itself are consumed here.
        contentView.setOnTouchListener(new BirthdayTouchConsumer(this));
    }

    /**
     * Rebuilds the day wheel to match the year and month currently shown, and keeps the chosen day
     * when the new month still has it.
     */
    @SuppressLint("NewApi")
	public void updateDays() {
        Calendar calendar = Calendar.getInstance();
        // The month wheel index is used directly as Calendar's zero-based month, so index 0 is
        // January.
        calendar.set(yearWheel.getCurrentItem() + minYear, monthWheel.getCurrentItem(), 1);

        // Year index 100 with month index 1 is February 2000, which gives 29 days.
        int numDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Arrays.copyOf truncates dayValues to numDays entries; it would pad with nulls if
        // dayValues were shorter.
        dayAdapter = new ArrayWheelAdapter<String>(context, Arrays.copyOf(dayValues, numDays));
        dayAdapter.setItemResource(R.layout.custom_wheel_text_item);
        dayAdapter.setItemTextResource(R.id.tv_wheel_text);
        dayWheel.setViewAdapter(dayAdapter);
        // Clamps the old day to the new month: index 30 (the 31st) in a 29-day month gives min(29,
        // 31) = 29, which is index 28.
        int numOldDays = dayWheel.getCurrentItem() + 1;
        int toSetDays = Math.min(numDays, numOldDays);
        dayWheel.setCurrentItem(toSetDays - 1, true);
    }
}
