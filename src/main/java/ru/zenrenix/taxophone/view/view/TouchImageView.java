/*
 * Shows an image fitted and centred in the view and lets a two-finger pinch scale it about the
 * pinch focus. The drawn matrix is rebuilt each time from two parts: a fit matrix recomputed from
 * the view and drawable sizes, then the accumulated zoom matrix in view coordinates. Because of
 * this, changing the size or the bitmap keeps the current zoom.
 */
package ru.zenrenix.taxophone.view.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image that the user zooms with two fingers, between its fitted size and the maximum zoom.
 */
public class TouchImageView extends AppCompatImageView {

    private final Matrix baseMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float maxZoom = 3f;
    /**
     * The total scale held in zoomMatrix, equal to the product of every applied step; 1 means
     * fitted.
     */
    private float zoom = 1f;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
        // Lowering the bound below the current zoom scales back about the view centre; zoom 3 with
        // maxZoom 2 applies a step of 2/3.
        if (zoom > maxZoom) {
            zoomBy(maxZoom / zoom, getWidth() / 2f, getHeight() / 2f);
        }
    }

    public void resetZoom() {
        zoom = 1f;
        zoomMatrix.reset();
        applyMatrix();
    }

    // The zoom stays between 1 (the image fitted in the view) and maxZoom
    void zoomBy(float factor, float focusX, float focusY) {
        // The clamp applies to the total, and only the ratio reaches the matrix: zoom 2.5 with
        // factor 1.6 and max 3 targets 3 and applies 1.2.
        float target = Math.max(1f, Math.min(zoom * factor, maxZoom));
        float applied = target / zoom;
        zoom = target;
        zoomMatrix.postScale(applied, applied, focusX, focusY);
        applyMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyMatrix();
    }

    @Override
    public void setImageBitmap(android.graphics.Bitmap bm) {
        super.setImageBitmap(bm);
        applyMatrix();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch is consumed so the detector sees the whole gesture; no click or drag
        // handling exists here.
        scaleDetector.onTouchEvent(event);
        return true;
    }

    private void applyMatrix() {
        baseMatrix.reset();
        // Without a drawable or a laid-out size, only the zoom matrix is applied.
        if (getDrawable() != null && getWidth() > 0 && getHeight() > 0) {
            float dw = getDrawable().getIntrinsicWidth();
            float dh = getDrawable().getIntrinsicHeight();
            if (dw > 0 && dh > 0) {
                // Fits the whole image: a 1000×500 image in a 500×500 view gets scale 0.5, no side
                // offset and a 125 px top offset.
                float scale = Math.min(getWidth() / dw, getHeight() / dh);
                baseMatrix.postScale(scale, scale);
                baseMatrix.postTranslate((getWidth() - dw * scale) / 2f, (getHeight() - dh * scale) / 2f);
            }
        }
        baseMatrix.postConcat(zoomMatrix);
        setImageMatrix(baseMatrix);
    }
}
