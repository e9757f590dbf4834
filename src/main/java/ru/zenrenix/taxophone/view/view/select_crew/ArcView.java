/*
 * Draws a pie-shaped wedge inside a square of fixed resource size: a white filled sector with a
 * thin outline along its curved edge. Callers set the start angle and the sweep. ArcAngleAnimation
 * changes the sweep over time by writing a new value into the view on each animation frame.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import androidx.core.content.res.ResourcesCompat;

import ru.zenrenix.taxophone.R;

public class ArcView extends View {

    /**
     * Fixed at construction from the auction_progress_size dimension, inset by nano_margin on
     * every side, so it does not follow the measured size of the view.
     */
    private final RectF arcBounds;

    private final Paint fillPaint = new Paint();
    private final Paint strokePaint;

    private float startAngle;
    private float arcAngle;

    /**
     * Gives every listener callback an empty body, so subclasses override only the ones they need.
     */
    public abstract static class EmptyAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

    }

    public static class ArcAngleAnimation extends Animation {

        private final ArcView arcView;
        private final float startAngle;
        private final float endAngle;

        /**
         * Captures the sweep the view has at construction, so the animation continues from
         * wherever an earlier one left it.
         */
        public ArcAngleAnimation(ArcView arcView, float endAngle) {
            this.startAngle = arcView.getArcAngle();
            this.endAngle = endAngle;
            this.arcView = arcView;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            // Linear blend between the two sweeps: going from 0 to 360 at interpolatedTime 0.25
            // gives 0 + 360 × 0.25 = 90 degrees.
            final float angleRange = endAngle - startAngle;
            final float newAngle = startAngle + angleRange * interpolatedTime;

            arcView.setArcAngle(newAngle);
            arcView.requestLayout();
        }

    }

    public ArcView(Context context, AttributeSet attrs) {
        super(context, attrs);

        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(ResourcesCompat.getColor(getResources(), R.color.white, null));

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(ResourcesCompat.getColor(getResources(), R.color.dialog_attrs_separator_color, null));
        strokePaint.setStrokeWidth(getResources().getDimension(R.dimen.tiny_margin));
        strokePaint.setStyle(Paint.Style.STROKE);

        int viewSize = getSize();
        int padding = (int) getResources().getDimension(R.dimen.nano_margin);
        arcBounds = new RectF(padding, padding, viewSize - padding, viewSize - padding);
    }

    private int getSize() {
        return (int) getResources().getDimension(R.dimen.auction_progress_size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // With useCenter true the fill forms a closed sector through the centre; the stroke pass
        // uses false, so only the curved edge is outlined and not the two radii. Angles are in
        // degrees, measured clockwise from the 3 o'clock direction.
        canvas.drawArc(arcBounds, startAngle, arcAngle, true, fillPaint);
        canvas.drawArc(arcBounds, startAngle, arcAngle, false, strokePaint);
    }

    public float getArcAngle() {
        return arcAngle;
    }

    public void setArcAngle(float arcAngle) {
        this.arcAngle = arcAngle;
    }

    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle;
    }

}
