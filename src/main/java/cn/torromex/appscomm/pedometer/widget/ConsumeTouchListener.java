/*
 * Claims every touch on the height picker's content view by returning true, so the touch is
 * consumed there.
 */
package cn.torromex.appscomm.pedometer.widget;

import android.view.MotionEvent;
import android.view.View;

class ConsumeTouchListener implements View.OnTouchListener {
    final HeightPickerPopup popup;

    ConsumeTouchListener(HeightPickerPopup popup) {
        this.popup = popup;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return true;
    }
}
