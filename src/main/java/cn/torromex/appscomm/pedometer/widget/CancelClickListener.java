/*
 * Cancel handler for the height picker: it moves all three wheels back to the saved values, then
 * closes the popup without calling back.
 */
package cn.torromex.appscomm.pedometer.widget;

import android.view.View;

class CancelClickListener implements View.OnClickListener {
    final HeightPickerPopup popup;

    CancelClickListener(HeightPickerPopup popup) {
        this.popup = popup;
    }
    @Override
    public void onClick(View view) {
        popup.intWheel.setCurrentItem(popup.savedIntValue);
        popup.decWheel.setCurrentItem(popup.savedDecValue);
        popup.unitWheel.setCurrentItem(popup.savedUnit);
        popup.dismiss();
    }
}
