/*
 * Touch listener for the weight popup's content view that consumes every touch it receives by
 * returning true.
 */
package cn.torromex.appscomm.pedometer.widget;

import android.view.MotionEvent;
import android.view.View;

class WeightTouchConsumer implements View.OnTouchListener
{
	final WeightWheelPopup weightPopup;

	WeightTouchConsumer(WeightWheelPopup popup){
		this.weightPopup = popup;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		return true;
	}
}
