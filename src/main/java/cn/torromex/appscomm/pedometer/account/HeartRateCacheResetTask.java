/*
 * Resets heart-rate syncing for one user: stops HeartRateSyncManager's current sync, then loads
 * the date range for userId, in that order.
 */
package cn.torromex.appscomm.pedometer.account;

/**
 * 心率缓存重置任务
 */
class HeartRateCacheResetTask implements Runnable {
    final AccountManager accountManager;
    final String userId;

    HeartRateCacheResetTask(AccountManager accountManager, String userId) {
        this.accountManager = accountManager;
        this.userId = userId;
    }

    @Override
    public void run() {
        HeartRateSyncManager.getInstance().stopSync();
        HeartRateSyncManager.getInstance().loadDateRange(userId);
    }
}
