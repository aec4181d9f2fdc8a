/*
 * Deferred save step for the weight popup. It recomputes both unit offsets from the current
 * indexes, stores current* as saved*, reports them to the callback and dismisses the popup.
 */
package cn.torromex.appscomm.pedometer.widget;

class WeightSaveRunnable implements Runnable
{
	final WeightSaveClickListener saveListener;

	WeightSaveRunnable(WeightSaveClickListener listener){
		this.saveListener = listener;
	}

	@Override
	public void run()
	{
		// Runs before saved* are overwritten, so the stored offsets for both units follow the
		// values being saved.
		saveListener.weightPopup.convertAndSet(saveListener.weightPopup.currentUnit, saveListener.weightPopup.currentInt, saveListener.weightPopup.currentDec);
		saveListener.weightPopup.savedInt = saveListener.weightPopup.currentInt;
		saveListener.weightPopup.savedDec = saveListener.weightPopup.currentDec;
		saveListener.weightPopup.savedUnit = saveListener.weightPopup.currentUnit;
		saveListener.callback.callBack(saveListener.weightPopup.currentInt, saveListener.weightPopup.currentDec, saveListener.weightPopup.currentUnit);
		saveListener.weightPopup.dismiss();
	}
}
