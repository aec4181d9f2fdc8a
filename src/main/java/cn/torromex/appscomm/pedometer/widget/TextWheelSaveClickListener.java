/*
 * Save handler for the text wheel popup: it confirms the index the wheel last stopped on, reports
 * it, then dismisses. Confirming first lets a later cancel return to this item.
 */
package cn.torromex.appscomm.pedometer.widget;

import android.view.View;

class TextWheelSaveClickListener implements View.OnClickListener {
    final TextWheelPopup popup;
    final TextWheelPopup.OnTextSelectListener callback;

    TextWheelSaveClickListener(TextWheelPopup popup, TextWheelPopup.OnTextSelectListener callback) {
        this.popup = popup;
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        popup.selectedItem = popup.scrolledItem;
        callback.callBack(popup.scrolledItem);
        popup.dismiss();
    }
}
