/*
 * Holds fourteen arguments for BottomPanelAnimations.animatePanelTransition and passes them
 * unchanged, in the same order, when onEnd is called. This defers that call until whatever
 * animation this listener is registered on reports its end.
 */
package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.View;

/**
 * Carries the arguments of a panel transition until the hidden panel has faded, then runs the
 * transition with them.
 */
class PanelAnimationListener implements PropertyAnimation.EndListener {
    private final View toHide;
    /**
     * The array is kept as given, not copied, so any change the caller makes to it before onEnd is
     * seen by the transition.
     */
    private final View[] toHideNestedViews;
    private final int startMargin;
    private final int animHide;
    private final View toShow;
    private final int finalMargin;
    private final View toShowParentPanel;
    /**
     * This listener is handed on to the transition rather than called here; this object's own end
     * only starts the transition.
     */
    private final PropertyAnimation.EndListener endListener;
    private final boolean isMaintainMargin;
    private final View toShowContentView;
    private final int margin;
    private final View buttonsView;
    private final boolean withAdditionalGroupOffset;
    private final int marginAnimDuration;

    /**
     * All fields are final, so each instance can only ever start one fixed transition.
     */
    PanelAnimationListener(View toHide, View[] toHideNestedViews, int startMargin, int animHide,
                           View toShow, int finalMargin, View toShowParentPanel,
                           PropertyAnimation.EndListener endListener, boolean isMaintainMargin,
                           View toShowContentView, int margin, View buttonsView,
                           boolean withAdditionalGroupOffset, int marginAnimDuration) {
        this.toHide = toHide;
        this.toHideNestedViews = toHideNestedViews;
        this.startMargin = startMargin;
        this.animHide = animHide;
        this.toShow = toShow;
        this.finalMargin = finalMargin;
        this.toShowParentPanel = toShowParentPanel;
        this.endListener = endListener;
        this.isMaintainMargin = isMaintainMargin;
        this.toShowContentView = toShowContentView;
        this.margin = margin;
        this.buttonsView = buttonsView;
        this.withAdditionalGroupOffset = withAdditionalGroupOffset;
        this.marginAnimDuration = marginAnimDuration;
    }

    @Override
    public void onEnd() {
        // Nothing limits how often this runs: each onEnd call starts the transition anew with the
        // same values.
        BottomPanelAnimations.animatePanelTransition(toHide, toHideNestedViews, startMargin, animHide,
                toShow, finalMargin, toShowParentPanel, endListener, isMaintainMargin,
                toShowContentView, margin, buttonsView, withAdditionalGroupOffset, marginAnimDuration);
    }
}
