// Stand-in for Yandex MapKit (no registry serves it); a renderer is not rebuilt:
// a layer keeps the objects added to it and its tap listeners.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Circle;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.Polygon;
import com.yandex.mapkit.geometry.Polyline;
import com.yandex.runtime.image.ImageProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Objects are only stored in a list; tap listeners on this collection or its objects are kept but
 * never called, whereas MapKit calls them when an object is tapped.
 */
public class MapObjectCollection extends MapObject {
    private final List<MapObject> objects = new ArrayList<>();

    public PlacemarkMapObject addPlacemark(Point point) {
        return add(new PlacemarkMapObject(point));
    }

    public PlacemarkMapObject addPlacemark(Point point, ImageProvider icon) {
        PlacemarkMapObject placemark = addPlacemark(point);
        placemark.setIcon(icon);
        return placemark;
    }

    public PlacemarkMapObject addPlacemark(Point point, ImageProvider icon, IconStyle style) {
        PlacemarkMapObject placemark = addPlacemark(point);
        placemark.setIcon(icon, style);
        return placemark;
    }

    public PolylineMapObject addPolyline(Polyline polyline) {
        return add(new PolylineMapObject(polyline));
    }

    public PolygonMapObject addPolygon(Polygon polygon) {
        return add(new PolygonMapObject(polygon));
    }

    public CircleMapObject addCircle(Circle circle, int strokeColor, float strokeWidth, int fillColor) {
        return add(new CircleMapObject(circle, strokeColor, strokeWidth, fillColor));
    }

    public void remove(MapObject object) {
        if (objects.remove(object)) object.invalidate();
    }

    public void clear() {
        for (MapObject object : objects) object.invalidate();
        objects.clear();
    }

    private <T extends MapObject> T add(T object) {
        objects.add(object);
        return object;
    }
}
