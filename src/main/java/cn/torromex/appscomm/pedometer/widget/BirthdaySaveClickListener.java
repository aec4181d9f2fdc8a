/*
 * Save-button handler for the birthday popup. It keeps the popup and the caller's callback, and
 * runs the actual save 50 ms later by posting a BirthdaySaveRunnable to the popup's handler.
 */
package cn.torromex.appscomm.pedometer.widget;

import android.view.View;

class BirthdaySaveClickListener implements View.OnClickListener
{
    final BirthdayWheelPopup popup;
    final BirthdayWheelPopup.OnBirthdaySelectedListener callback;// 选择好后的回调

	BirthdaySaveClickListener(BirthdayWheelPopup popup, BirthdayWheelPopup.OnBirthdaySelectedListener callback){
		this.popup = popup;
		this.callback = callback;
	}

	@Override
	public void onClick(View v)
	{
        popup.handler.postDelayed(new BirthdaySaveRunnable(this), 50);
	}
}
