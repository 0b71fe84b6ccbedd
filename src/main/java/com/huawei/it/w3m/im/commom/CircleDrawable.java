/*
 * Draws a bitmap centre-cropped into the largest circle that fits the current bounds, or a grey
 * disc when there is no bitmap. The constructor fixes the shader or the colour once, and draw
 * works out the shader's matrix from the bounds on every call, so a change of bounds needs no
 * extra step. The same size is reported as both intrinsic width and height.
 */
package com.huawei.it.w3m.im.commom;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * A bitmap scaled to cover a square and clipped to a circle, matching the CropCircleTransformation
 * the loaded image gets. size is the diameter in pixels (a non-positive size uses the bitmap's
 * smaller side). Without a bitmap a grey disc is drawn.
 */
public class CircleDrawable extends Drawable {
    private final Bitmap bitmap;

    private final int size;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Matrix matrix = new Matrix();

    public CircleDrawable(Bitmap bitmap, int size) {
        this.bitmap = bitmap;
        // Without a bitmap the size stays as passed, even when it is zero or negative.
        if (size <= 0 && bitmap != null) {
            size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        }
        this.size = size;
        if (bitmap != null) {
            // CLAMP repeats the edge pixels outside the bitmap, but the centre-crop in draw makes
            // the bitmap cover the whole circle, so those edges never show.
            paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        } else {
            paint.setColor(0xFFBDBDBD);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The circle sits in a square of the shorter side, centred in the bounds: bounds of 100×60
        // give a diameter of 60, left = bounds.left + 20 and top = bounds.top.
        float diameter = Math.min(bounds.width(), bounds.height());
        if (diameter <= 0) {
            return;
        }
        float left = bounds.left + (bounds.width() - diameter) / 2f;
        float top = bounds.top + (bounds.height() - diameter) / 2f;
        if (bitmap != null) {
            // centre-crop the bitmap onto the circle's square
            float scale = diameter / Math.min(bitmap.getWidth(), bitmap.getHeight());
            // For example, a 200×100 bitmap in a 60 square scales by 0.6 to 120×60 and then shifts
            // left by 30, so its middle 60 columns fill the square.
            matrix.setScale(scale, scale);
            matrix.postTranslate(left + (diameter - bitmap.getWidth() * scale) / 2f,
                    top + (diameter - bitmap.getHeight() * scale) / 2f);
            // The matrix is set on the one shader on each draw, so the latest bounds always win.
            paint.getShader().setLocalMatrix(matrix);
        }
        canvas.drawCircle(left + diameter / 2f, top + diameter / 2f, diameter / 2f, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // TRANSLUCENT because the corners outside the circle stay transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
