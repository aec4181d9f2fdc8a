/*
 * Connects WheelScroller to WheelView. Scroll start and end become the wheel's scrolling
 * notifications, distances move the wheel's content, and justify requests animate scrollingOffset
 * back through the scroller.
 */
package cn.torromex.appscomm.pedometer.widget;

class WheelScrollerCallbackImpl implements WheelScroller.WheelScrollerCallback
{
	final WheelView wheel;

	WheelScrollerCallbackImpl(WheelView wheelview){
		this.wheel = wheelview;
	}

	@Override
	public void onScrollStarted()
	{
		wheel.isScrollingPerformed = true;
		wheel.notifyScrollingStarted();
	}

	//更新实时的项内容 监听滑动
	@Override
	public void onScrolled(int distance)
	{
		wheel.doScroll(distance);
		int height = wheel.getHeight();
		// After doScroll, the offset is clamped to one view height in either direction and any
		// running animation is stopped.
		if (wheel.scrollingOffset > height)
		{
			wheel.scrollingOffset = height;
			wheel.scroller.stopScroll();
		} else if (wheel.scrollingOffset < -height)
		{
			wheel.scrollingOffset = -height;
			wheel.scroller.stopScroll();
		}
	}

	//完成滚动时前(数据填入后)调用
	@Override
	public void onScrollEnded()
	{
		// scrolling-finished is sent only when onScrollStarted marked a scroll as performed; the
		// offset is cleared and the wheel redrawn either way.
		if (wheel.isScrollingPerformed)
		{
			wheel.notifyScrollingFinished();
			wheel.isScrollingPerformed = false;
		}
		wheel.scrollingOffset = 0;
		wheel.invalidate();
	}

	@Override
	public void onJustifyRequested()
	{
		// Offsets of one pixel or less are left as they are; larger ones animate for the default
		// 400 ms.
		if (Math.abs(wheel.scrollingOffset) > 1)
			wheel.scroller.startScroll(wheel.scrollingOffset, 0);
	}
}
