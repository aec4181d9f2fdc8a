/*
 * Checks the two share buttons of the activity pages from click to received image. A share goes
 * out as a chooser wrapping an image/png send intent with a content URI. sharedPng takes the last
 * started intent, checks that wrapping and the read grant, and then opens the URI the way a
 * receiving app would. Whether any app can take the share depends on installShareTarget having
 * registered a matching activity, so the detail-day test sees a failure before it and a success
 * after.
 */
package cn.torromex.appscomm.pedometer.view.ui.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import android.support.v4.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

import cn.torromex.appscomm.pedometer.AppTestSupport;
import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.common.DateUtils;
import cn.torromex.appscomm.pedometer.common.DeviceHelper;
import cn.torromex.appscomm.pedometer.database.SportCacheDao;
import cn.torromex.appscomm.pedometer.model.SportCacheData;
import cn.torromex.appscomm.pedometer.view.ui.activity.detail.ActivitySportDetailStepDayUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes drawing into a Canvas produce real pixels, which the pixel-for-pixel
 * comparison with the shared PNG depends on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityUITest extends AppTestSupport {

    /** FileProvider keeps the paths of the first install it saw; each test is a new install. */
    @Before
    public void forgetSharePaths() throws ReflectiveOperationException {
        // The field is private and static, hence reflection and the null receiver; clearing the
        // map makes the provider read its paths again for this test's install.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** An app on the phone that takes shared PNGs. */
    private void installShareTarget() {
        ComponentName target = new ComponentName("com.example.chat", "com.example.chat.ShareActivity");
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        pm.addActivityIfNotPresent(target);
        // The filter matches exactly what the app sends: ACTION_SEND, the default category that
        // implicit activity starts carry, and the PNG type.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("image/png");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        pm.addIntentFilterForActivity(target, filter);
    }

    /** The PNG that the chooser started last hands on, as the receiving app reads it. */
    private Bitmap sharedPng() throws Exception {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        // Without the read grant the receiving app could not open the content URI that the
        // provider hands out.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Reading through the content resolver goes via the FileProvider, so this also proves the
        // URI maps to a file the provider exposes.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    @Test
    public void shareCardNextSharesAPngOfTheScreen() throws Exception {
        String today = DateUtils.formatDate(System.currentTimeMillis(), 2);
        // One cached record at 09:00 today with 4321 steps, the figure the share card must show.
        SportCacheDao.getInstance().insertSportCache(Collections.singletonList(new SportCacheData(0, 4321, 3000, 40, 150000, today + "T09:00:00")));
        installShareTarget();
        show(ActivityUI.class);
        click(R.id.iv_activity_share);
        // The dashboard's share icon opens the share card page; the PNG goes out only after the
        // title bar's next button.
        assertEquals(ActivityShareUI.class, DeviceHelper.currentUI.getClass());
        TextView steps = view(R.id.tv_activity_share_step);
        assertTrue(steps.isShown());
        assertTrue(steps.getText().toString().startsWith("4321 "));

        click(R.id.tv_title_right_next);
        Bitmap png = sharedPng();
        View content = activity.findViewById(android.R.id.content);
        // sameAs compares size, pixel format and every pixel, so the shared PNG must match the
        // content view as drawn here, not just resemble it.
        Bitmap screen = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
        content.draw(new Canvas(screen));
        assertTrue("the PNG is what the screen shows", screen.sameAs(png));
    }

    @Test
    public void detailDayShareFailsWithNoAppToTakeItThenShares() throws Exception {
        show(ActivitySportDetailStepDayUI.class);
        click(R.id.iv_title_right_share);
        // With no activity able to take an image/png send, the page shows the failure toast and
        // starts nothing, not even the chooser.
        assertEquals(string(R.string.s_public_failed), toast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        installShareTarget();
        click(R.id.iv_title_right_share);
        Bitmap png = sharedPng();
        View content = activity.findViewById(android.R.id.content);
        // Only the size is compared here: the shared image has the dimensions of the page's
        // content view.
        assertEquals(content.getWidth(), png.getWidth());
        assertEquals(content.getHeight(), png.getHeight());
    }
}
