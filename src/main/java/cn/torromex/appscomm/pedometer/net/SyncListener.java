/*
 * Single callback telling the caller whether a sync finished successfully.
 */
package cn.torromex.appscomm.pedometer.net;

public interface SyncListener {
    void syncFinish(boolean result);
}
