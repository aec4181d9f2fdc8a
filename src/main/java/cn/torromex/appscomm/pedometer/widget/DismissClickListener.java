/*
 * Close handler for the goal achievement popup: it dismisses the popup first, then notifies the
 * finish listener given at construction.
 */
package cn.torromex.appscomm.pedometer.widget;

import android.view.View;

class DismissClickListener implements View.OnClickListener {
    final GoalAchievementPopup popup;
    final GoalAchievementPopup.OnFinishListener listener;

    DismissClickListener(GoalAchievementPopup popup, GoalAchievementPopup.OnFinishListener listener) {
        this.popup = popup;
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        popup.dismiss();
        listener.onFinish();
    }
}
