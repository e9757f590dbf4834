package com.github.florent37.singledateandtimepicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the SingleDateAndTimePicker library (not served by any registry), with the members
 * its callers use. It keeps the chosen date and time, shows it as one line, and moves it by the
 * step size: a tap on the upper half goes later, on the lower half earlier, within the min and
 * max dates. Each move is reported to the listeners.
 */
public class SingleDateAndTimePicker extends View {

    /** Listener of the chosen date: the displayed text and the date */
    public interface OnDateChangedListener {
        void onDateChanged(String displayed, Date date);
    }

    private final Set<OnDateChangedListener> listeners = new LinkedHashSet<>();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectorPaint = new Paint();
    private final Calendar date = Calendar.getInstance();
    private Date minDate;
    private Date maxDate;
    private int stepSizeMinutes = 1;
    private boolean displayDays = true;
    private int visibleItemCount = 3;

    public SingleDateAndTimePicker(Context context) {
        this(context, null);
    }

    public SingleDateAndTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
        selectorPaint.setColor(Color.GRAY);
        selectorPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /** Sets the chosen date without notifying the listeners */
    public void selectDate(Calendar calendar) {
        date.setTimeInMillis(calendar.getTimeInMillis());
        invalidate();
    }

    public Date getDate() {
        return date.getTime();
    }

    public void r(OnDateChangedListener listener) {
        listeners.add(listener);
    }

    public void j(OnDateChangedListener listener) {
        listeners.add(listener);
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
    }

    public void setSelectorColor(int color) {
        selectorPaint.setColor(color);
        invalidate();
    }

    public void setStepSizeMinutes(int minutes) {
        stepSizeMinutes = Math.max(1, minutes);
    }

    public void setDisplayDays(boolean displayDays) {
        this.displayDays = displayDays;
        invalidate();
    }

    public void setVisibleItemCount(int count) {
        visibleItemCount = Math.max(1, count);
        requestLayout();
    }

    public void setTextSize(int textSize) {
        textPaint.setTextSize(textSize);
        requestLayout();
    }

    private String displayedText() {
        return DateFormat.format(displayDays ? "EEE d MMM  HH:mm" : "HH:mm", date).toString();
    }

    /** Moves the date by steps of the step size, keeps it within the bounds, and notifies */
    private void moveBy(int steps) {
        date.add(Calendar.MINUTE, steps * stepSizeMinutes);
        if (minDate != null && date.getTime().before(minDate)) {
            date.setTime(minDate);
        }
        if (maxDate != null && date.getTime().after(maxDate)) {
            date.setTime(maxDate);
        }
        invalidate();
        for (OnDateChangedListener listener : listeners) {
            listener.onDateChanged(displayedText(), date.getTime());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            moveBy(event.getY() < getHeight() / 2f ? 1 : -1);
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int lineHeight = (int) (textPaint.getFontSpacing() * 1.5f);
        int height = getPaddingTop() + getPaddingBottom() + lineHeight * visibleItemCount;
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getHeight() / 2f;
        float lineHeight = textPaint.getFontSpacing() * 1.5f;
        canvas.drawLine(0, centerY - lineHeight / 2, getWidth(), centerY - lineHeight / 2, selectorPaint);
        canvas.drawLine(0, centerY + lineHeight / 2, getWidth(), centerY + lineHeight / 2, selectorPaint);
        canvas.drawText(displayedText(), getWidth() / 2f, centerY - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
    }
}
