/*
 * Draws a BitmapDrawable as a disc: onDraw builds a shader from the bitmap, scales and centres it
 * with shaderMatrix, and paints a circle with it. The paint and the matrix are fields reused on
 * every draw, while the shader is built anew each time, so a new bitmap or size needs no extra
 * state.
 */
package cn.torromex.appscomm.pedometer.view.ui.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Avatar image drawn as a circle: the bitmap fills the largest circle of the view, centre-cropped.
 * setImageBitmap redraws it.
 */
public class CircleImageView extends ImageView {

	private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix shaderMatrix = new Matrix();

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		// Only bitmaps are cut to a circle; anything else is drawn as ImageView draws it.
		if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() == null) {
			super.onDraw(canvas);
			return;
		}
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		float diameter = Math.min(width, height);
		// Nothing is drawn when padding leaves no room or the bitmap is empty.
		if (diameter <= 0 || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
			return;
		}
		float centerX = getPaddingLeft() + width / 2f;
		float centerY = getPaddingTop() + height / 2f;

		// Scales the shorter side of the bitmap to the diameter and centres it on the circle.
		float scale = diameter / Math.min(bitmap.getWidth(), bitmap.getHeight());
		// Example: content 200x100 and bitmap 400x300 give diameter 100 and scale 100/300, so the
		// bitmap becomes about 133x100. It is shifted by (100 - 66.7, 50 - 50) = (33.3, 0) and
		// covers the circle of radius 50 around (100, 50).
		shaderMatrix.setScale(scale, scale);
		shaderMatrix.postTranslate(centerX - bitmap.getWidth() * scale / 2f, centerY - bitmap.getHeight() * scale / 2f);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(shaderMatrix);
		bitmapPaint.setShader(shader);
		canvas.drawCircle(centerX, centerY, diameter / 2f, bitmapPaint);
	}
}
