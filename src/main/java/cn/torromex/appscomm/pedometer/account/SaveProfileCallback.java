/*
 * Carries the profile values the user submitted. Once the server accepts them with code 0, it
 * writes them all to SpConfig, sends status 2 and then status 3 with the success text, and calls
 * the wrapped callback with true. On any other code, nothing is stored, status 1 carries the
 * failure text and the wrapped callback is never called.
 */
package cn.torromex.appscomm.pedometer.account;

import android.content.Context;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.net.NetCallback;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.SpConfig;

class SaveProfileCallback extends NetCallback {
    final AccountManager accountManager;
    /**
     * These values go in under the same keys ProfileFetchCallback writes. There, unit 0 means
     * imperial, gender 0 means male, and height and weight are stored times ten.
     */
    final int unit;
    final String name;
    final int gender;
    final int birthdayYear;
    final int birthdayMonth;
    final int birthdayDay;
    final int height;
    final int weight;
    final String country;
    final Context context;
    /**
     * It must be non-null on the success path, because it is called after the preferences are
     * already written.
     */
    final NetCallback callback;

    SaveProfileCallback(AccountManager accountManager, int unit, String name,
                        int gender, int birthdayYear, int birthdayMonth, int birthdayDay,
                        int height, int weight, final String country, Context ctx,
                        NetCallback callback) {
        this.accountManager = accountManager;
        this.unit = unit;
        this.name = name;
        this.gender = gender;
        this.birthdayYear = birthdayYear;
        this.birthdayMonth = birthdayMonth;
        this.birthdayDay = birthdayDay;
        this.height = height;
        this.weight = weight;
        this.country = country;
        this.context = ctx;
        this.callback = callback;
    }

    @Override
    public void onNetHttpResultCallBack(int i, final String result) {
        HttpRequestManager.getInstance();
        if (i == 0) {
            LogUtil.info(AccountManager.logTag, "unit : " + unit);
            // Values are stored only after the server accepts them, so a failed save leaves the
            // old profile intact.
            SpConfig.putValue("name", name);
            SpConfig.putValue("gender", gender);
            SpConfig.putValue("birthday_year", birthdayYear);
            SpConfig.putValue("birthday_month", birthdayMonth);
            SpConfig.putValue("birthday_day", birthdayDay);
            SpConfig.putValue("height", height);
            SpConfig.putValue("weight", weight);
            SpConfig.putValue("unit", unit);
            SpConfig.putValue("country", country);
            accountManager.notifyStatus(context, 2, "");
            accountManager.notifyStatus(context, 3,
                context.getString(R.string.s_public_successful));
            // The wrapped callback is told last, after both status messages.
            callback.onNetFinalResultCallBack(true);
        } else {
            accountManager.notifyStatus(context, 1,
                context.getString(R.string.s_public_failed));
        }
    }
}
