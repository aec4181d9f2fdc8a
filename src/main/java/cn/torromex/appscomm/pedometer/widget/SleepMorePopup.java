/*
 * Bottom action sheet with three text entries: start sleep, add sleep and cancel. The caller
 * supplies one click listener for all three, so it must tell them apart by the clicked view. The
 * popup adds no click handling of its own, which leaves any dismissing to that listener.
 */
package cn.torromex.appscomm.pedometer.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.torromex.appscomm.pedometer.R;

public class SleepMorePopup extends PopupWindow {
    private Context context;
    private View contentView;
    private TextView startSleepView;
    private TextView addSleepView;
    private TextView cancelView;

    public SleepMorePopup(Context context, View.OnClickListener onClickListener) {
        super(context);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.custom_sleep_more, null);
        startSleepView = (TextView) contentView.findViewById(R.id.tv_activity_detail_start_sleep);
        addSleepView = (TextView) contentView.findViewById(R.id.tv_activity_detail_add_sleep);
        cancelView = (TextView) contentView.findViewById(R.id.tv_activity_detail_cancel);

        startSleepView.setOnClickListener(onClickListener);
        addSleepView.setOnClickListener(onClickListener);
        cancelView.setOnClickListener(onClickListener);


        setContentView(contentView);

        setWidth(RelativeLayout.LayoutParams.MATCH_PARENT);
        setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setAnimationStyle(R.style.AnimBottom);
        // Fully transparent background, unlike the dimmed backdrops of the other popups in this
        // package.
        ColorDrawable dw = new ColorDrawable(0x00000000);
        setBackgroundDrawable(dw);

    }
}
