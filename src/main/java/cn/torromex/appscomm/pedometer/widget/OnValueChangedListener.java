package cn.torromex.appscomm.pedometer.widget;

/**
 * Wheel value change listener interface
 */
public interface OnValueChangedListener {
   /**
    * Callback method to be invoked when current item changed
    * @param wheel the wheel view whose state has changed
    * @param oldValue the old value of current item
    * @param newValue the new value of current item
    */
   void onValueChanged(WheelView wheel, int oldValue, int newValue);
}
