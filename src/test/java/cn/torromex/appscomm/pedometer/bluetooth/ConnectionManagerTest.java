/*
 * Links a bound StandInWatch on the dashboard, then has the watch send find-phone and music
 * requests. It checks the phone's answers: the exact reply frames the watch recorded, the
 * find-phone dialog, and the media key handed to the AudioManager. Reply frames are compared byte
 * for byte, so any change in the phone's reply bytes leaves the awaits waiting.
 */
package cn.torromex.appscomm.pedometer.bluetooth;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import cn.torromex.appscomm.pedometer.AppTestSupport;
import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.stubs.StandInWatch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The watch asks the phone to ring until a button stops it, and steers the music player. */
public class ConnectionManagerTest extends AppTestSupport {

    private StandInWatch watch;

    @Override
    protected void beforeStart() {
        watch = boundWatch("TorroMex3");
    }

    /**
     * Takes ints so frame bytes above 0x7F can be written plainly; the cast keeps the low eight
     * bits. Returns true when any reply the watch received equals the frame exactly.
     */
    private boolean watchHeard(int... frame) {
        byte[] b = new byte[frame.length];
        for (int i = 0; i < frame.length; i++) {
            b[i] = (byte) frame[i];
        }
        return watch.functionReplies.stream().anyMatch(r -> Arrays.equals(r, b));
    }

    @Test
    public void findPhoneRingsUntilStoppedAndMusicKeysReachThePlayer() {
        linkOnDashboard();
        watch.findPhone(true);
        await(() -> watchHeard(0x6F, 0x01, 0x81, 0x02, 0x00, 0xD2, 0x00, 0x8F));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.s_find_phone_content), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !dialog.isShowing());

        watch.music(1);
        await(() -> watchHeard(0x6F, 0xD0, 0x80, 0x02, 0x00, 0x01, 0x00, 0x8F));
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, shadowOf(audio).getDispatchedMediaKeyEvents().get(0).getKeyCode());
    }
}
