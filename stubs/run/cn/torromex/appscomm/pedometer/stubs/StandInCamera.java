/*
 * Stand-in for the phone's camera hardware behind android.hardware.Camera; compiled only with the
 * tests and the start example (a test names it in @Config(shadows = ...)). It is Robolectric's
 * camera shadow, except that a picture is taken as a camera takes it: later, on the main looper,
 * the shutter fires and the JPEG callback receives a real JPEG of the scene in front of the lens
 * (a plain image whose colour tells the back lens from the front one).
 */
package cn.torromex.appscomm.pedometer.stubs;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

@Implements(Camera.class)
public class StandInCamera extends ShadowCamera {
    /** Pictures taken since the test started, by any camera. */
    public static int pictures;

    @RealObject
    private Camera camera;
    private int lens;

    @Implementation
    protected static Camera open(int cameraId) {
        Camera camera = ShadowCamera.open(cameraId);
        ((StandInCamera) org.robolectric.shadow.api.Shadow.extract(camera)).lens = cameraId;
        return camera;
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        byte[] picture = jpeg(lens == 0 ? Color.GREEN : Color.BLUE);
        new Handler(Looper.getMainLooper()).post(() -> {
            pictures++;
            if (shutter != null) shutter.onShutter();
            if (raw != null) raw.onPictureTaken(null, camera);
            if (jpeg != null) jpeg.onPictureTaken(picture, camera);
        });
    }

    private static byte[] jpeg(Color colour) {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, 64, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
