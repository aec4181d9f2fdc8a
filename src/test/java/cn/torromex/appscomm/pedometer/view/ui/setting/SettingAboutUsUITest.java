/*
 * Checks the About Us path from Settings. The Settings row opens SettingAboutUsUI, and that page's
 * next button starts an ACTION_VIEW intent for the vendor website instead of opening another page
 * of the app.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.content.Intent;

import org.junit.Test;

import cn.torromex.appscomm.pedometer.AppTestSupport;
import cn.torromex.appscomm.pedometer.GlobalApp;
import cn.torromex.appscomm.pedometer.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SettingAboutUsUITest extends AppTestSupport {

    @Test
    public void aboutUsOpensFromSettingsAndLeadsToTheWebsite() {
        show(SettingUI.class);
        click(R.id.clv_setting_aboutUs);
        awaitPage(SettingAboutUsUI.class);
        click(R.id.tv_setting_about_us_next);
        // The started intent is read from the application's shadow, which shows that the page
        // hands the link to another activity rather than showing it itself.
        Intent web = shadowOf(GlobalApp.getInstance()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.vendor.example/eu/en/", web.getDataString());
    }
}
