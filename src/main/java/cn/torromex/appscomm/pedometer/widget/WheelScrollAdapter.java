/*
 * Scroll listener for a BirthdayWheelPopup's three wheels, which it tells apart by view id: 1
 * year, 2 month, 3 day. Year and month changes store the index and then call updateDays; a day
 * change only stores it, and any other id is ignored.
 */
package cn.torromex.appscomm.pedometer.widget;

class WheelScrollAdapter implements OnWheelScrollListener {
    final BirthdayWheelPopup target;

    WheelScrollAdapter(BirthdayWheelPopup target) {
        this.target = target;
    }

    @Override
    public void onScrollingStarted(WheelView view) {
    }

    @Override
    public void onScrollingFinished(WheelView view) {
        if(view.getId() == 1) {
            this.target.currentYear = view.getCurrentItem();
            this.target.updateDays();
        } else if(view.getId() == 2) {
            this.target.currentMonth = view.getCurrentItem();
            this.target.updateDays();
        } else if(view.getId() == 3) {
            this.target.currentDay = view.getCurrentItem();
        }

    }
}
