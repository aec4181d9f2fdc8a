/*
 * Deferred save step for the birthday popup. It copies the in-progress indexes into the selected*
 * fields, so a later cancel restores them, reports them to the callback and dismisses the popup.
 */
package cn.torromex.appscomm.pedometer.widget;

class BirthdaySaveRunnable implements Runnable
{
	final BirthdaySaveClickListener saveListener;

	BirthdaySaveRunnable(BirthdaySaveClickListener listener){
		this.saveListener = listener;
	}

	@Override
	public void run()
	{
	    /*当前年/月/日数组被保存下来*/ 
        saveListener.popup.selectedYear = saveListener.popup.currentYear;
        saveListener.popup.selectedMonth = saveListener.popup.currentMonth;
        saveListener.popup.selectedDay = saveListener.popup.currentDay;
        // The callback receives positions in the option arrays, not calendar values.
        saveListener.callback.callBack(saveListener.popup.currentYear, saveListener.popup.currentMonth,saveListener.popup.currentDay);
        saveListener.popup.dismiss();
	}
}
