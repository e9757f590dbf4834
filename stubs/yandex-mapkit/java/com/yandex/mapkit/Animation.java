// Stand-in for Yandex MapKit (no registry serves it); a renderer is not rebuilt:
// the animation of a camera move, kept as given.
package com.yandex.mapkit;

public class Animation {
    public enum Type { SMOOTH, LINEAR }

    private final Type type;
    private final float duration;

    public Animation(Type type, float duration) {
        this.type = type;
        this.duration = duration;
    }

    public float getDuration() {
        return duration;
    }
}
