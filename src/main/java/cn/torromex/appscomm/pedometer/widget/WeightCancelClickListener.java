/*
 * Cancel-button handler for the weight popup. It returns the integer, decimal and unit wheels to
 * the saved* indexes and closes the popup.
 */
package cn.torromex.appscomm.pedometer.widget;

import android.view.View;

class WeightCancelClickListener implements View.OnClickListener
{
	final WeightWheelPopup weightPopup;

	WeightCancelClickListener(WeightWheelPopup popup){
		this.weightPopup = popup;
	}

	@Override
	public void onClick(View v)
	{
		weightPopup.intWheel.setCurrentItem(weightPopup.savedInt);
		weightPopup.decWheel.setCurrentItem(weightPopup.savedDec);
		weightPopup.unitWheel.setCurrentItem(weightPopup.savedUnit);
		weightPopup.dismiss();
	}
}
