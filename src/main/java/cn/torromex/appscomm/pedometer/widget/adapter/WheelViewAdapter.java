/*
 * Contract that WheelView draws through: the count bounds the indexes passed to getItem,
 * getEmptyItem fills positions outside them, and convertView lets rows be reused.
 */
package cn.torromex.appscomm.pedometer.widget.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Rows of a WheelView.
 */
public interface WheelViewAdapter {

    /**
     * 项目数
     */
    int getItemsCount();

    /**
     * The row of the given index; convertView is a recycled row to fill, or null.
     */
    View getItem(int index, View convertView, ViewGroup parent);

    /**
     * A blank row drawn above the first and below the last item.
     */
    View getEmptyItem(View convertView, ViewGroup parent);

    /**
     * WheelView.setViewAdapter registers its observer here and unregisters it when the adapter is
     * replaced.
     */
    void registerDataSetObserver(DataSetObserver observer);

    void unregisterDataSetObserver(DataSetObserver observer);
}
