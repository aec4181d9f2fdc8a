package cn.torromex.appscomm.pedometer.service;

import android.app.Notification;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import cn.torromex.appscomm.pedometer.bluetooth.BluetoothUtil;
import cn.torromex.appscomm.pedometer.common.SpConfig;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationPushServiceTest {

    private static StatusBarNotification post(NotificationPushService service, String category, String title, String text) {
        Notification n = new Notification.Builder(RuntimeEnvironment.getApplication(), "mail")
                .setContentTitle(title).setContentText(text).setCategory(category).build();
        String key = shadowOf(service).addActiveNotification("com.mail.example", 1, n);
        for (StatusBarNotification sbn : service.getActiveNotifications()) {
            if (sbn.getKey().equals(key)) {
                service.onNotificationPosted(sbn);
                return sbn;
            }
        }
        throw new AssertionError();
    }

    private static boolean queued(int... frame) {
        byte[] b = new byte[frame.length];
        for (int i = 0; i < frame.length; i++) {
            b[i] = (byte) frame[i];
        }
        return BluetoothUtil.getInstance().containsCommand(b);
    }

    /** A posted e-mail goes to the watch queue as title, text, time and the e-mail count; a switched-off kind does not. */
    @Test
    public void postedEmailBecomesCommandsForTheWatchUnlessItsSwitchIsOff() throws Exception {
        SpConfig.clearAll();   // settings left by other tests
        SpConfig.putValue("device_type", "TorroMex3");
        SpConfig.putValue("push_email", true);
        SpConfig.putValue("push_social", false);
        Field ready = BluetoothUtil.class.getDeclaredField("ready");  // the link is up
        ready.setAccessible(true);
        ready.set(BluetoothUtil.getInstance(), true);
        BluetoothUtil.getInstance().clearCommands();
        NotificationPushService.stopRequested = false;
        NotificationPushService service = Robolectric.buildService(NotificationPushService.class).create().get();

        post(service, Notification.CATEGORY_EMAIL, "Ann", "Lunch?");
        assertTrue(queued(0x6F, 0x73, 0x71, 0x04, 0x00, 0x00, 'A', 'n', 'n', 0x8F));
        assertTrue(queued(0x6F, 0x73, 0x71, 0x07, 0x00, 0x01, 'L', 'u', 'n', 'c', 'h', '?', 0x8F));
        assertTrue(queued(0x6F, 0x72, 0x71, 0x02, 0x00, 0x03, 0x01, 0x8F));

        post(service, Notification.CATEGORY_SOCIAL, "Bob", "Hi");
        assertFalse(queued(0x6F, 0x73, 0x71, 0x04, 0x00, 0x00, 'B', 'o', 'b', 0x8F));
    }
}
