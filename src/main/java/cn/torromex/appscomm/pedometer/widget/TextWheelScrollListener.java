/*
 * Records the text wheel's index whenever scrolling stops; the index is confirmed only when save
 * is pressed, so cancel can discard it.
 */
package cn.torromex.appscomm.pedometer.widget;

class TextWheelScrollListener implements OnWheelScrollListener {
    final TextWheelPopup popup;

    TextWheelScrollListener(TextWheelPopup popup) {
        this.popup = popup;
    }
    @Override
    public void onScrollingStarted(WheelView view) {
    }
    @Override
    public void onScrollingFinished(WheelView view) {
        popup.scrolledItem = view.getCurrentItem();
    }
}
