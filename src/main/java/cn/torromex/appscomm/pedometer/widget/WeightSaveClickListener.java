/*
 * Save-button handler for the weight popup. It holds the popup and the callback, and posts a
 * WeightSaveRunnable through the popup's handler with a 50 ms delay.
 */
package cn.torromex.appscomm.pedometer.widget;

import android.view.View;

class WeightSaveClickListener implements View.OnClickListener
{
	final WeightWheelPopup weightPopup;
	final WeightWheelPopup.OnWeightSelectedListener callback;

	WeightSaveClickListener(WeightWheelPopup popup, WeightWheelPopup.OnWeightSelectedListener callback){
		this.weightPopup = popup;
		this.callback = callback;
	}

	@Override
	public void onClick(View v)
	{
		weightPopup.handler.postDelayed(new WeightSaveRunnable(this), 50);
	}
}
