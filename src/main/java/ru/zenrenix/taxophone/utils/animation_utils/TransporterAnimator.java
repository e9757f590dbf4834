package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.View;

/**
 * Slides the transporter panel of an order's history in from the bottom of its screen, over a
 * shadow that fades in, and back out again. The view that opened or closes the panel takes no
 * taps while the panel moves.
 */
public class TransporterAnimator {

    private static final long DURATION = 250L;

    private final View content;
    private final View shadow;

    public TransporterAnimator(View content, View shadow) {
        this.content = content;
        this.shadow = shadow;
    }

    /** Opens the panel so that its bottom stays bottomOffset pixels above the screen's bottom. */
    public void show(View anchor, int bottomOffset, Runnable onShown) {
        setAnchorEnabled(anchor, false);
        shadow.setAlpha(0f);
        shadow.setVisibility(View.VISIBLE);
        content.setVisibility(View.VISIBLE);
        content.setTranslationY(content.getHeight() + bottomOffset);
        shadow.animate().alpha(1f).setDuration(DURATION).start();
        content.animate().translationY(-bottomOffset).setDuration(DURATION).withEndAction(() -> {
            setAnchorEnabled(anchor, true);
            if (onShown != null) {
                onShown.run();
            }
        }).start();
    }

    public void hide(View anchor, Runnable onHidden) {
        setAnchorEnabled(anchor, false);
        shadow.animate().alpha(0f).setDuration(DURATION).start();
        content.animate().translationY(content.getHeight()).setDuration(DURATION).withEndAction(() -> {
            content.setVisibility(View.GONE);
            shadow.setVisibility(View.GONE);
            setAnchorEnabled(anchor, true);
            if (onHidden != null) {
                onHidden.run();
            }
        }).start();
    }

    private static void setAnchorEnabled(View anchor, boolean enabled) {
        if (anchor != null) {
            anchor.setEnabled(enabled);
        }
    }
}
