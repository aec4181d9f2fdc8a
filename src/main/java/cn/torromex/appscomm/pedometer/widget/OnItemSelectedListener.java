package cn.torromex.appscomm.pedometer.widget;

/**
 * Wheel item selection listener interface
 */
public interface OnItemSelectedListener {
    /**
     * Callback method to be invoked when some item selected
     *
     * @param wheel     the wheel view
     * @param itemIndex the index of selected item
     */
    void onItemSelected(WheelView wheel, int itemIndex);
}
