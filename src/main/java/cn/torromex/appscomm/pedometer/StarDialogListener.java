/*
 * Second step of the rating flow, answering the enjoyment question that StarHandler shows. Either
 * button dismisses the open dialogs and shows one follow-up dialog with the same no and ok labels.
 * OK leads to the store rating prompt, handled by StoreRateListener. Cancel leads to the feedback
 * prompt, handled by FeedbackListener.
 */
package cn.torromex.appscomm.pedometer;

import cn.torromex.appscomm.pedometer.common.DialogHelper;

class StarDialogListener implements DialogHelper.OptionCallback {

    final StarHandler starHandler;

    StarDialogListener(StarHandler starHandler) {
        this.starHandler = starHandler;
    }

    @Override
    public void onClickOK() {
        DialogHelper.dismissDialogs();
        DialogHelper.showCustomOptionDialog(
                starHandler.activity,
                starHandler.activity.getString(R.string.s_star_about_content),
                starHandler.activity.getString(R.string.s_star_btn_no),
                starHandler.activity.getString(R.string.s_star_btn_ok),
                new StoreRateListener(this)
        );
    }

    @Override
    public void onClickCancel() {
        DialogHelper.dismissDialogs();
        DialogHelper.showCustomOptionDialog(
                starHandler.activity,
                starHandler.activity.getString(R.string.s_star_give_feedback_content),
                starHandler.activity.getString(R.string.s_star_btn_no),
                starHandler.activity.getString(R.string.s_star_btn_ok),
                new FeedbackListener(this)
        );
    }
}
