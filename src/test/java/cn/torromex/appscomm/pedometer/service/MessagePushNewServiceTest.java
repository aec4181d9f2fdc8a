/*
 * Feeds an incoming call, an SMS and two posted notifications through the app, and checks the
 * frames recorded in the bound watch's pushes list. beforeStart binds the watch with call, SMS and
 * e-mail alerts on, and installs an SMS store. The test starts the push service from the intent
 * MainActivity started, then triggers each event. It waits for a 0x72 frame of [kind, 1] before
 * checking that event's text frames. pushed compares whole frames, so a push must match byte for
 * byte.
 */
package cn.torromex.appscomm.pedometer.service;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import cn.torromex.appscomm.pedometer.AppTestSupport;
import cn.torromex.appscomm.pedometer.stubs.StandInSmsStore;
import cn.torromex.appscomm.pedometer.stubs.StandInWatch;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An incoming call, an SMS and another app's e-mail notification are shown on the watch; a kind whose alert is off is not. */
public class MessagePushNewServiceTest extends AppTestSupport {

    private StandInWatch watch;
    private StandInSmsStore sms;

    @Override
    protected void beforeStart() {
        watch = boundWatch("TorroMex3");
        // 1 << 4 | 1 << 6 | 1 << 8 is 336, and every other bit stays clear, which keeps the social
        // notification below from being sent.
        watch.flags = 1 << 4 | 1 << 6 | 1 << 8;    // call, SMS and e-mail alerts on: the dashboard reads them
        sms = StandInSmsStore.install();
    }

    /**
     * Each int is cast to a byte, and the result must equal one recorded push as a whole array; a
     * push that only begins with these bytes does not count.
     */
    private boolean pushed(int... frame) {
        byte[] b = new byte[frame.length];
        for (int i = 0; i < frame.length; i++) {
            b[i] = (byte) frame[i];
        }
        return watch.pushes.stream().anyMatch(p -> Arrays.equals(p, b));
    }

    /**
     * Builds an expected text frame from the command, the lead byte and the text as US-ASCII. For
     * example, push(0x71, 1, "Hi") gives 71 01 48 69. Characters outside ASCII would become '?'
     * here.
     */
    private static int[] push(int cmd, int lead, String text) {
        byte[] t = text.getBytes(StandardCharsets.US_ASCII);
        int[] f = new int[t.length + 2];
        f[0] = cmd;
        f[1] = lead;
        for (int i = 0; i < t.length; i++) {
            f[i + 2] = t[i];
        }
        return f;
    }

    @Test
    public void callSmsAndNotificationReachTheWatch() throws InterruptedException {
        linkOnDashboard();
        // Started services come out in start order, and the loop skips every intent until it
        // reaches the push service's own.
        Intent started = shadowOf(activity).getNextStartedService();      // MainActivity starts the push service
        while (started.getComponent() == null || !started.getComponent().getClassName().equals(MessagePushNewService.class.getName())) {
            started = shadowOf(activity).getNextStartedService();
        }
        // The service is built with the intent MainActivity used, created, and given one start
        // command with flags 0 and start id 1.
        Robolectric.buildService(MessagePushNewService.class, started).create().startCommand(0, 1);

        Thread.sleep(250);      // the phone rings a while later (call states closer than 200 ms are dropped)
        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        // await ends once the 0x72 frame with kind 5 is there; the 0x70 frame carrying the number
        // is then checked without waiting, so it must already have been pushed.
        await(() -> pushed(0x72, 5, 1));
        assertTrue(pushed(push(0x70, 0, "5550100")));

        // An SMS leads to kind 1 and two 0x71 frames: lead 0 with the sender, lead 1 with the
        // body.
        sms.receive("5550123", "See you at 8");
        await(() -> pushed(0x72, 1, 1));
        assertTrue(pushed(push(0x71, 0, "5550123")));
        assertTrue(pushed(push(0x71, 1, "See you at 8")));

        // a social notification (its alert is off on the watch), then an e-mail: only the e-mail goes
        NotificationPushService listener = Robolectric.buildService(NotificationPushService.class).create().get();
        // The social post comes first, so if it were sent it would be pushed before the e-mail's
        // kind-3 frame that the wait ends on; the negative check is therefore meaningful.
        post(listener, 1, Notification.CATEGORY_SOCIAL, "Bob");
        post(listener, 2, Notification.CATEGORY_EMAIL, "Lunch?");
        await(() -> pushed(0x72, 3, 1));
        // The e-mail goes out as 0x73 with lead 1 carrying the content text, not the title.
        assertTrue(pushed(push(0x73, 1, "Lunch?")));
        assertFalse(pushed(push(0x73, 1, "Bob")));
    }

    /**
     * Adds the notification to the listener's active set through its shadow, then passes
     * onNotificationPosted only the entry whose key matches. Distinct ids keep the two posts from
     * replacing each other.
     */
    private static void post(NotificationPushService listener, int id, String category, String text) {
        Notification n = new Notification.Builder(RuntimeEnvironment.getApplication(), "mail")
                .setContentTitle("Ann").setContentText(text).setCategory(category).build();
        String key = shadowOf(listener).addActiveNotification("com.mail.example", id, n);
        for (StatusBarNotification posted : listener.getActiveNotifications()) {
            if (posted.getKey().equals(key)) {
                listener.onNotificationPosted(posted);
            }
        }
    }
}
