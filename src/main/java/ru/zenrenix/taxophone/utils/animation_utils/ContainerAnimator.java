package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.MotionEvent;
import android.view.View;

/**
 * Lets the user drag a panel down over its dimmed background: past a third of its height the
 * panel slides away, otherwise it slides back; the listener hears which one happened.
 */
public class ContainerAnimator {

    public interface Listener {
        void onSheetExpanded();

        void onSheetCollapsed();
    }

    private static final long DURATION = 150;

    private final Listener listener;
    private float startRawY = -1;

    public ContainerAnimator(Listener listener) {
        this.listener = listener;
    }

    public void handleTouch(View panel, View background, MotionEvent event) {
        if (panel == null || event == null) {
            return;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startRawY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (startRawY < 0) {
                    return;
                }
                // Only downward moves drag the panel; the background fades as it goes
                float offset = Math.max(0, event.getRawY() - startRawY);
                panel.setTranslationY(offset);
                if (background != null && panel.getHeight() > 0) {
                    background.setAlpha(1f - Math.min(1f, offset / panel.getHeight()));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (startRawY < 0) {
                    return;
                }
                startRawY = -1;
                boolean collapse = panel.getTranslationY() > panel.getHeight() / 3f;
                panel.animate().translationY(collapse ? panel.getHeight() : 0).setDuration(DURATION)
                        .withEndAction(collapse ? listener::onSheetCollapsed : listener::onSheetExpanded).start();
                if (background != null) {
                    background.animate().alpha(collapse ? 0f : 1f).setDuration(DURATION).start();
                }
                break;
        }
    }
}
