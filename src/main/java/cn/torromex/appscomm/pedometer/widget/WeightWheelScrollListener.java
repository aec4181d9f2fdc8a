/*
 * Scroll listener for the unit wheel. When the wheel settles, it converts the weight shown on the
 * integer and decimal wheels into offsets for both units, then switches those wheels to the list
 * of the new unit.
 */
package cn.torromex.appscomm.pedometer.widget;

import cn.torromex.appscomm.pedometer.common.LogUtil;

class WeightWheelScrollListener implements OnWheelScrollListener
{
	final WeightWheelPopup weightPopup;

	WeightWheelScrollListener(WeightWheelPopup popup){
		this.weightPopup = popup;
	}

	@Override
	public void onScrollingStarted(WheelView wheel)
	{
	}

	@Override
	public void onScrollingFinished(WheelView wheel)
	{
		int unit = Integer.valueOf(wheel.getCurrentItem());
		// Order matters here: this makes currentUnit the new unit while currentInt and currentDec
		// still index the old unit's lists, which is the pairing convertAndSet expects.
		weightPopup.saveCurrentIndexes();
		weightPopup.convertAndSet(weightPopup.currentUnit, weightPopup.currentInt, weightPopup.currentDec);
		LogUtil.info("custom_photo_text-weight", "滑动后:"+weightPopup.currentInt+" "+weightPopup.currentDec+" "+weightPopup.currentUnit);
		// Applies the new unit's adapters and offsets, then refreshes current* again.
		weightPopup.updateUnit(unit);
	}
}
