/*
 * When the height picker's unit wheel stops, records the wheel positions and then rebuilds both
 * number wheels for the newly chosen unit.
 */
package cn.torromex.appscomm.pedometer.widget;

class UnitScrollListener implements OnWheelScrollListener {
    final HeightPickerPopup popup;

    UnitScrollListener(HeightPickerPopup popup) {
        this.popup = popup;
    }
    @Override
    public void onScrollingStarted(WheelView view) {
    }
    @Override
    public void onScrollingFinished(WheelView view) {
        popup.recordSelection();
        popup.switchUnit(view.getCurrentItem());
    }
}
