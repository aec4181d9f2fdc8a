/*
 * Turns touch and fling input into pixel distances for a WheelScrollerCallback. Drags are reported
 * directly from onTouchEvent, while flings and timed scrolls run on the Scroller and are stepped
 * by WheelScrollHandler. When a scroll animation ends, justify asks the callback to settle, and
 * the settle animation's end calls endScroll. isScrolling makes onScrollStarted and onScrollEnded
 * fire once per scroll.
 */
package cn.torromex.appscomm.pedometer.widget;

import android.content.Context;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * 处理滚动的类
 * 
 */
public class WheelScroller
{
	// Messages
	private final int scrollMessage = 0;
	 private final int justifyMessage = 1;
	
	// gesture detector
	private GestureDetector gestureDetector;
	
	// gesture listener  
	private GestureDetector.SimpleOnGestureListener gestureListener = new WheelGestureListener(this);

	
	// 按下屏幕时的y坐标
	private float lastTouchY;
	
	// 滚动位移
	int scrollOffset;

	/**
	 * Guards beginScroll and endScroll so each callback fires once per scroll.
	 */
	private boolean isScrolling;
	
	/**
	 * Shared with WheelGestureListener and WheelScrollHandler; setInterpolator replaces it.
	 */
	Scroller scroller;
	
    Handler handler = new WheelScrollHandler(this);
    
    /**
     * 滚轮监听器
     */
    public interface WheelScrollerCallback{
    	
    	//请求滚动时可用
    	void onScrollStarted();
    	
    	// 滚动时可用
    	void onScrolled(int distance);
    	
    	// 完成滚动时可用
    	void onScrollEnded();
    	
    	// 请求调整时可用
    	void onJustifyRequested();
    	
    }
    
    /**
     * Receives distances and scroll lifecycle events; WheelScrollHandler also calls it directly.
     */
    WheelScrollerCallback callback;
    
    private Context context;
    
    /**
     * 构造函数
     * @param context
     * @param callback
     */
    public WheelScroller(Context context, WheelScrollerCallback callback) {
		this.gestureDetector = new GestureDetector(context, gestureListener);
		// Long press is disabled so holding a finger on the wheel does not trigger a long-press
		// gesture.
		this.gestureDetector.setIsLongpressEnabled(false);	
		
		this.scroller = new Scroller(context);
		
		this.callback = callback;
		this.context = context;
	}
    
    /**
     * 设置插值程序
     * @param interpolator 调整器
     */
    public void setInterpolator(Interpolator interpolator) {
		// Stops the running animation before swapping in the new Scroller, which takes over from
		// then on.
		scroller.forceFinished(true);
		scroller = new Scroller(context, interpolator);
	}
    
    /**
	 * 在给定的时间内滚动给定的距离
	 * @param distance 滚动距离
	 * @param time 滚动时间
	 */
	public void startScroll(int distance, int time) {
		scroller.forceFinished(true);
		scrollOffset = 0;
		// A time of 0 means 400 ms. startScroll(30, 0) animates from 0 to 30, and the handler
		// reports deltas summing to -30.
		scroller.startScroll(0, 0, 0, distance, time != 0 ? time : 400);
		scheduleMessage(scrollMessage);
        
        beginScroll();
	}
	
	/**
	 * 停止滚动
	 */
	public void stopScroll() {
		scroller.forceFinished(true);
	}
	
	/**
	 * 触摸事件
	 */
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A new touch stops any fling or justify animation and drops its pending messages.
			lastTouchY = event.getY();
			scroller.forceFinished(true);
			cancelMessages();
			break;
						
		case MotionEvent.ACTION_MOVE:
			// 开始滚动
			int layoutOffset = (int)(event.getY() - lastTouchY);
			if (layoutOffset != 0) {
				beginScroll();
				callback.onScrolled(layoutOffset);
				// lastTouchY moves only after a whole pixel is reported, so sub-pixel motion
				// accumulates: moves of 0.4, 0.4 and 0.4 report nothing, nothing, then 1.
				lastTouchY = event.getY();
			}
			break;
		}
				
		// Every event goes to the detector; on release it returns true when it delivered a fling,
		// which runs its own animation, and otherwise justify settles the wheel.
		if (!gestureDetector.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP) {
			justify();
		}
		return true;
	}

	/**
     * 安排另一个消息
	 */
	void scheduleMessage(int message) {
		// Removing both message kinds first keeps a single animation loop running.
		cancelMessages();
        handler.sendEmptyMessage(message);
	}
	
	/**
	 * 取消所有预定的消息
	 */
	private void cancelMessages() {
		handler.removeMessages(scrollMessage);
        handler.removeMessages(justifyMessage);
	}
	
	/**
	 * 运行调整动画 
	 */
	final void justify() {
        // The callback may call startScroll, which queues message 0; scheduling message 1 next
        // cancels it, so the same animation runs as a justify and ends with endScroll instead of
        // another justify.
        callback.onJustifyRequested();
        scheduleMessage(justifyMessage);
	}
	
	/**
	 * 启动滚动事件
	 */
	private void beginScroll() {
        if (!isScrolling) {
        	isScrolling = true;
        	callback.onScrollStarted();
        }
	}
	
	/**
	 * 结束滚动事件
	 */
	void endScroll() {
        if (isScrolling) {
        	callback.onScrollEnded();
        	isScrolling = false;
        }
	}	
}
