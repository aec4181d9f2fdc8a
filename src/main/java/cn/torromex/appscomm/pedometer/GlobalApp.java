/*
 * Application subclass that sets up process-wide libraries once at startup and holds a shared app
 * calendar. onCreate initializes the Facebook SDK before Fresco, stores the instance for
 * getInstance and starts Bugly crash reporting. It then attaches the country, language, time zone
 * and saved email to crash reports. Last, on API 24 and above, it replaces the VM StrictMode
 * policy.
 */
package cn.torromex.appscomm.pedometer;

import android.app.Application;
import android.os.Build;
import android.os.StrictMode;
import android.text.TextUtils;

import cn.torromex.appscomm.pedometer.common.CountryNames;
import cn.torromex.appscomm.pedometer.common.SpConfig;

import com.facebook.FacebookSdk;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class GlobalApp extends Application {

    private Calendar calendar = null;
    private static GlobalApp instance;

    @Override
    public void onCreate() {
        super.onCreate();

        //Facebook初始化放在Fresco前面
        FacebookSdk.sdkInitialize(this);
        Fresco.initialize(this);

        // getInstance returns null until this assignment has run, so callers must not use it
        // before Application.onCreate.
        instance = this;

        //腾讯Bugly开始进行集成
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);

        //上报用户数据
        reportLocaleAndUser();

        //android 24及以上重置VmPolicy
        configureStrictMode();
    }


    private void configureStrictMode() {
        if (Build.VERSION.SDK_INT >= 24) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            // A builder with no detect or penalty options yields a policy that checks nothing,
            // which replaces any VM policy set earlier.
            StrictMode.setVmPolicy(builder.build());
        }
    }

    /**
     * 获取全局的实例对象
     */
    public static GlobalApp getInstance() {
        return GlobalApp.instance;
    }

    /**
     * 获取App的当前日历
     */
    public Calendar getCalendar() {
        // The calendar is created lazily on first use and then reused, so every caller reads and
        // mutates this one shared instance.
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }
        return calendar;
    }


    /**
     * 修改App日历
     */
    public void setDate(Calendar ca) {
        if (ca != null) {
            // Only year, month and day are copied; the time-of-day fields of the shared calendar
            // keep their current values.
            calendar.set(ca.get(Calendar.YEAR), ca.get(Calendar.MONTH), ca.get(Calendar.DATE));
        }
    }


    /**
     * 上报用户使用的locale、国家、时区以及上次登录的email
     */
    private void reportLocaleAndUser() {
        String countryIso = getResources().getConfiguration().locale.getCountry(); //国家缩写
        // getRawOffset is in milliseconds and excludes daylight saving. Integer division
        // truncates, so UTC+5:30 (19800000 ms) gives 5 and UTC-3:30 gives -3.
        int hours = TimeZone.getDefault().getRawOffset() / 3600000; //时区
        String language = Locale.getDefault().getLanguage(); //语言

        //从国家缩写取得中文名
        int index = -1;
        // countryCodes and chineseNames are parallel arrays: the index of the first exact,
        // case-sensitive code match selects the name at the same index.
        for (int i = 0; i < CountryNames.countryCodes.length; i++) {
            if (CountryNames.countryCodes[i].equals(countryIso)) {
                index = i;
                break;
            }
        }
        String nowCountry = index != -1 ? CountryNames.chineseNames[index] : "未知国家";


        // Produces the country code, its resolved name in parentheses, the language and the
        // whole-hour offset, joined by " & ".
        String info = countryIso + "(" + nowCountry + ") & " + language + " & " + hours;
        CrashReport.putUserData(getApplicationContext(), "CountryLanguageTimeZone", info);

        String email = (String) SpConfig.getValue("email", 1);
        String pwd = (String) SpConfig.getValue("password", 1);
        // The last email is reported only when both an email and a password are saved.
        if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(pwd)) {
            CrashReport.putUserData(getApplicationContext(), "UserInfo", "Before Login : " + email);
        }

    }

}
