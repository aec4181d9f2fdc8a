/*
 * Cancel-button handler for the birthday popup. It moves the year, month and day wheels back to
 * the last saved indexes, which drops any unsaved scrolling, and then closes the popup.
 */
package cn.torromex.appscomm.pedometer.widget;

import android.view.View;

class BirthdayCancelClickListener implements View.OnClickListener
{
	final BirthdayWheelPopup popup;

	BirthdayCancelClickListener(BirthdayWheelPopup popup){
		this.popup = popup;
	}

	@Override
	public void onClick(View v)
	{
		//初始化滚轮并且关闭POP
        popup.yearWheel.setCurrentItem(popup.selectedYear);// 恢复选择的年
        popup.monthWheel.setCurrentItem(popup.selectedMonth);// 恢复选择的月
        popup.dayWheel.setCurrentItem(popup.selectedDay);// 恢复选择的日
        popup.dismiss();
	}
}
