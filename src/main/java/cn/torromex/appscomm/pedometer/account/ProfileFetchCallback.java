/*
 * Applies the fetched profile. On code 0 it starts the daily-data sync and the paired-device
 * query, then parses the profile JSON into SpConfig. Imperial heights and weights are converted to
 * metric, and height and weight are stored times ten. Last, it downloads the avatar. A non-zero
 * code or a parse error sends status 1 with the failure text.
 */
package cn.torromex.appscomm.pedometer.account;

import android.content.Context;
import android.text.TextUtils;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.net.NetCallback;
import cn.torromex.appscomm.pedometer.common.AppDefaults;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.common.UnitConverter;

import org.json.JSONObject;

class ProfileFetchCallback extends NetCallback {
    final AccountManager accountManager;
    final Context context;
    final String nickname;

    ProfileFetchCallback(AccountManager accountManager, Context context, String nickname) {
        this.accountManager = accountManager;
        this.context = context;
        this.nickname = nickname;
    }

    @Override
    public void onNetHttpResultCallBack(int i, final String result) {
        if (i == 0) {
            LogUtil.info(AccountManager.logTag, "code : " + i + " result : " + result);

            // 同步数据到服务器
            accountManager.syncDailyData();

            // 查询用户绑定的设备
            accountManager.queryPairedDevices(context);

            // The sync and device query have already started at this point. They run even when the
            // body is empty or fails to parse.
            if (!TextUtils.isEmpty(result)) {
                try {
                    // Every key is required; a missing one throws before anything is stored.
                    JSONObject json = new JSONObject(result);
                    String serverName = json.getString("nickname");
                    String gender = json.getString("gender");
                    String country = json.getString("country");
                    String birthday = json.getString("dateOfBirth");
                    double height = json.getDouble("height");
                    double weight = json.getDouble("weight");
                    String unitStr = json.getString("heightUnit");

                    // The date must be "yyyy-MM-dd". A malformed date throws in the parseInt calls
                    // below, after name and gender have already been stored.
                    String[] birthdayArray = birthday.split("-");
                    // Unit 0 means "IMPERIAL"; any other value becomes 1.
                    int unit = unitStr.equals("IMPERIAL") ? 0 : 1;
                    if (unit == 0) {
                        // An imperial height is total inches. For example, 70 gives feet 5 and
                        // inch 10, builds "5.10", and then becomes feetToCm(5, 10) times ten,
                        // truncated to int.
                        int feet = (int) height / 12;
                        int inch = (int) height % 12;
                        String feetStr = feet + "." + inch;
                        height = (int) (UnitConverter.getInstance().feetToCm(feet, inch) * 10);
                        // 94 inches builds "7.10" and is stored as 2400 instead of the converted
                        // value.
                        if ("7.10".equals(feetStr)) {
                            height = 2400;
                        }
                        // The weight is converted through imperialToMetric with true before the
                        // common scaling below.
                        weight = UnitConverter.getInstance().imperialToMetric((float) weight, true);
                    } else {
                        // Metric heights are scaled by ten, as the imperial branch is, so both
                        // branches store the same scale.
                        height *= 10;
                    }
                    // The weight is scaled for both units, then truncated when stored. For
                    // example, 70.55 becomes 705.
                    weight *= 10;

                    LogUtil.info(AccountManager.logTag, "保存成功...!!!");
                    LogUtil.info(AccountManager.logTag, "new Name : " + nickname);

                    // A non-empty nickname passed in by the caller wins over the server's
                    // nickname.
                    SpConfig.putValue("name", TextUtils.isEmpty(nickname) ? serverName : nickname);
                    // Gender 0 only for "MALE"; anything else is stored as 1.
                    SpConfig.putValue("gender", gender.equals("MALE") ? 0 : 1);
                    SpConfig.putValue("birthday_year", Integer.parseInt(birthdayArray[0]));
                    SpConfig.putValue("birthday_month", Integer.parseInt(birthdayArray[1]));
                    SpConfig.putValue("birthday_day", Integer.parseInt(birthdayArray[2]));
                    SpConfig.putValue("weight", (int) weight);
                    SpConfig.putValue("height", (int) height);
                    SpConfig.putValue("unit", unit);
                    // The avatar download follows only after every field has been stored; any
                    // exception above skips it.
                    SpConfig.putValue("country", country);

                    // 下载新头像
                    accountManager.downloadAvatar();
                } catch (Exception e) {
                    accountManager.notifyStatus(context, 1, context.getString(R.string.s_public_failed));
                }
            } else {
                // An empty body stores only the name, using the caller's nickname or the default,
                // and sends no status.
                SpConfig.putValue("name", TextUtils.isEmpty(nickname) ? AppDefaults.defaultRegisterName : nickname);
            }
        } else {
            accountManager.notifyStatus(context, 1, context.getString(R.string.s_public_failed));
        }
    }
}
