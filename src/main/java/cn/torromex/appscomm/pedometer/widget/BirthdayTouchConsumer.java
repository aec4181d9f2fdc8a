/*
 * Touch listener for the birthday popup's content view that consumes every touch it receives by
 * returning true.
 */
package cn.torromex.appscomm.pedometer.widget;

import android.view.MotionEvent;
import android.view.View;

class BirthdayTouchConsumer implements View.OnTouchListener
{
	final BirthdayWheelPopup popup;

	BirthdayTouchConsumer(BirthdayWheelPopup popup){
		this.popup = popup;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		return true;
	}
}
