/*
 * Turns touch events on a ZoomImageView into zoom and pan calls on that view. onTouchEvent feeds
 * each event to a ScaleGestureDetector and a GestureDetector. Pinches zoom around the focus
 * captured at pinch start and snap back into range at the end. Drags scroll the image and may
 * release the parent's intercept. Flings drive a Scroller stepped by a Runnable re-posted on the
 * view, and double taps toggle between scale 1 and 2.
 */
package com.selvirel.select.picture.view;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Gesture handler for a ZoomImageView: fling, pinch-to-zoom, scroll,
 * double tap and single tap.
 */
class ZoomGestureHandler {

    private PointF lastScroll = new PointF();
    private Scroller scroller;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    /**
     * Set in onScaleBegin and held for the whole pinch, so every onScale zooms from the same base
     * around the same point.
     */
    private PointF scaleFocus = new PointF();
    private float startScale = 1;
    private Runnable flingRunnable;
    private ZoomImageView zoomImageView;

    public ZoomGestureHandler(Context context, ZoomImageView zoomImageView) {
        this.zoomImageView = zoomImageView;
        scroller = new Scroller(context);
        setupGestureDetectors(context);
    }

    public void release(ZoomImageView zoomImageView) {
    }

    private void stopFling(ZoomImageView zoomImageView) {
        scroller.forceFinished(true);
        if (flingRunnable != null) {
            zoomImageView.removeCallbacks(flingRunnable);
            flingRunnable = null;
        }
    }

    private void fling(final ZoomImageView zoomImageView, int velocityX, int velocityY) {
        // Bounds leave room only in the direction of travel, up to how far the mapped image
        // overflows the view. For example, a 1500-wide image in a 1000-wide view gives 0 to 500
        // for a positive velocityX and -500 to 0 for a negative one, while an image no wider than
        // the view gives 0 to 0.
        RectF rect = zoomImageView.getMapRect();
        // minimum x
        final int minX = velocityX >= 0 ? 0 : -(int) Math.max(0, rect.width() - zoomImageView.getWidth());
        // maximum x
        final int maxX = velocityX > 0 ? (int) Math.max(0, rect.width() - zoomImageView.getWidth()) : 0;
        // minimum y
        final int minY = velocityY > 0 ? 0 : -(int) Math.max(0, rect.height() - zoomImageView.getHeight());
        // maximum y
        final int maxY = velocityY > 0 ? (int) Math.max(0, rect.height() - zoomImageView.getHeight()) : 0;

        lastScroll.set(0, 0);
        scroller.fling(0, 0, velocityX, velocityY, minX, maxX, minY, maxY);
        flingRunnable = new Runnable() {
            @Override
            public void run() {
                // Scroller positions are absolute from the origin, so only the step since the
                // previous frame is applied, with its sign flipped. The runnable re-posts itself
                // until the scroller finishes.
                if (scroller.computeScrollOffset()) {
                    float dX = scroller.getCurrX() - lastScroll.x;
                    float dY = scroller.getCurrY() - lastScroll.y;
                    lastScroll.set(scroller.getCurrX(), scroller.getCurrY());
                    zoomImageView.scrollImageBy(-dX, -dY);
                    zoomImageView.post(this);
                } else {
                    stopFling(zoomImageView);
                }
            }
        };
        zoomImageView.post(flingRunnable);
        zoomImageView.invalidate();
    }

    private void setupGestureDetectors(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector scaleDetector) {
                // Because this returns false, the detector keeps measuring against the span at the
                // gesture start, so startScale times the factor is an absolute scale. Starting at
                // 2 and spreading the fingers to 1.5 times their first distance asks for 3.
                zoomImageView.zoomAt(startScale * scaleDetector.getScaleFactor(), scaleFocus.x, scaleFocus.y);
                return false;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector scaleDetector) {
                startScale = zoomImageView.getScale();
                scaleFocus.set(scaleDetector.getFocusX(), scaleDetector.getFocusY());

                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector scaleDetector) {
                // Below 1 animates back to 1, and at or above getMaxZoom animates to exactly that
                // maximum, both with duration 200 around the pinch focus. Scales in between stay
                // as they are.
                float scale = zoomImageView.getScale();
                if (scale < 1)
                    zoomImageView.animateZoomAt(1, scaleFocus.x, scaleFocus.y, 200);
                else if (scale >= zoomImageView.getMaxZoom())
                    zoomImageView.animateZoomAt(zoomImageView.getMaxZoom(), scaleFocus.x, scaleFocus.y, 200);
            }

        });

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The image moves opposite to the detector's scroll distance. The test below is
                // true whenever either of the two low bits of the returned value is set.
                int where = zoomImageView.scrollImageBy(-distanceX, -distanceY);
                if (!zoomImageView.isEdgePassEnabled()) {
                    return true;
                }
                // at an edge: let the parent intercept the touch again
                boolean result = (where & 3) != 0 || (where & 1) != 0 && distanceX < 0
                        || (where & 2) != 0 && distanceX > 0;
                if (result) {
                    ((ViewGroup) zoomImageView.getParent()).requestDisallowInterceptTouchEvent(false);
                }

                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Negated here and again per frame in fling, so the image moves with the finger.
                // The returned false has no effect because onTouchEvent ignores the detectors'
                // results.
                fling(zoomImageView, (int) -velocityX, (int) -velocityY);
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Above 1, for example 1.5, animates to 1; 1 or below, for example exactly 1,
                // animates to 2.
                if (zoomImageView.getScale() > 1) {
                    zoomImageView.animateZoomTo(1f);
                } else {
                    zoomImageView.animateZoomTo(2f);
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                zoomImageView.performSingleTap();
                return true;
            }
        });
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, and the method returns true whatever they report.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }
}
