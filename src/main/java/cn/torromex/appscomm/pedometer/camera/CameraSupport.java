/*
 * Reports whether the device declares a camera feature, and answers false when no Context is
 * given.
 */
package cn.torromex.appscomm.pedometer.camera;

import android.content.Context;
import android.content.pm.PackageManager;

public class CameraSupport {
    private static int defaultValue=1;

    /**
     * 查询是否有摄像头
     *
     * @param context
     * @return
     */
    public static boolean hasCamera(Context context) {
        // A null Context yields false without querying the package manager.
        if (context == null) {
            return false;
        }
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            return true;
        }

        return false;
    }

}
