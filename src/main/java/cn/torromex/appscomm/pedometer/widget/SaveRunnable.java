/*
 * Deferred save for the height picker. It maps the whole-part wheel position to its label's number
 * and stores that with the fraction position and unit as the new saved state. It then reports them
 * to the callback and dismisses.
 */
package cn.torromex.appscomm.pedometer.widget;

import cn.torromex.appscomm.pedometer.common.DeviceHelper;

class SaveRunnable implements Runnable {
    final SaveClickListener saveClickListener;

    SaveRunnable(SaveClickListener saveClickListener) {
        this.saveClickListener = saveClickListener;
    }
    @Override
    public void run() {
        int height;
        if(saveClickListener.popup.unit == 0) {
            // feet labels carry an apostrophe that must be stripped before parsing
            height = Integer.parseInt(DeviceHelper.heightFeetOptions[saveClickListener.popup.intPosition].replace("\'", ""));
        } else {
            height = Integer.parseInt(DeviceHelper.heightCmOptions[saveClickListener.popup.intPosition]);
        }
        // savedIntValue now holds the label's number (label "170" gives 170) rather than the wheel
        // index, while the fraction stays a position.
        saveClickListener.popup.savedIntValue = height;
        saveClickListener.popup.savedDecValue = saveClickListener.popup.decPosition;
        saveClickListener.popup.savedUnit = saveClickListener.popup.unit;
        saveClickListener.callback.callBack(height, saveClickListener.popup.decPosition, saveClickListener.popup.unit);
        saveClickListener.popup.dismiss();
    }
}
