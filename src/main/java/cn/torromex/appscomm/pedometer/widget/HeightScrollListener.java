/*
 * Scroll listener shared by the height picker's two number wheels. When either wheel stops, it
 * reads all three wheels into the popup's position fields. It then treats those positions as
 * values in the unit now shown and converts them into the other system, so both pairs stay in step
 * for the next unit switch. intPart is only logged.
 */
package cn.torromex.appscomm.pedometer.widget;

import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.LogUtil;

class HeightScrollListener implements OnWheelScrollListener {
    final HeightPickerPopup popup;
    final int intPart;

    HeightScrollListener(HeightPickerPopup popup, int intPart) {
        this.popup = popup;
        this.intPart = intPart;
    }

    @Override
    public void onScrollingStarted(WheelView view) {
    }

    @Override
    public void onScrollingFinished(WheelView view) {
        popup.intPosition = popup.intWheel.getCurrentItem();
        popup.decPosition = popup.decWheel.getCurrentItem();
        popup.unit = popup.unitWheel.getCurrentItem();

        LogUtil.info("custom_photo_text-height", "数字滑动后: int : " + intPart + " dec : " + popup.decPosition + " unit : " + popup.unit);
        try {
            // Unit 0 is ft/in: the positions become the imperial pair and convertHeight with 0
            // yields the cm pair. Otherwise it works the other way, with unit 1.
            if (popup.unit == 0) {
                popup.imperialIntValue = popup.intPosition;
                popup.imperialDecValue = popup.decPosition;
                String TempHeight = DateUtils.convertHeight(popup.imperialIntValue + "." + popup.imperialDecValue, popup.unit);
                popup.intValue = Integer.parseInt(TempHeight.split("\\.")[0]);
                popup.decValue = Integer.parseInt(TempHeight.split("\\.")[1]);
            } else {
                popup.intValue = popup.intPosition;
                popup.decValue = popup.decPosition;
                String TempHeight = DateUtils.convertHeight(popup.intValue + "." + popup.decValue, popup.unit);
                popup.imperialIntValue = Integer.parseInt(TempHeight.split("\\.")[0]);
                popup.imperialDecValue = Integer.parseInt(TempHeight.split("\\.")[1]);
            }

        } catch (Exception e) {
            popup.decValue = 0;
            popup.intValue = 0;
            popup.imperialIntValue = 0;
            popup.imperialDecValue = 0;
        }
    }
}
