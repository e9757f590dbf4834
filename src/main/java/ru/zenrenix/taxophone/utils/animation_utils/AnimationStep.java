package ru.zenrenix.taxophone.utils.animation_utils;

/**
 * A step of the order screen's sheet animations.
 */
public final class AnimationStep {

    private AnimationStep() {
    }

    /** Runs when the step has played to its end. */
    public interface Callback extends PropertyAnimation.EndListener {
    }
}
