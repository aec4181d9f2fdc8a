/*
 * Cancel handler for the text wheel popup: it puts the wheel back on the last confirmed item, then
 * dismisses without calling back.
 */
package cn.torromex.appscomm.pedometer.widget;

import android.view.View;

class TextWheelCancelClickListener implements View.OnClickListener {
    final TextWheelPopup popup;

    TextWheelCancelClickListener(TextWheelPopup popup) {
        this.popup = popup;
    }

    @Override
    public void onClick(View v) {
        popup.wheel.setCurrentItem(popup.selectedItem);
        popup.dismiss();
    }
}
