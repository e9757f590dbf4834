package app.animation;

import java.util.List;

import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimation;

/**
 * One step of an animation queue: the animations that play together, and the listener told when
 * all of them have ended. A null entry in the list stands for a step with nothing to animate.
 */
public class AnimationGroup {

    private final List<PropertyAnimation> animations;
    private final PropertyAnimation.EndListener endListener;

    public AnimationGroup(List<PropertyAnimation> animations, PropertyAnimation.EndListener endListener) {
        this.animations = animations;
        this.endListener = endListener;
    }

    public List<PropertyAnimation> getAnimations() {
        return animations;
    }

    public PropertyAnimation.EndListener getEndListener() {
        return endListener;
    }
}
