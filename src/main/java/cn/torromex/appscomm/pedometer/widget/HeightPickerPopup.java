/*
 * Bottom popup for choosing a height on three wheels: a whole part, a fraction part, and a unit
 * wheel whose index 0 is ft/in and index 1 is cm. The height is kept in both systems at once, with
 * the cm pair in intValue/decValue and the ft/in pair in imperialIntValue/imperialDecValue, and
 * DateUtils.convertHeight converts between them whenever one side changes. HeightScrollListener
 * refreshes both pairs when a number wheel stops. UnitScrollListener calls recordSelection and
 * switchUnit when the unit wheel stops. SaveRunnable reports intPosition, decPosition and unit,
 * and CancelClickListener restores the saved values.
 */
package cn.torromex.appscomm.pedometer.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.widget.adapter.ArrayWheelAdapter;

public class HeightPickerPopup extends PopupWindow {
    private Context context;
    private View contentView;
    private Button saveButton = null;
    private Button cancelButton = null;

    /**
     * Wheel indices for the cm lists (intValue, decValue) and the ft/in lists (imperialIntValue,
     * imperialDecValue). Each pair is derived from the other, so a unit switch lands on the same
     * height.
     */
    int intValue = 0;
    int decValue = 0;
    int imperialIntValue = 0;
    int imperialDecValue = 0;
    int unit;
    /**
     * Last accepted selection: CancelClickListener moves the wheels back to these, and
     * SaveRunnable overwrites them on save.
     */
    int savedIntValue;
    int savedDecValue;
    int savedUnit;

    /**
     * Bound to the looper of the thread that builds the popup; SaveClickListener posts the delayed
     * save through it.
     */
    Handler handler = new Handler();
    WheelView intWheel;
    WheelView decWheel;
    WheelView unitWheel;

    private OnWheelScrollListener heightScrollListener;

    public interface OnHeightSelectListener {
        void callBack(int height_wv_int_value, int height_wv_dec_value, int unit);
    }

    public HeightPickerPopup(Context context, int value, int value2, int unit, int num, final OnHeightSelectListener heightSelectListener) {
        super(context);
        this.context = context;
        // Turns the caller's whole-part value into a wheel index for the given unit, while value2
        // is used directly as the fraction index.
        int intItem = DateUtils.getIntItem(value, unit);
        this.unit = unit;
        savedIntValue = value;
        savedDecValue = value2;
        savedUnit = unit;
        try {
            LogUtil.info("custom_photo_text-height", "单位:" + unit + " intItem : " + intItem + " decItem : " + value2);
            // As used in this package, convertHeight's second argument names the input system (1
            // cm, 0 ft/in) and returns "whole.fraction" text; for example, "5.7" splits into 5 and
            // 7.
            String tempHeight = DateUtils.convertHeight(intItem + "." + value2, this.unit);
            if (this.unit == 1) {
                this.intValue = intItem;
                this.decValue = value2;
                imperialIntValue = Integer.parseInt(tempHeight.split("\\.")[0]);
                imperialDecValue = Integer.parseInt(tempHeight.split("\\.")[1]);
            } else {
                imperialIntValue = intItem;
                imperialDecValue = value2;
                this.intValue = Integer.parseInt(tempHeight.split("\\.")[0]);
                this.decValue = Integer.parseInt(tempHeight.split("\\.")[1]);
            }
            LogUtil.info("custom_photo_text-height", "公制索引值:" + intValue + "." + decValue + " 英制索引值:" + imperialIntValue + "." + imperialDecValue);
        } catch (Exception e) {
            LogUtil.info("custom_photo_text-height", "转换有异常...");
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.custom_wheel_height_view, null);
        // One listener instance serves both number wheels, and value is passed to it only for
        // logging.
        heightScrollListener = new HeightScrollListener(this, value);

        intWheel = (WheelView) contentView.findViewById(R.id.wv_height_int);
        decWheel = (WheelView) contentView.findViewById(R.id.wv_height_dec);
        unitWheel = (WheelView) contentView.findViewById(R.id.wv_height_unit);
        saveButton = (Button) contentView.findViewById(R.id.HeightWheelSave);
        cancelButton = (Button) contentView.findViewById(R.id.HeightWheelCancel);

        saveButton.setOnClickListener(new SaveClickListener(this, heightSelectListener));
        cancelButton.setOnClickListener(new CancelClickListener(this));

        intWheel.setVisibleItems(num);
        intWheel.addScrollingListener(heightScrollListener);
        intWheel.setId(1);

        decWheel.setVisibleItems(num);
        decWheel.addScrollingListener(heightScrollListener);
        decWheel.setId(2);


        // This order must match the unit codes: index 0 is ft/in and index 1 is cm.
        ArrayWheelAdapter<String> adapter3 = new ArrayWheelAdapter<>(context, new String[]{context.getString(R.string.s_setting_my_profile_unit_ft_in), context.getString(R.string.s_setting_my_profile_unit_cm)});
        adapter3.setItemResource(R.layout.custom_wheel_text_item);
        adapter3.setItemTextResource(R.id.tv_wheel_text);
        unitWheel.setViewAdapter(adapter3);
        unitWheel.setVisibleItems(num);
        unitWheel.setCurrentItem(unit);
        unitWheel.addScrollingListener(new UnitScrollListener(this));
        unitWheel.setId(3);
        // Loads the lists for the starting unit and recomputes that unit's pair from the other
        // pair. The wheel positions it sets are then replaced by the caller's indices just below.
        switchUnit(unit);

        intWheel.setCurrentItem(intItem);
        decWheel.setCurrentItem(value2);
        // Seeds the position fields so a save with no scrolling reports what is shown.
        intPosition = intWheel.getCurrentItem();
        decPosition = decWheel.getCurrentItem();
        this.unit = unitWheel.getCurrentItem();

        setContentView(contentView);
        setWidth(RelativeLayout.LayoutParams.MATCH_PARENT);
        setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setAnimationStyle(R.style.AnimBottom);
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        setBackgroundDrawable(dw);

        // 不穿透popup
        contentView.setOnTouchListener(new ConsumeTouchListener(this));
    }

    /**
     * Field initialisers run before the constructor body wherever they appear, so these zeroes do
     * not undo the values set at the end of the constructor.
     */
    int intPosition = 0;
    int decPosition = 0;


    /**
     * Copies the wheels' current indices into the fields SaveRunnable reads; switchUnit ends with
     * this call so they match the repositioned wheels.
     */
    final void recordSelection() {
        intPosition = intWheel.getCurrentItem();
        decPosition = decWheel.getCurrentItem();
        unit = unitWheel.getCurrentItem();
        LogUtil.info("custom_photo_text-height", "改变单位后的身高是 : " + intPosition + " . " + decPosition + " 单位是 : " + unit);
    }

    /**
     * Swaps both number wheels' item lists for AUnit (0 ft/in, otherwise cm), then recomputes that
     * system's pair from the other pair and moves the wheels there. Any conversion or parse
     * failure zeroes all four values, so both wheels go to their first item.
     */
    final void switchUnit(int AUnit) {
        ArrayWheelAdapter<String> intAdapter;
        ArrayWheelAdapter<String> decAdapter;

        if (AUnit == 0) {
            intAdapter = new ArrayWheelAdapter<>(context, DeviceHelper.heightFeetOptions);
            decAdapter = new ArrayWheelAdapter<>(context, DeviceHelper.inchOptions);
        } else {
            intAdapter = new ArrayWheelAdapter<>(context, DeviceHelper.heightCmOptions);
            decAdapter = new ArrayWheelAdapter<>(context, DeviceHelper.tenthsOptions);
        }
        intAdapter.setItemResource(R.layout.custom_wheel_text_item);
        intAdapter.setItemTextResource(R.id.tv_wheel_text);
        intWheel.setViewAdapter(intAdapter);
        intWheel.invalidate();
        decAdapter.setItemResource(R.layout.custom_wheel_text_item);
        decAdapter.setItemTextResource(R.id.tv_wheel_text);
        decWheel.setViewAdapter(decAdapter);
        decWheel.invalidate();
        LogUtil.info("custom_photo_text-height", "AUnit : " + AUnit + " unit : " + unit);
        if (AUnit == 0) {
            try {
                String imperialUnit = DateUtils.convertHeight(intValue + "." + decValue, 1);
                imperialIntValue = Integer.parseInt(imperialUnit.split("\\.")[0]);
                imperialDecValue = Integer.parseInt(imperialUnit.split("\\.")[1]);
            } catch (Exception err) {
                intValue = 0;
                decValue = 0;
                imperialIntValue = 0;
                imperialDecValue = 0;
            }

            intWheel.setCurrentItem(imperialIntValue);
            decWheel.setCurrentItem(imperialDecValue);
        } else {
            try {
                String tempHeight = DateUtils.convertHeight(imperialIntValue + "." + imperialDecValue, 0);
                intValue = Integer.parseInt(tempHeight.split("\\.")[0]);
                decValue = Integer.parseInt(tempHeight.split("\\.")[1]);
            } catch (Exception e) {
                intValue = 0;
                decValue = 0;
                imperialIntValue = 0;
                imperialDecValue = 0;
            }

            intWheel.setCurrentItem(intValue);
            decWheel.setCurrentItem(decValue);
        }

        recordSelection();
    }
}
