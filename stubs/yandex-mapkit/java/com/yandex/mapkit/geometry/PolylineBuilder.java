// Stand-in for Yandex MapKit (no registry serves it); a renderer is not rebuilt:
// collects points into a line.
package com.yandex.mapkit.geometry;

import java.util.ArrayList;
import java.util.List;

public class PolylineBuilder {
    private final List<Point> points = new ArrayList<>();

    public void append(Point point) {
        points.add(point);
    }

    public Polyline build() {
        return new Polyline(new ArrayList<>(points));
    }
}
