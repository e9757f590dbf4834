// Stand-in for Yandex MapKit (no registry serves it); a renderer is not rebuilt:
// told of each camera change.
package com.yandex.mapkit.map;

public interface CameraListener {
    void onCameraPositionChanged(Map map, CameraPosition cameraPosition, CameraUpdateReason reason, boolean finished);
}
