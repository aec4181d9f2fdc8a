/*
 * Resets sleep syncing for one user: stops SleepSyncManager's current sync, then loads the date
 * range for userId, in that order.
 */
package cn.torromex.appscomm.pedometer.account;

/**
 * 睡眠缓存重置任务
 */
class SleepCacheResetTask implements Runnable {
    final AccountManager accountManager;
    final String userId;

    SleepCacheResetTask(AccountManager accountManager, String userId) {
        this.accountManager = accountManager;
        this.userId = userId;
    }

    @Override
    public void run() {
        SleepSyncManager.getInstance().stopSync();
        SleepSyncManager.getInstance().loadDateRange(userId);
    }
}
