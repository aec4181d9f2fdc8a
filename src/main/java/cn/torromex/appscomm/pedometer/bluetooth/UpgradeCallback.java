/*
 * Receives upgrade progress, the progress maximum and the final success or failure.
 */
package cn.torromex.appscomm.pedometer.bluetooth;

public interface UpgradeCallback {
  public void curUpgradeProgress(int progress);

  public void curUpgradeMax(int progress);

  /**
   * 升级是否成功 true成功 false失败
   * 
   * @param success
   */
  public void upgradeResult(boolean success);
}
