/*
 * Animation loop for WheelScroller. Each message advances the Scroller, reports the change since
 * the last step, and reposts itself until the animation finishes. A finished scroll message (0)
 * then starts justification, and a finished justify message (1) ends the scroll.
 */
package cn.torromex.appscomm.pedometer.widget;

import android.os.Handler;
import android.os.Message;

class WheelScrollHandler extends Handler
{
	final WheelScroller owner;

	WheelScrollHandler(WheelScroller wheelscroller){
		this.owner = wheelscroller;
	}

	@Override
	public void handleMessage(Message msg)
	{
		owner.scroller.computeScrollOffset();
		int currY = owner.scroller.getCurrY();
		// The sign is inverted: a Scroller moving from 0 to 30 produces deltas that sum to -30.
		int delta = owner.scrollOffset - currY;
		owner.scrollOffset = currY;
		if (delta != 0)
			owner.callback.onScrolled(delta);
		// Within one pixel of the end, the animation is forced to finish so the loop stops.
		if (Math.abs(currY - owner.scroller.getFinalY()) < 1)
		{
			currY = owner.scroller.getFinalY();
			owner.scroller.forceFinished(true);
		}
		if (!owner.scroller.isFinished())
		{
			owner.handler.sendEmptyMessage(msg.what);
		} else
		if (msg.what == 0)
			owner.justify();
		else
			owner.endScroll();
	}
}
