/*
 * Shows an about page with two actions. The text link opens a web page chosen by the device
 * language. Tapping the image copies the app's database file into a Log folder on external
 * storage, using the static copyFile helper. Going back leads to the main setting page.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.common.LogUtil;
import cn.torromex.appscomm.pedometer.common.Page;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class SettingAboutUsUI extends BaseUI {

    @SuppressWarnings("unused")
    private static final Class TAG = SettingAboutUsUI.class;
    private TextView tv_setting_about_us_next;
    private ImageView iv_about;

    public SettingAboutUsUI(Context context) {
        super(context);
    }

    @Override
    public Page getID() {
        return Page.SETTING_ABOUT_US;
    }

    @Override
    public void init() {
        middle = (ViewGroup) View.inflate(context, R.layout.ui_setting_about_us, null);
        tv_setting_about_us_next = (TextView) findViewById(R.id.tv_setting_about_us_next);
        iv_about = (ImageView) findViewById(R.id.iv_about);
    }

    @Override
    public void setListener() {
        tv_setting_about_us_next.setOnClickListener(this);
        iv_about.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_setting_about_us_next:
                // "fr" selects the French page; every other language value, including unknown
                // ones, selects the English page.
                switch (DeviceHelper.language) {
                    case "fr":
                        DateUtils.openUrl(context, "https://www.vendor.example/fr/fr/");
                        break;
                    default:
                        DateUtils.openUrl(context, "https://www.vendor.example/eu/en/");
                        break;
                }
                break;
            case R.id.iv_about:
                LogUtil.error((Object) TAG, "准备进入拷贝数据库文件");
                try {
                    // The copy runs only when the external storage state is MEDIA_MOUNTED; in any
                    // other state the tap does nothing.
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        File sd = Environment.getExternalStorageDirectory();
                        File data = Environment.getDataDirectory();
                        File currentDB = new File(data + "/data/" + "com.example.pedometer" + "/databases/" + "torromex.db");
                        String targetDBPath = sd.getAbsolutePath() + "/Log/" + "torromex.db";
                        LogUtil.info(TAG, "生成的数据库目标路径:" + targetDBPath);
                        File targetDB = new File(targetDBPath);
                        // Any exception while creating the target or copying is caught and
                        // ignored, so the tap gives no visible result either way.
                        targetDB.createNewFile();
                        copyFile(currentDB, targetDB);
                    }
                } catch (Exception e) {

                }
                break;
        }
    }

    @Override
    public void goBack() {
        UiManager.getInstance().navigateTo(SettingUI.class);
    }

    /**
     * Opens both files as channels and asks transferTo to copy the whole source from position 0
     * into the destination. Both channels are closed in finally even when the transfer throws, and
     * the IOException is passed to the caller. Opening the FileOutputStream truncates any existing
     * destination file.
     */
    public static void copyFile(File src, File dst) throws IOException {
        FileChannel inChannel = new FileInputStream(src).getChannel();
        FileChannel outChannel = new FileOutputStream(dst).getChannel();
        try {
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
    }

}
