/*
 * Joins a camera to this view's surface once both exist. setCamera and surfaceCreated both try to
 * start the preview, so whichever call comes last starts it. surfaceDestroyed clears the ready
 * flag and stops the preview, because the surface it drew on is gone.
 */
package cn.torromex.appscomm.pedometer.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.torromex.appscomm.pedometer.common.LogUtil;

import java.io.IOException;

/**
 * 相机预览: 每次设置相机以及surface创建时, 把相机接到surface上并开始预览
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private static final Class TAG = CameraPreview.class;

    private Camera camera;
    private boolean surfaceReady = false;

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    /**
     * Returns the view's own holder, the same one the preview is drawn into.
     */
    public SurfaceHolder getLouisSurfaceHolder() {
        return getHolder();
    }

    /**
     * null 表示相机已被界面释放, 只丢掉引用
     */
    public void setCamera(Camera camera) {
        this.camera = camera;
        startPreview();
    }

    private void startPreview() {
        // Without both a camera and a surface there is nothing to draw on yet. The later call that
        // supplies the missing one tries again.
        if (camera == null || !surfaceReady) {
            return;
        }
        try {
            camera.setPreviewDisplay(getHolder());
            // The preview is rotated 90 degrees clockwise on every start.
            camera.setDisplayOrientation(90);
            camera.startPreview();
        } catch (IOException e) {
            LogUtil.info(TAG, "预览失败: " + e.getMessage());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Attaches again after a size or format change, so the preview follows the new surface.
        startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (camera != null) {
            camera.stopPreview();
        }
    }
}
