// Stand-in for Yandex MapKit (no registry serves it); a renderer is not rebuilt:
// a circle: centre and radius in metres.
package com.yandex.mapkit.geometry;

public class Circle {
    private final Point center;
    private final float radius;

    public Circle(Point center, float radius) {
        this.center = center;
        this.radius = radius;
    }
}
