/*
 * Consumes every touch on the text wheel popup's content view by returning true, so the touch
 * stops there.
 */
package cn.torromex.appscomm.pedometer.widget;

import android.view.MotionEvent;
import android.view.View;

class TextWheelTouchListener implements View.OnTouchListener {
    final TextWheelPopup popup;
    TextWheelTouchListener(TextWheelPopup popup) {
        this.popup = popup;
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }
}
