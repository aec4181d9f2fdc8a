/*
 * Restarts data syncing for one user: clears DataSyncManager's downloading state, then starts a
 * sync for userId, in that order.
 */
package cn.torromex.appscomm.pedometer.account;

/**
 * 重置用户缓存数据任务
 */
class UserCacheResetTask implements Runnable {
    final AccountManager accountManager;
    final String userId;

    UserCacheResetTask(AccountManager accountManager, String userId) {
        this.accountManager = accountManager;
        this.userId = userId;
    }

    @Override
    public void run() {
        DataSyncManager.getInstance().clearDownloading();
        DataSyncManager.getInstance().startSync(userId);
    }
}
