/*
 * Save handler for the height picker: rather than saving at once, it posts a SaveRunnable on the
 * popup's handler to run 50 ms later.
 */
package cn.torromex.appscomm.pedometer.widget;

import android.view.View;

class SaveClickListener implements View.OnClickListener {
    final HeightPickerPopup popup;
    final HeightPickerPopup.OnHeightSelectListener callback;

    SaveClickListener(HeightPickerPopup popup, HeightPickerPopup.OnHeightSelectListener callback) {
        this.popup = popup;
        this.callback = callback;
    }
    @Override
    public void onClick(View view) {
        popup.handler.postDelayed(new SaveRunnable(this), 50L);
    }
}
