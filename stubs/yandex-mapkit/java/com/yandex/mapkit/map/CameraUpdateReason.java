// Stand-in for Yandex MapKit (no registry serves it); a renderer is not rebuilt:
// why the camera moved.
package com.yandex.mapkit.map;

public enum CameraUpdateReason { GESTURES, APPLICATION }
