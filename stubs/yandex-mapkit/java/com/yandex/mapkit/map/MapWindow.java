// Stand-in for Yandex MapKit (no registry serves it); a renderer is not rebuilt:
// the window converts between the view's pixels and degrees by the Web Mercator projection
// around the camera.
package com.yandex.mapkit.map;

import android.view.View;

import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.Point;

/**
 * Pixels and coordinates are converted from the camera's target and zoom alone, ignoring the
 * azimuth and tilt that MapKit's window applies; the gesture focus point and its mode are stored
 * but never read, whereas MapKit zooms around that point.
 */
public class MapWindow {
    static final double TILE_SIZE = 256;

    private final View view;
    private final Map map;
    private ScreenPoint gestureFocusPoint;
    private GestureFocusPointMode gestureFocusPointMode = GestureFocusPointMode.AFFECTS_ONLY_ZOOM_GESTURES;

    public MapWindow(View view) {
        this.view = view;
        this.map = new Map(this);
    }

    public Map getMap() {
        return map;
    }

    public int getWidth() {
        return view.getWidth();
    }

    public int getHeight() {
        return view.getHeight();
    }

    public Point screenToWorld(ScreenPoint screenPoint) {
        CameraPosition camera = map.getCameraPosition();
        double scale = TILE_SIZE * Math.pow(2, camera.getZoom());
        double x = mercatorX(camera.getTarget().getLongitude()) + (screenPoint.getX() - getWidth() / 2.0) / scale;
        double y = mercatorY(camera.getTarget().getLatitude()) + (screenPoint.getY() - getHeight() / 2.0) / scale;
        double lon = x * 360.0 - 180.0;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new Point(lat, lon);
    }

    public ScreenPoint worldToScreen(Point point) {
        CameraPosition camera = map.getCameraPosition();
        double scale = TILE_SIZE * Math.pow(2, camera.getZoom());
        double x = (mercatorX(point.getLongitude()) - mercatorX(camera.getTarget().getLongitude())) * scale + getWidth() / 2.0;
        double y = (mercatorY(point.getLatitude()) - mercatorY(camera.getTarget().getLatitude())) * scale + getHeight() / 2.0;
        return new ScreenPoint((float) x, (float) y);
    }

    public void setGestureFocusPoint(ScreenPoint point) {
        gestureFocusPoint = point;
    }

    public void setGestureFocusPointMode(GestureFocusPointMode mode) {
        gestureFocusPointMode = mode;
    }

    double mercatorX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
