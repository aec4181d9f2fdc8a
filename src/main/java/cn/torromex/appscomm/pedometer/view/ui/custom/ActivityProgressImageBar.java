/*
 * Custom View that draws a rounded track and, over it, a filled part whose length is currentCount
 * / maxCount of the measured width. onMeasure fixes the size, the corner radius and both
 * rectangles, and onDraw reads them with the two paints. The colour setters and setCurrentCount
 * call invalidate to redraw, but setMaxCount does not, and setCurrentCount clamps against the
 * maximum stored so far.
 */
package cn.torromex.appscomm.pedometer.view.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ActivityProgressImageBar extends View {
	private Paint mBackgroundPaint;
	private Paint mProgressPaint;

	private float maxCount;
	private float currentCount;
	private int mWidth;
	private int mHeight;
	private float radius;

	private RectF rectBackground;
	private RectF recProgress;

	/**
	 * Inset in pixels applied top and bottom to the small-progress oval in onDraw.
	 */
	private float offset = 3f;
	private static final Class TAG = ActivityProgressImageBar.class;

	public ActivityProgressImageBar(Context context) {
		super(context);
		initView(context);
	}
	
	public ActivityProgressImageBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	public ActivityProgressImageBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context){
		mBackgroundPaint = new Paint();
		mBackgroundPaint.setAntiAlias(true);
		mBackgroundPaint.setDither(true);
		mBackgroundPaint.setColor(Color.parseColor("#FECA8A"));

		mProgressPaint = new Paint();
		mProgressPaint.setAntiAlias(true);
		mProgressPaint.setDither(true);
		mProgressPaint.setColor(Color.parseColor("#Fbbb1e"));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthModel = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightModel = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		// An UNSPECIFIED width gives 0, so the view needs a bounded width from its parent to show
		// anything.
		if (widthModel == MeasureSpec.EXACTLY || widthModel == MeasureSpec.AT_MOST) {
			mWidth = widthSize;
		} else {
			mWidth = 0;
		}
		// Unless the height mode is EXACTLY, the height is 15 dp; the radius is half the height,
		// so the ends are full semicircles.
		if (heightModel == MeasureSpec.AT_MOST || heightModel == MeasureSpec.UNSPECIFIED) {
			mHeight = dipToPx(15) ;
		} else {
			mHeight = heightSize;
		}
		rectBackground = new RectF(0, 0, mWidth, mHeight);
		recProgress = new RectF();
		radius = mHeight / 2F;
		setMeasuredDimension(mWidth, mHeight);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (rectBackground == null) {
			rectBackground = new RectF(0, 0, mWidth, mHeight);
		}
		if (recProgress == null) {
			recProgress = new RectF();
		}
		canvas.drawRoundRect(rectBackground, radius, radius, mBackgroundPaint);
		float progressSec = currentCount / maxCount;
		float progressFile = progressSec * mWidth;
		if(progressFile > mWidth){
			progressFile = mWidth;
		}
		// While the fill is no longer than the height, an oval sized to the circle's chord is
		// drawn instead of a rounded rectangle. Example: height 40, radius 20, fill 20 gives
		// sqrt(400 - 100) ≈ 17.3, so after the 3 px inset the oval spans y 5.7 to 34.3 and x 0 to
		// 20. The two 180-degree arcs together fill that oval.
		if (progressFile <= mHeight) {
			float height = (float) Math.sqrt(radius * radius - (radius - progressFile / 2F) * (radius - progressFile / 2F));
			recProgress.set(0, radius - height +offset, progressFile, radius + height -offset);
			canvas.drawArc(recProgress, 90, 180, false, mProgressPaint);
			canvas.drawArc(recProgress, 270, 180, false, mProgressPaint);
		} else {
			float currentPSec = currentCount / maxCount;
			recProgress.set(0, 0, currentPSec * mWidth, mHeight);
			canvas.drawRoundRect(recProgress, radius, radius, mProgressPaint);
		}

	}

	private int dipToPx(int dip) {
		float density = getContext().getResources().getDisplayMetrics().density;
		// Rounds half away from zero: 15 dp at density 1.5 is 22.5, and adding 0.5 before
		// truncating gives 23.
		return (int) (dip * density + (dip >= 0 ? 0.5f : -0.5f));
	}
	
	public void setMaxCount(float maxCount){
		this.maxCount = maxCount;
	}
	
	public void setCurrentCount(float currentCount){
		// Clamps against the maximum stored now, so a later, larger setMaxCount does not restore
		// the part that was cut off.
		this.currentCount = currentCount>maxCount?maxCount:currentCount;
		invalidate();
	}
	
	/**
	 *
	 * @return  true:pass / false:noPass
	 */
	public boolean checkIsAchievementGoal(){
		// Written as not-less-than, so equality, which is the clamped case, counts as reached.
		return !(currentCount<maxCount);
	}
	
	public float getMaxCount(){
		return maxCount;
	}
	
	public float getCurrentCount(){
		return currentCount;
	}
	
	@Override
	public void setBackgroundColor(int color){
		mBackgroundPaint.setColor(color);
		invalidate();
	}
	
	public void setProgressColor(int color){
		mProgressPaint.setColor(color);
		invalidate();
	}
	
}
