package com.selvirel.select.picture.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * ImageView whose picture can be zoomed and moved. The picture is first fitted into the bounds
 * (getBoundsRect, the whole view here); the user's zoom and scroll are kept in a second matrix on
 * top. ZoomGestureHandler turns the touches into calls on this view.
 */
public class ZoomImageView extends ImageView {

    private Matrix baseMatrix;
    private Matrix zoomMatrix;
    private float maxZoom = 3f;
    private boolean edgePassEnabled = true;
    private ZoomGestureHandler gestureHandler;

    public ZoomImageView(Context context) {
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        baseMatrix = new Matrix();
        zoomMatrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        gestureHandler = new ZoomGestureHandler(context, this);
        resetMatrix();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        resetMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetMatrix();
    }

    /**
     * Where the picture must stay; the whole view here.
     */
    protected RectF getBoundsRect() {
        return new RectF(0, 0, getWidth(), getHeight());
    }

    /**
     * Fits the picture into the bounds, centred, and drops the user's zoom.
     */
    protected void resetMatrix() {
        Drawable d = getDrawable();
        if (baseMatrix == null || d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0) {
            return;
        }
        RectF bounds = getBoundsRect();
        float scale = Math.min(bounds.width() / d.getIntrinsicWidth(), bounds.height() / d.getIntrinsicHeight());
        baseMatrix.setScale(scale, scale);
        baseMatrix.postTranslate(bounds.centerX() - d.getIntrinsicWidth() * scale / 2,
                bounds.centerY() - d.getIntrinsicHeight() * scale / 2);
        zoomMatrix.reset();
        applyMatrix();
    }

    private void applyMatrix() {
        Matrix matrix = new Matrix(baseMatrix);
        matrix.postConcat(zoomMatrix);
        setImageMatrix(matrix);
    }

    /**
     * The picture's rectangle in view coordinates.
     */
    public RectF getMapRect() {
        Drawable d = getDrawable();
        if (d == null) {
            return new RectF();
        }
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        getImageMatrix().mapRect(rect);
        return rect;
    }

    /**
     * The user's zoom; 1 is the fitted size.
     */
    public float getScale() {
        float[] values = new float[9];
        zoomMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    public float getMaxZoom() {
        return maxZoom;
    }

    public boolean isEdgePassEnabled() {
        return edgePassEnabled;
    }

    /**
     * Zooms to scale around the focus point, then moves the picture back inside the bounds.
     */
    public void zoomAt(float scale, float focusX, float focusY) {
        if (scale <= 0 || getDrawable() == null) {
            return;
        }
        float factor = scale / getScale();
        zoomMatrix.postScale(factor, factor, focusX, focusY);
        applyMatrix();
        RectF rect = getMapRect();
        RectF bounds = getBoundsRect();
        zoomMatrix.postTranslate(clampDelta(0, rect.left, rect.right, bounds.left, bounds.right),
                clampDelta(0, rect.top, rect.bottom, bounds.top, bounds.bottom));
        applyMatrix();
    }

    public void animateZoomAt(float scale, final float focusX, final float focusY, long duration) {
        ValueAnimator animator = ValueAnimator.ofFloat(getScale(), scale);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                zoomAt((Float) animation.getAnimatedValue(), focusX, focusY);
            }
        });
        animator.start();
    }

    public void animateZoomTo(float scale) {
        animateZoomAt(scale, getWidth() / 2f, getHeight() / 2f, 200);
    }

    /**
     * Moves the picture by dx, dy as far as the bounds allow.
     *
     * @return the edges the picture then touches: 1 left, 2 right, 4 top, 8 bottom
     */
    public int scrollImageBy(float dx, float dy) {
        RectF rect = getMapRect();
        RectF bounds = getBoundsRect();
        zoomMatrix.postTranslate(clampDelta(dx, rect.left, rect.right, bounds.left, bounds.right),
                clampDelta(dy, rect.top, rect.bottom, bounds.top, bounds.bottom));
        applyMatrix();
        rect = getMapRect();
        int where = 0;
        if (rect.left >= bounds.left - 0.5f) where |= 1;
        if (rect.right <= bounds.right + 0.5f) where |= 2;
        if (rect.top >= bounds.top - 0.5f) where |= 4;
        if (rect.bottom <= bounds.bottom + 0.5f) where |= 8;
        return where;
    }

    /**
     * A move along one axis that keeps a picture larger than the bounds covering them, and a
     * smaller one centred in them.
     */
    private static float clampDelta(float delta, float start, float end, float boundStart, float boundEnd) {
        if (end - start <= boundEnd - boundStart) {
            return (boundStart + boundEnd) / 2 - (start + end) / 2;
        }
        return Math.max(boundEnd - end, Math.min(boundStart - start, delta));
    }

    public void performSingleTap() {
        performClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The picture takes the gesture until ZoomGestureHandler hands it back at an edge.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return gestureHandler.onTouchEvent(event);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        gestureHandler.release(this);
    }
}
