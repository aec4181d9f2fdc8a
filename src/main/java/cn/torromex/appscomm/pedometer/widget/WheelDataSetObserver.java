/*
 * Forwards adapter notifications to the wheel: a change calls invalidateWheel(false) and an
 * invalidation calls invalidateWheel(true).
 */
package cn.torromex.appscomm.pedometer.widget;

import android.database.DataSetObserver;

class WheelDataSetObserver extends DataSetObserver
{
	final WheelView wheel;

	WheelDataSetObserver(WheelView wheelview){
		this.wheel = wheelview;
	}

	@Override
	public void onChanged()
	{
		wheel.invalidateWheel(false);
	}

	@Override
	public void onInvalidated()
	{
		wheel.invalidateWheel(true);
	}
}
