package cn.torromex.appscomm.pedometer.widget;

import android.view.View;
import android.widget.LinearLayout;

import java.util.LinkedList;
import java.util.List;

/**
 * 可缓存的视图
 * 
 */
public class WheelViewRecycler
{
	// 基于项目索引的缓存滚轮项目数
	private List<View> cachedItems;
	// 基于指标的缓存滚轮项目数
	private List<View> otherCachedItems;
	
	// 滚轮活动
	private WheelView wheel;
	
	/**
	 * 可缓存的视图
	 * @param wheel 滚轮活动
	 */
	public WheelViewRecycler(WheelView wheel){
		this.wheel = wheel;
	}
	
	/**
	 * 从容器回收项目
	 * @param container 容器
	 * @param firstItemNumber 第一个项目的编号
	 * @param inRange 控制项目是否在可见空间内
	 * @return 当前第一个项目的编号
	 */
	public int recycleItems(LinearLayout container, int firstItemNumber, WheelItemFilter inRange){
		int index = firstItemNumber;
		for (int i = 0; i < container.getChildCount();) {
			if (!inRange.isInRange(index)) {
				recycleView(container.getChildAt(i), index);
				container.removeViewAt(i);
				// Removing the head child means the first visible item number moves forward by
				// one.
				if (i == 0) {
					firstItemNumber++;
				}
			} else {
				i++;
			}
			index++;
		}
		return firstItemNumber;
	}
	
	/**
	 * 获取缓存的视图
	 * @return 缓存的视图
	 */
	public View getCachedView() {
		// Returns null when the cache is empty or was never created.
		return pollFirst(cachedItems);
	}
	
	/**
	 * 获取基于索引的另一个缓存视图
	 * @return 另一个缓存视图
	 */
	public View getOtherCachedView(){
		return pollFirst(otherCachedItems);
	}
	
	/**
	 * 清除所有缓存的视图
	 */
	public void clearAll() {
		if (cachedItems != null) {
			cachedItems.clear();
		}
		if (otherCachedItems != null) {
			otherCachedItems.clear();
		}
	}
	
	/**
	 * 将视图添加到列表
	 * @param view 视图
	 * @param cache 缓存列表
	 * @return 缓存添加视图
	 */
	private List<View> addToList(View view, List<View> cache) {
		// Lists are created lazily, so both caches stay null until the first view is recycled.
		if (cache == null) {
			cache = new LinkedList<View>();
		}
		cache.add(view);
		return cache;
	}

	/**
	 * 回收视图并将其添加到缓存中
	 * @param view 视图
	 * @param firstItem 第一个项目数
	 */
	private void recycleView(View view, int firstItem)
	{
		int index=firstItem;
		int count = wheel.getViewAdapter().getItemsCount();
		
		// On a non-cyclic wheel an index outside 0..count-1 is an empty placeholder slot, which
		// goes to the separate cache.
		if ((index < 0 || index >= count) && !wheel.isCyclic()){
			otherCachedItems = addToList(view, otherCachedItems);
		}else{
			// Wraps negative cyclic indexes into range; with count 10, -3 becomes 7. The modulo
			// then folds large ones, so 12 becomes 2.
			while (index < 0) {
				index = count + index;
			}
			index %= count;
			cachedItems = addToList(view, cachedItems);
		}
	}
	
	/**
	 * Gets first view from cache.
	 * @param cache the cache
	 * @return the first view
	 */
	private View pollFirst(List<View> cache)
	{
		View view = null;
		if (cache != null && cache.size() > 0) {
			view = cache.get(0);
			cache.remove(0);
		}
		return view;
	}
}
