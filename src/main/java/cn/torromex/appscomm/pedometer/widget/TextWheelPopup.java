/*
 * Bottom popup that offers one wheel over a list of strings. selectedItem is the last confirmed
 * index, and scrolledItem is where the wheel last stopped. TextWheelScrollListener updates
 * scrolledItem; the save handler copies it into selectedItem and reports it; the cancel handler
 * returns the wheel to selectedItem. The content view consumes all touches.
 */
package cn.torromex.appscomm.pedometer.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.widget.adapter.ArrayWheelAdapter;

public class TextWheelPopup extends PopupWindow {
    private View contentView;
    private Button saveButton = null;
    private Button cancelButton = null;
    WheelView wheel;
    int selectedItem = 0;
    int scrolledItem = 0;

    public interface OnTextSelectListener {
        void callBack(int scrolledItem);
    }

    /**
     * selectedItem seeds both indices, so a save with no scrolling reports the starting item
     * unchanged.
     */
    public TextWheelPopup(Context context, String[] items, int visibleNum, int selectedItem, final OnTextSelectListener textSelectListener) {
        super(context);

        this.selectedItem = selectedItem;
        this.scrolledItem = selectedItem;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        contentView = inflater.inflate(R.layout.custom_wheel, null);

        wheel = (WheelView) contentView.findViewById(R.id.wv_text);

        ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<>(context, items);
        adapter.setItemResource(R.layout.custom_wheel_text_item);
        adapter.setItemTextResource(R.id.tv_wheel_text);
        wheel.setViewAdapter(adapter);
        wheel.setVisibleItems(visibleNum);
        wheel.setCurrentItem(selectedItem);
        wheel.addScrollingListener(new TextWheelScrollListener(this));

        // Clears any dismiss listener, so results reach the caller only through the save callback.
        this.setOnDismissListener(null);

        setContentView(contentView);

        setWidth(RelativeLayout.LayoutParams.MATCH_PARENT);
        setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setAnimationStyle(R.style.AnimBottom);
        // Alpha 0xb0 over black gives a dim backdrop.
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        setBackgroundDrawable(dw);
        saveButton = (Button) contentView.findViewById(R.id.bt_wheel_save);
        cancelButton = (Button) contentView.findViewById(R.id.bt_wheel_cancle);

        saveButton.setOnClickListener(new TextWheelSaveClickListener(this, textSelectListener));
        cancelButton.setOnClickListener(new TextWheelCancelClickListener(this));
        // 不穿透popup
        contentView.setOnTouchListener(new TextWheelTouchListener(this));
    }
}
