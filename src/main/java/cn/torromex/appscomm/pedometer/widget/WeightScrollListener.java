/*
 * Scroll listener for the integer and decimal weight wheels. Each time a scroll finishes, it
 * shifts the previous current* positions into saved* and then reads fresh positions from all three
 * wheels.
 */
package cn.torromex.appscomm.pedometer.widget;

import cn.torromex.appscomm.pedometer.common.LogUtil;

class WeightScrollListener implements OnWheelScrollListener
{
	final WeightWheelPopup weightPopup;

	WeightScrollListener(WeightWheelPopup popup){
		this.weightPopup = popup;
	}

	@Override
	public void onScrollingStarted(WheelView wheel)
	{
		
	}

	@Override
	public void onScrollingFinished(WheelView wheel)
	{
		LogUtil.info("custom_photo_text-weight", "数字滑动后:");
		// saved* always trail one scroll behind: after scrolls to index 5 and then 7, saved holds
		// 5 and current holds 7, so cancel returns to 5.
		weightPopup.savedInt = weightPopup.currentInt;
		weightPopup.savedDec = weightPopup.currentDec;
		weightPopup.savedUnit = weightPopup.currentUnit;
		weightPopup.currentInt = weightPopup.intWheel.getCurrentItem();
		weightPopup.currentDec = weightPopup.decWheel.getCurrentItem();
		weightPopup.currentUnit = weightPopup.unitWheel.getCurrentItem();
	}

}
