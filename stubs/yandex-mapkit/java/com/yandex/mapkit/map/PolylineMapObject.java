// Stand-in for Yandex MapKit (no registry serves it); a renderer is not rebuilt:
// a line: its points and stroke are kept.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Polyline;

public class PolylineMapObject extends MapObject {
    private Polyline geometry;
    private int strokeColor;
    private float strokeWidth;
    private float turnRadius;

    PolylineMapObject(Polyline geometry) {
        this.geometry = geometry;
    }

    public Polyline getGeometry() {
        return geometry;
    }

    public void setGeometry(Polyline geometry) {
        this.geometry = geometry;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public void setTurnRadius(float turnRadius) {
        this.turnRadius = turnRadius;
    }
}
