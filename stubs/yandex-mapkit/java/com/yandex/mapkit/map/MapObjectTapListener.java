// Stand-in for Yandex MapKit (no registry serves it); a renderer is not rebuilt:
// told of a tap on an object.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;

public interface MapObjectTapListener {
    boolean onMapObjectTap(MapObject mapObject, Point point);
}
