package sequencing;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import app.animation.AnimationGroup;

import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimation;

/**
 * Plays queues of animation groups. Within a queue the groups play one after another, the
 * animations of a group together; a group's end listener runs when all its animations have ended.
 */
public class AnimationSequencer {

    /**
     * Plays both queues at the same time; onFinished runs once both have played out. A null or
     * empty queue counts as played.
     */
    public void play(Queue first, Queue second, PropertyAnimation.EndListener onFinished) {
        int[] pending = {2};
        PropertyAnimation.EndListener queueEnd = () -> {
            if (--pending[0] == 0 && onFinished != null) {
                onFinished.onEnd();
            }
        };
        playNext(first, queueEnd);
        playNext(second, queueEnd);
    }

    /** Plays the first two queues at the same time, then the third once both have played out. */
    public void play(Queue first, Queue second, Queue third) {
        play(first, second, () -> playNext(third, () -> { }));
    }

    private void playNext(Queue queue, PropertyAnimation.EndListener queueEnd) {
        AnimationGroup group = queue == null ? null : (AnimationGroup) queue.poll();
        if (group == null) {
            queueEnd.onEnd();
            return;
        }
        List<PropertyAnimation> animations = new ArrayList<>();
        for (Object animation : group.getAnimations()) {
            // Builders leave a null where an animation was not needed
            if (animation != null) {
                animations.add((PropertyAnimation) animation);
            }
        }
        Runnable groupEnd = () -> {
            if (group.getEndListener() != null) {
                group.getEndListener().onEnd();
            }
            playNext(queue, queueEnd);
        };
        if (animations.isEmpty()) {
            groupEnd.run();
            return;
        }
        int[] running = {animations.size()};
        for (PropertyAnimation animation : animations) {
            animation.setEndListener(() -> {
                if (--running[0] == 0) {
                    groupEnd.run();
                }
            });
            animation.animateForward();
        }
    }
}
