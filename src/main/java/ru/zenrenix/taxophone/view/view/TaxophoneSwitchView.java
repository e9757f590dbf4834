/*
 * A custom on/off switch that inflates a track, thumb and touchable view and repaints them from
 * one four-value state that combines checked and enabled. Touches on the touchable view go through
 * onTouch. A tap animates the thumb with TaxophoneSwitchAnimator and then commits the new state. A
 * drag hands its events to the animator, which reports the outcome through a DragFinishListener.
 * Each touch path that changes the checked value repaints and then calls the
 * CheckedChangeListener, while setChecked and setEnabled only repaint.
 */
package ru.zenrenix.taxophone.view.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.TaxophoneSwitchAnimator;

import base.BaseView;

@SuppressLint("ClickableViewAccessibility")
public class TaxophoneSwitchView extends BaseView {

    public TaxophoneSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void setupTouchListener() {
        touchableView.setOnTouchListener(
                (view, event) -> onTouch(view, event));
    }

    private void notifyCheckedChanged(boolean state) {
        // The field is read once into a local, so the null check and the call see the same
        // listener.
        CheckedChangeListener listener = checkedChangeListener;

        if (listener != null) {
            listener.onCheckedChanged(state);
        }
    }

    private void initViews() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.layout_taxophone_switch_view, this, true);

        findViews();

        // The animator is built after findViews because it takes the track and thumb. getDimension
        // returns pixels as a float, and the cast truncates them.
        animator = new TaxophoneSwitchAnimator(
                trackView,
                thumbView,
                (int) getContext().getResources().getDimension(R.dimen.taxophone_switch_thumb_thumb));

        // This needs the animator, so it must come after the animator is built. The initial
        // UNCHECKED_ENABLED state snaps the thumb to the start.
        updateAppearance();
        setupTouchListener();
    }

    private void findViews() {
        trackView = findViewById(R.id.track);
        thumbView = findViewById(R.id.thumb);
        touchableView = findViewById(R.id.touchable);
    }

    private void switchToUnchecked() {
        state = State.UNCHECKED_ENABLED;
        updateAppearance();
        notifyCheckedChanged(false);
        // Taps are allowed again only after the tap animation has finished and committed the
        // state.
        canToggle = true;
    }

    private void switchToChecked() {
        state = State.CHECKED_ENABLED;
        updateAppearance();
        notifyCheckedChanged(true);
        canToggle = true;
    }

    // A tap toggles the switch with an animation; a drag is passed on to the animator.
    private boolean onTouch(View view, MotionEvent event) {
        // A disabled switch still consumes touches but ignores them. The dragging check lets a
        // drag that was already running finish if the switch is disabled mid-gesture.
        if (!isEnabled() && !dragging) {
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The event is copied because the framework reuses the original. It is held back, so a
            // plain tap never reaches the animator.
            downEvent = MotionEvent.obtain(event);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            dragging = true;

            // On the first move the stored down event is sent ahead of the move, so the animator
            // sees where the drag began. It is cleared so this happens only once per gesture.
            if (downEvent != null) {
                animator.onTouchEvent(downEvent, getDragFinishListener());
                downEvent = null;
            }

            animator.onTouchEvent(event, getDragFinishListener());
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // A toggle needs an UP with no move before it and no animation pending. A CANCEL never
            // toggles.
            if (canToggle && !dragging && event.getAction() == MotionEvent.ACTION_UP) {
                canToggle = false;

                if (isChecked()) {
                    animator.animateToStart(this::switchToUnchecked);
                } else {
                    animator.animateToEnd(this::switchToChecked);
                }
            }

            // UP or CANCEL ends a drag in the animator, which then calls one of the finish
            // callbacks.
            if (dragging) {
                animator.onTouchEvent(event, getDragFinishListener());
            }

            // Both fields are reset so the next gesture starts clean.
            downEvent = null;
            dragging = false;
        }

        return true;
    }

    private void tintViewBackground(View view, @ColorInt int color) {
        // The cast expects the layout backgrounds to be GradientDrawables. mutate() keeps the
        // colour change from reaching other views that share the drawable's state.
        GradientDrawable drawable = (GradientDrawable) view.getBackground();

        if (drawable != null) {
            drawable.mutate();
            drawable.setColor(color);
        }
    }

    /**
     * A fresh listener is created on each call. Every callback writes the same fields, so any of
     * these instances behaves alike.
     */
    private DragFinishListener getDragFinishListener() {
        return new DragFinishListener() {
            @Override
            public void onStartDrag() {
                // Blocks taps while a drag is running.
                canToggle = false;
            }

            @Override
            public void onFinishToChecked() {
                // The state is set before updateAppearance, so its snap matches where the drag
                // ended.
                state = State.CHECKED_ENABLED;
                canToggle = true;
                updateAppearance();
                notifyCheckedChanged(true);
            }

            @Override
            public void onFinishToUnchecked() {
                state = State.UNCHECKED_ENABLED;
                canToggle = true;
                updateAppearance();
                notifyCheckedChanged(false);
            }
        };
    }

    /**
     * The backgrounds are reloaded and then the track is tinted. The thumb snaps with no animation
     * and no callback. Unchecked states use the shadow colours, and CHECKED_DISABLED uses the
     * accent colour at 0.2 alpha.
     */
    public void updateAppearance() {
        switch (state) {
            case UNCHECKED_ENABLED:
                thumbView.setBackgroundResource(R.drawable.taxophone_switch_thumb);
                trackView.setBackgroundResource(R.drawable.taxophone_switch_track);
                tintViewBackground(trackView, ContextCompat.getColor(getContext(), R.color.custom_switch_shadow_color));
                animator.snapToStart(null);
                break;

            case UNCHECKED_DISABLED:
                thumbView.setBackgroundResource(R.drawable.taxophone_switch_thumb);
                trackView.setBackgroundResource(R.drawable.taxophone_switch_track);
                tintViewBackground(trackView, ContextCompat.getColor(getContext(), R.color.custom_switch_shadow_color_disabled));
                animator.snapToStart(null);
                break;

            case CHECKED_ENABLED:
                thumbView.setBackgroundResource(R.drawable.taxophone_switch_thumb);
                trackView.setBackgroundResource(R.drawable.taxophone_switch_track);
                tintViewBackground(trackView, ContextCompat.getColor(getContext(), R.color.accent));
                animator.snapToEnd(null);
                break;

            case CHECKED_DISABLED:
                thumbView.setBackgroundResource(R.drawable.taxophone_switch_thumb);
                trackView.setBackgroundResource(R.drawable.taxophone_switch_track);
                tintViewBackground(trackView, BitmapUtils.applyAlpha(ContextCompat.getColor(getContext(), R.color.accent), 0.2f));
                animator.snapToEnd(null);
                break;

            default:
                break;
        }
    }

    public boolean isChecked() {
        return state == State.CHECKED_ENABLED || state == State.CHECKED_DISABLED;
    }

    /**
     * Enabled comes only from state. setEnabled below changes state and does not call the
     * superclass.
     */
    @Override
    public boolean isEnabled() {
        return state == State.CHECKED_ENABLED || state == State.UNCHECKED_ENABLED;
    }

    /**
     * Flips the checked half and keeps the enabled half. For example, UNCHECKED_DISABLED with true
     * becomes CHECKED_DISABLED. The thumb snaps without animation and the listener is not called.
     */
    public void setChecked(boolean checked) {
        if (checked) {
            if (state == State.UNCHECKED_ENABLED) {
                state = State.CHECKED_ENABLED;
            } else if (state == State.UNCHECKED_DISABLED) {
                state = State.CHECKED_DISABLED;
            }
        } else {
            if (state == State.CHECKED_ENABLED) {
                state = State.UNCHECKED_ENABLED;
            } else if (state == State.CHECKED_DISABLED) {
                state = State.UNCHECKED_DISABLED;
            }
        }

        updateAppearance();
    }

    /**
     * Clickable is treated as enabled.
     */
    @Override
    public void setClickable(boolean clickable) {
        setEnabled(clickable);
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (enabled) {
            if (state == State.CHECKED_DISABLED) {
                state = State.CHECKED_ENABLED;
            } else if (state == State.UNCHECKED_DISABLED) {
                state = State.UNCHECKED_ENABLED;
            }
        } else {
            if (state == State.CHECKED_ENABLED) {
                state = State.CHECKED_DISABLED;
            } else if (state == State.UNCHECKED_ENABLED) {
                state = State.UNCHECKED_DISABLED;
            }
        }

        updateAppearance();
    }

    public void setOnCheckedChangeListener(CheckedChangeListener checkedChangeListener) {
        this.checkedChangeListener = checkedChangeListener;
    }

    private State state = State.UNCHECKED_ENABLED;

    /**
     * False while a tap animation or a drag is in progress, so a second toggle cannot start.
     */
    private boolean canToggle = true;
    private boolean dragging;

    private TaxophoneSwitchAnimator animator;

    private View trackView;
    private View thumbView;
    private View touchableView;

    /**
     * Holds the DOWN copy until the first move, and is null otherwise.
     */
    private MotionEvent downEvent;

    private CheckedChangeListener checkedChangeListener;

    @Keep
    public interface CheckedChangeListener {
        public void onCheckedChanged(boolean state);
    }

    @Keep
    public interface DragFinishListener {
        public void onStartDrag();

        public void onFinishToChecked();

        public void onFinishToUnchecked();
    }

    /**
     * Each value pairs a checked flag with an enabled flag, and isChecked and isEnabled each read
     * one half.
     */
    @Keep
    private enum State {
        CHECKED_ENABLED,
        CHECKED_DISABLED,
        UNCHECKED_ENABLED,
        UNCHECKED_DISABLED
    }

}
