package cn.torromex.appscomm.pedometer.bluetooth;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.torromex.appscomm.pedometer.GlobalApp;
import cn.torromex.appscomm.pedometer.MainActivity;
import cn.torromex.appscomm.pedometer.common.SpConfig;
import cn.torromex.appscomm.pedometer.view.navigation.UiManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerTest {

    private static void watchSends(int function, int arg) {
        GlobalApp.getInstance().sendBroadcast(new Intent("com.mykronoz.torromex3.ACTION_DATA_OTHER_FUNCTION_AVAILABLE")
                .putExtra("com.mykronoz.torromex3.EXTRA_DATA", new byte[]{0x6F, (byte) function, 0x71, 0x01, 0x00, (byte) arg, (byte) 0x8F}));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Find phone rings until the dialog's button stops it; a music key reaches the player. */
    @Test
    public void findPhoneRingsUntilStoppedAndMusicKeysReachThePlayer() {
        SpConfig.clearAll();   // settings left by other tests
        UiManager.getInstance().releaseCache();
        Robolectric.buildActivity(MainActivity.class).setup();
        BluetoothUtil.getInstance().clearCommands();
        ConnectionManager.getInstance().stop();
        ConnectionManager.getInstance().start();

        watchSends(0xD2, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(BluetoothUtil.getInstance().containsCommand(new byte[]{0x6F, 0x01, (byte) 0x81, 0x02, 0x00, (byte) 0xD2, 0x00, (byte) 0x8F}));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        watchSends(0xD0, 1);
        AudioManager audio = (AudioManager) GlobalApp.getInstance().getSystemService(Context.AUDIO_SERVICE);
        assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, shadowOf(audio).getDispatchedMediaKeyEvents().get(0).getKeyCode());
        assertTrue(BluetoothUtil.getInstance().containsCommand(new byte[]{0x6F, (byte) 0xD0, (byte) 0x80, 0x02, 0x00, 0x01, 0x00, (byte) 0x8F}));
        ConnectionManager.getInstance().stop();   // the next test's link starts it on its own app
    }
}
