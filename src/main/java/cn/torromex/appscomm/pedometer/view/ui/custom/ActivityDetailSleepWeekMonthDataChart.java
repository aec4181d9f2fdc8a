/*
 * Draws a fixed 200×60 pixel bar, split into three coloured bands and clipped to a rounded
 * rectangle. On each draw, makeDst paints an opaque rounded rectangle and makeSrc paints the
 * bands, each into its own bitmap, and onDraw composites them with SRC_IN inside an offscreen
 * layer. initBackgroundShader rebuilds a checkerboard shader into backgroundShader on every draw.
 */
package cn.torromex.appscomm.pedometer.view.ui.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

/**
 * 活动详情-睡眠数据图
 */
public class ActivityDetailSleepWeekMonthDataChart extends View {
    private static final Class TAG = ActivityDetailSleepWeekMonthDataChart.class;
    private Context context;
    private BitmapShader backgroundShader; // 背景图


    public ActivityDetailSleepWeekMonthDataChart(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        initBackgroundShader();

        Bitmap dstbmp = makeDst(200, 60);
        Bitmap srcbmp = makeSrc(200, 60);

        Paint paint = new Paint();

        // The offscreen layer makes SRC_IN combine the bands only with the rounded rectangle, not
        // with pixels already on the view; restoreToCount then blends the result back.
        int sc = canvas.saveLayer(0, 0, 200, 60, null, Canvas.ALL_SAVE_FLAG);

        canvas.drawBitmap(dstbmp, 0, 0, paint);
        // SRC_IN keeps source pixels only where the destination is opaque, so the bands take on
        // the rounded outline.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(srcbmp, 0, 0, paint);

        canvas.restoreToCount(sc);
    }

    // 初始化背景图（2x2 格子图平铺并放大）
    private void initBackgroundShader() {
        int[] colors = new int[]{
                0xffffffff, 0xffcccccc,
                0xffcccccc, 0xffffffff,
        };

        // 2x2 的格子图
        Bitmap background = Bitmap.createBitmap(colors, 2, 2, Bitmap.Config.RGB_565);
        // 创建BitmapShader,设置x、y方向的模式（repeat sweep）
        backgroundShader = new BitmapShader(background, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        // 矩阵用于调整 图片 大小
        Matrix matrix = new Matrix();
        // Each cell of the 2×2 checker is scaled to 6×6 pixels and repeats in both directions.
        matrix.setScale(6, 6);
        // 将矩阵设置到着色器上
        backgroundShader.setLocalMatrix(matrix);
    }

    // Dst，利用 Canvas 画一个想要的图形。这里画了一个黄色的圆角矩形。
    static Bitmap makeDst(int w, int h) {
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFFFFCC44);
        canvas.drawRoundRect(new RectF(0, 0, w, h), 100, 100, p);
        return bm;
    }

    // Src，设置源着色。这里画了三段不同颜色的矩形。
    static Bitmap makeSrc(int w, int h) {
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFF66AAFF);
        canvas.drawRect(0, 0, w / 20, h, p);
        p.setColor(0xFF00FF00);
        // Integer division sets the band edges. With w = 200, w / 20 = 10 and w / 3 * 2 = 66 * 2 =
        // 132, so the bands run 0 to 10, 10 to 132 and 132 to 200.
        canvas.drawRect(w / 20, 0, w / 3 * 2, h, p);
        p.setColor(0xFFFFFF00);
        canvas.drawRect(w / 3 * 2, 0, w, h, p);
        return bm;
    }
}
