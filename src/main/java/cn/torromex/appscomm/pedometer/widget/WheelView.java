/*
 * Vertical picker that draws adapter rows by hand. itemsLayout holds a window of rows starting at
 * index firstItem; onDraw rebuilds it around currentItem and draws it onto the canvas, shifted so
 * currentItem sits in the middle plus scrollingOffset. Scroll deltas arrive through doScroll,
 * which turns whole rows into changes of currentItem and keeps the remainder as offset. Rows are
 * reused through WheelViewRecycler, and positions outside the items get blank rows, since isCyclic
 * is false.
 */
package cn.torromex.appscomm.pedometer.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import cn.torromex.appscomm.pedometer.widget.adapter.WheelViewAdapter;

import java.util.LinkedList;
import java.util.List;

/**
 * 滚轮控件
 * <p>
 * Shows visibleItems rows of its adapter with the current item in the middle. Drags and
 * flings go through WheelScroller; every whole row scrolled moves the current item by one, and
 * the wheel stops at the first and the last item.
 */
public class WheelView extends View
{
	// 当前项
	private int currentItem = 0;

	// 可见项数
	private int visibleItems = 5;

	// 项高度
	private int itemHeight = 0;

	// 滚动
	WheelScroller scroller;
	boolean isScrollingPerformed;
	/**
	 * Pixels the rows are drawn below their resting place. It is positive while dragging toward
	 * lower indexes and is reset to 0 whenever the current item is set directly.
	 */
	int scrollingOffset;

	// Rows around the current item; drawn by hand, never attached to a window.
	private LinearLayout itemsLayout;

	// Index of the first row in itemsLayout
	private int firstItem;

	private WheelViewAdapter viewAdapter;

	private final WheelViewRecycler recycler = new WheelViewRecycler(this);

	private final List<OnWheelScrollListener> scrollingListeners = new LinkedList<OnWheelScrollListener>();

	/**
	 * Registered with whichever adapter setViewAdapter installs, and removed from the one it
	 * replaces.
	 */
	private final DataSetObserver dataObserver = new WheelDataSetObserver(this);

	// Lines above and below the middle row
	private final Paint linePaint = new Paint();

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new WheelScroller(context, new WheelScrollerCallbackImpl(this));
		linePaint.setColor(0xffd0d0d0);
		linePaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
	}

	/**
	 * 设置可见项数
	 */
	public void setVisibleItems(int count) {
		visibleItems = count;
	}

	public WheelViewAdapter getViewAdapter() {
		return viewAdapter;
	}

	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		// The old adapter loses the observer first, so it can no longer invalidate this wheel.
		if (this.viewAdapter != null) {
			this.viewAdapter.unregisterDataSetObserver(dataObserver);
		}
		this.viewAdapter = viewAdapter;
		if (this.viewAdapter != null) {
			this.viewAdapter.registerDataSetObserver(dataObserver);
		}
		invalidateWheel(true);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	void notifyScrollingStarted() {
		for (OnWheelScrollListener listener : scrollingListeners) {
			listener.onScrollingStarted(this);
		}
	}

	void notifyScrollingFinished() {
		for (OnWheelScrollListener listener : scrollingListeners) {
			listener.onScrollingFinished(this);
		}
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * Moves to the item at once; getCurrentItem returns it right after.
	 */
	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	/**
	 * @param animated true scrolls there through the scroller, so the scroll listeners hear the
	 *            start and the end of the scroll
	 */
	public void setCurrentItem(int index, boolean animated) {
		// With no adapter or no items the call does nothing, so a caller must set the adapter
		// first, as TimeWheelDialog.initWheel does.
		if (viewAdapter == null || viewAdapter.getItemsCount() == 0) {
			return;
		}
		// An index outside the items (-1 stands for "no value" in some callers) leaves the wheel
		// where it is.
		if (index < 0 || index >= viewAdapter.getItemsCount() || index == currentItem) {
			return;
		}
		if (animated) {
			scroller.startScroll((index - currentItem) * getItemHeight() - scrollingOffset, 0);
		} else {
			scrollingOffset = 0;
			currentItem = index;
			invalidate();
		}
	}

	public boolean isCyclic() {
		return false;
	}

	/**
	 * @param clearCaches true also drops the recycled rows (the adapter was replaced)
	 */
	void invalidateWheel(boolean clearCaches) {
		if (clearCaches) {
			recycler.clearAll();
			if (itemsLayout != null) {
				itemsLayout.removeAllViews();
			}
			scrollingOffset = 0;
		} else if (itemsLayout != null) {
			// The (0, 0) range keeps no index, so every row goes back to the recycler and onDraw
			// builds the window again through rebuildItems.
			recycler.recycleItems(itemsLayout, firstItem, new WheelItemFilter(0, 0));
		}
		invalidate();
	}

	/**
	 * Adds delta pixels to the offset; each whole row (or more than half a row) turns into a move
	 * of the current item and the rest stays as offset.
	 */
	void doScroll(int delta) {
		// Example with rows of 40 px, item 5 of 24 and no offset: delta 90 gives count 2, pos 3
		// and a remainder of 10. That is within half a row and is dropped, so item 3 becomes
		// current and 10 px stay as offset. Delta 110 leaves a remainder of 30, over half a row,
		// so pos becomes 2, count 3 and the offset -10.
		scrollingOffset += delta;

		int itemHeight = getItemHeight();
		int count = scrollingOffset / itemHeight;
		int pos = currentItem - count;
		int itemCount = viewAdapter.getItemsCount();

		int fixPos = scrollingOffset % itemHeight;
		if (Math.abs(fixPos) <= itemHeight / 2) {
			fixPos = 0;
		}
		// At the ends the move is cut to the first or last item and the rest stays as offset: item
		// 1 with offset 90 and rows of 40 gives item 0 and an offset of 50.
		if (pos < 0) {
			count = currentItem;
			pos = 0;
		} else if (pos >= itemCount) {
			count = currentItem - itemCount + 1;
			pos = itemCount - 1;
		} else if (pos > 0 && fixPos > 0) {
			pos--;
			count++;
		} else if (pos < itemCount - 1 && fixPos < 0) {
			pos++;
			count--;
		}

		// Saved because setCurrentItem(pos, false) sets scrollingOffset to 0.
		int offset = scrollingOffset;
		if (pos != currentItem) {
			setCurrentItem(pos, false);
		} else {
			invalidate();
		}
		scrollingOffset = offset - count * itemHeight;
	}

	/**
	 * Row height, measured from one row when first needed, so scrolling works before the first layout
	 * too. At least 1, since the scroll arithmetic divides by it.
	 */
	int getItemHeight() {
		// Measured only once an adapter has items, then kept for all later calls.
		if (itemHeight == 0 && viewAdapter != null && viewAdapter.getItemsCount() > 0) {
			buildViewForMeasuring();
			itemsLayout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			itemHeight = itemsLayout.getChildAt(0).getMeasuredHeight();
		}
		// Without rows the height is 0, raised to 1 because doScroll and getItemsRange divide by
		// it.
		return Math.max(itemHeight, 1);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int rowHeight = getItemHeight();
		buildViewForMeasuring();
		int width = calculateLayoutWidth(widthSize, widthMode);

		int height;
		if (heightMode == MeasureSpec.EXACTLY) {
			height = heightSize;
		} else {
			// Example: rows of 40 px and 5 visible items ask for 200 px, cut down to heightSize
			// under AT_MOST.
			height = Math.max(rowHeight * visibleItems, getSuggestedMinimumHeight());
			if (heightMode == MeasureSpec.AT_MOST) {
				height = Math.min(height, heightSize);
			}
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		itemsLayout.layout(0, 0, r - l, itemsLayout.getMeasuredHeight());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (viewAdapter != null && viewAdapter.getItemsCount() > 0) {
			if (rebuildItems()) {
				calculateLayoutWidth(getWidth(), MeasureSpec.EXACTLY);
				itemsLayout.layout(0, 0, getWidth(), itemsLayout.getMeasuredHeight());
			}
			// The current row is centred; the offset moves the rows while scrolling.
			canvas.save();
			// Example: height 200, rows of 40, current 10 and firstItem 8 give top = 2 * 40 + (40
			// - 200) / 2 = 0. Rows 8 to 12 then fill 0 to 200, and row 10 lies at 80 to 120,
			// centred.
			int top = (currentItem - firstItem) * getItemHeight() + (getItemHeight() - getHeight()) / 2;
			canvas.translate(0, -top + scrollingOffset);
			itemsLayout.draw(canvas);
			canvas.restore();

			int center = getHeight() / 2;
			int half = getItemHeight() / 2;
			canvas.drawLine(0, center - half, getWidth(), center - half, linePaint);
			canvas.drawLine(0, center + half, getWidth(), center + half, linePaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || viewAdapter == null) {
			// A disabled wheel, or one without an adapter, still consumes the touch, so no other
			// view handles it.
			return true;
		}
		// Keeps a scrolling parent from taking over the drag.
		if (event.getAction() == MotionEvent.ACTION_MOVE && getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		return scroller.onTouchEvent(event);
	}

	/**
	 * Measures the rows as wide as the wheel.
	 * @return 滚轮宽度
	 */
	private int calculateLayoutWidth(int widthSize, int mode) {
		// The first pass finds the rows' natural width; the second forces the chosen width so
		// every row is stretched to it.
		itemsLayout.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int width = itemsLayout.getMeasuredWidth();
		if (mode == MeasureSpec.EXACTLY) {
			width = widthSize;
		} else {
			width = Math.max(width, getSuggestedMinimumWidth());
			if (mode == MeasureSpec.AT_MOST && widthSize < width) {
				width = widthSize;
			}
		}
		itemsLayout.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		return width;
	}

	/**
	 * Fills itemsLayout with the rows around the current item, for measuring.
	 */
	private void buildViewForMeasuring() {
		if (itemsLayout == null) {
			itemsLayout = new LinearLayout(getContext());
			itemsLayout.setOrientation(LinearLayout.VERTICAL);
		}
		recycler.recycleItems(itemsLayout, firstItem, new WheelItemFilter(0, 0));
		// visibleItems 5 gives two rows on each side, current - 2 to current + 2; 4 also gives
		// five rows.
		int addItems = visibleItems / 2;
		// Starts one past the last row, so it stays there if the adapter has no items and no row
		// is added. Otherwise each added row sets it to i, ending at current - addItems.
		firstItem = currentItem + addItems + 1;
		for (int i = currentItem + addItems; i >= currentItem - addItems; i--) {
			if (addViewItem(i, true)) {
				firstItem = i;
			}
		}
	}

	/**
	 * Keeps the rows still in view, recycles the others and adds the missing ones.
	 * @return true when the rows changed and must be measured again
	 */
	private boolean rebuildItems() {
		WheelItemFilter range = getItemsRange();
		if (itemsLayout == null) {
			buildViewForMeasuring();
		}
		int first = recycler.recycleItems(itemsLayout, firstItem, range);
		// True when the kept rows start somewhere other than before or than the range, or when
		// their number differs from the range.
		boolean updated = first != firstItem || first != range.getFirst() || itemsLayout.getChildCount() != range.getCount();
		// With nothing kept, the window starts at the range's first index and all rows are added
		// below it.
		if (itemsLayout.getChildCount() == 0) {
			first = range.getFirst();
		}
		// 添加上方的项
		for (; first > range.getFirst(); first--) {
			// Each row above the kept ones goes in at the top, from first - 1 down to
			// range.getFirst(), so the layout stays in index order.
			addViewItem(first - 1, true);
		}
		firstItem = first;
		// 添加下方的项
		for (int i = itemsLayout.getChildCount(); i < range.getCount(); i++) {
			addViewItem(first + i, false);
		}
		return updated;
	}

	/**
	 * The rows that fill the wheel's height around the current item, plus those the offset brings
	 * into view.
	 */
	private WheelItemFilter getItemsRange() {
		int itemHeight = getItemHeight();
		int first = currentItem;
		int count = 1;
		// Example: rows of 40, height 200, item 10: the loop gives rows 8 to 12, five rows, since
		// 5 * 40 is not below 200.
		while (count * itemHeight < getHeight()) {
			first--;
			count += 2;
		}
		// An offset shows part of one more row, above it when positive, and whole rows of offset
		// widen the range further: offset 50 turns 8 to 12 into 6 to 12.
		if (scrollingOffset != 0) {
			if (scrollingOffset > 0) {
				first--;
			}
			count++;
			int emptyItems = scrollingOffset / itemHeight;
			first -= emptyItems;
			count += Math.abs(emptyItems);
		}
		return new WheelItemFilter(first, count);
	}

	/**
	 * Adds the row of the index, or a blank row where the index is outside the items.
	 * @param first true adds it on top
	 */
	private boolean addViewItem(int index, boolean first) {
		// Returns false only without items; buildViewForMeasuring relies on this to leave
		// firstItem unchanged.
		if (viewAdapter == null || viewAdapter.getItemsCount() == 0) {
			return false;
		}
		View view;
		if (index < 0 || index >= viewAdapter.getItemsCount()) {
			view = viewAdapter.getEmptyItem(recycler.getOtherCachedView(), itemsLayout);
		} else {
			view = viewAdapter.getItem(index, recycler.getCachedView(), itemsLayout);
		}
		if (first) {
			itemsLayout.addView(view, 0);
		} else {
			itemsLayout.addView(view);
		}
		return true;
	}
}
