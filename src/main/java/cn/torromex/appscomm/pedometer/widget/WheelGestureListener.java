/*
 * Gesture listener for WheelScroller. Drag movement is handled in WheelScroller.onTouchEvent, so
 * onScroll only consumes the event; a fling starts an animation on the shared Scroller.
 */
package cn.torromex.appscomm.pedometer.widget;

import android.view.GestureDetector;
import android.view.MotionEvent;

class WheelGestureListener extends GestureDetector.SimpleOnGestureListener
{
	final WheelScroller owner;

	WheelGestureListener(WheelScroller scroller){
		this.owner = scroller;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		owner.scrollOffset = 0;
		// The fling starts at y = 0 with the velocity negated and no practical bounds. Because the
		// handler reports scrollOffset minus currY, a downward fling yields positive deltas,
		// matching the sign of a downward drag.
		owner.scroller.fling(0, owner.scrollOffset, 0, (int)(-velocityY), 0, 0, -2147483647, 0x7fffffff);
		owner.scheduleMessage(0);
		return true;
	}
}
