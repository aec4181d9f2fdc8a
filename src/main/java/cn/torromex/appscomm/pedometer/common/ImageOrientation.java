/*
 * Rewrites a JPEG on disk turned upright. rotate adds the file's EXIF orientation (read through
 * exifDegrees) to the requested angle, decodes the whole image, draws it turned through a Matrix
 * and compresses it back over the same path. It then asks the media scanner to index the file
 * again. An IOException along the way is only logged.
 */
package cn.torromex.appscomm.pedometer.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Turns a saved photo file in place.
 */
public class ImageOrientation {

    private static final Class TAG = ImageOrientation.class;

    /**
     * Rotates the JPEG at path clockwise by degrees plus the turn its EXIF orientation asks for,
     * writes it back upright and tells the media scanner. A null path (the save failed) or no
     * turn at all leaves everything as it is.
     */
    public static void rotate(int degrees, String path, Context context) {
        if (path == null || !new File(path).exists()) {
            return;
        }
        try {
            // Example: degrees 90 on a photo tagged ROTATE_270 gives (90 + 270) % 360 = 0, so the
            // file is not rewritten.
            int turn = (degrees + exifDegrees(new ExifInterface(path))) % 360;
            if (turn == 0) {
                return;
            }
            Bitmap source = BitmapFactory.decodeFile(path);
            // decodeFile gives null when the file cannot be decoded, and then nothing is written.
            if (source == null) {
                return;
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(turn);
            Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
            FileOutputStream out = new FileOutputStream(path);
            try {
                rotated.compress(Bitmap.CompressFormat.JPEG, 95, out);
            } finally {
                out.close();
            }
            // createBitmap can hand back the source itself, so the source is recycled only when it
            // is a separate bitmap.
            if (rotated != source) {
                source.recycle();
            }
            rotated.recycle();
            if (context != null) {
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
            }
        } catch (IOException e) {
            LogUtil.info(TAG, "rotate failed: " + e);
        }
    }

    private static int exifDegrees(ExifInterface exif) {
        // A missing tag defaults to normal; flips, transposes and unknown values also count as no
        // turn.
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }
}
