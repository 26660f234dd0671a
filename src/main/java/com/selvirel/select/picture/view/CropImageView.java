package com.selvirel.select.picture.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * ZoomImageView for cropping: the crop frame is another view laid over this one (setCropView).
 * The picture is kept inside or over the frame, and getMapCropRect gives the frame in the
 * bitmap's pixels.
 */
public class CropImageView extends ZoomImageView {

    private View cropView;
    private Bitmap bitmap;

    public CropImageView(Context context) {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        super.setImageBitmap(bm);
    }

    public void setCropView(ImageView rectView) {
        cropView = rectView;
        // The frame's place is known only after layout.
        cropView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                resetMatrix();
            }
        });
        resetMatrix();
    }

    /**
     * The crop frame in this view's coordinates.
     */
    @Override
    protected RectF getBoundsRect() {
        if (cropView == null || cropView.getWidth() == 0) {
            return super.getBoundsRect();
        }
        int[] self = new int[2];
        int[] frame = new int[2];
        getLocationInWindow(self);
        cropView.getLocationInWindow(frame);
        float left = frame[0] - self[0];
        float top = frame[1] - self[1];
        return new RectF(left, top, left + cropView.getWidth(), top + cropView.getHeight());
    }

    /**
     * The part of the bitmap under the crop frame, in bitmap pixels.
     */
    public Rect getMapCropRect() {
        Drawable d = getDrawable();
        if (bitmap == null || d == null) {
            return new Rect();
        }
        RectF rect = getBoundsRect();
        Matrix inverse = new Matrix();
        getImageMatrix().invert(inverse);
        inverse.mapRect(rect);
        // Drawable units to bitmap pixels (they differ when the densities differ).
        float sx = (float) bitmap.getWidth() / d.getIntrinsicWidth();
        float sy = (float) bitmap.getHeight() / d.getIntrinsicHeight();
        Rect result = new Rect(Math.round(rect.left * sx), Math.round(rect.top * sy),
                Math.round(rect.right * sx), Math.round(rect.bottom * sy));
        if (!result.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
            result.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        return result;
    }
}
