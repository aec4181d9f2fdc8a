/*
 * Immutable inclusive index range: first and count fix it, and getLast is first + count - 1.
 * WheelView passes (0, 0), where getLast is -1 and isInRange is false for every index, to have
 * every row recycled.
 */
package cn.torromex.appscomm.pedometer.widget;

/**
 * A range of wheel item indexes, from first to first + count - 1; the rows the wheel keeps
 * while drawing.
 */
public class WheelItemFilter
{
	// 第一个项目的索引
	private final int first;
	// 项目数
	private final int count;

	/**
	 * @param first 第一个项目的索引
	 * @param count 项目数
	 */
	public WheelItemFilter(int first, int count) {
		this.first = first;
		this.count = count;
	}

	public int getFirst() {
		return first;
	}

	public int getLast() {
		return first + count - 1;
	}

	public int getCount() {
		return count;
	}

	/**
	 * 项目是否在范围内
	 */
	public boolean isInRange(int index) {
		return index >= first && index <= getLast();
	}
}
