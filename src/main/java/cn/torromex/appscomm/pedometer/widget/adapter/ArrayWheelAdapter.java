/*
 * Turns an array into WheelView rows through one inflated layout. getItem and getEmptyItem both go
 * through fillRow, which reuses the recycled row or inflates itemResourceId, then sets the text of
 * itemTextResourceId. Both ids must be set before the wheel first asks for a row.
 */
package cn.torromex.appscomm.pedometer.widget.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Wheel adapter over an array: each row is the item layout with items[i].toString() in its text
 * view.
 */
public class ArrayWheelAdapter<T> implements WheelViewAdapter {

    private final Context context;
    /**
     * The array is kept as given, not copied, and its length is the item count.
     */
    private final T[] items;
    // 项目布局
    private int itemResourceId;
    // 项目布局中的文本控件
    private int itemTextResourceId;

    public ArrayWheelAdapter(Context context, T[] items) {
        this.context = context;
        this.items = items;
    }

    public void setItemResource(int itemResourceId) {
        this.itemResourceId = itemResourceId;
    }

    public void setItemTextResource(int itemTextResourceId) {
        this.itemTextResourceId = itemTextResourceId;
    }

    @Override
    public int getItemsCount() {
        return items.length;
    }

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        // WheelView asks only for indexes from 0 to getItemsCount() - 1; other positions get
        // getEmptyItem.
        return fillRow(convertView, parent, items[index].toString());
    }

    @Override
    public View getEmptyItem(View convertView, ViewGroup parent) {
        // Same layout as an item, so blank rows keep the row height.
        return fillRow(convertView, parent, "");
    }

    private View fillRow(View convertView, ViewGroup parent, String text) {
        if (convertView == null) {
            // attachToRoot is false because WheelView adds the row to its layout itself.
            convertView = LayoutInflater.from(context).inflate(itemResourceId, parent, false);
        }
        ((TextView) convertView.findViewById(itemTextResourceId)).setText(text);
        return convertView;
    }

    // The array never changes after construction, so there is no change to report to observers.
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    }
}
