// Stand-in for Yandex MapKit (no registry serves it); a renderer is not rebuilt:
// which gestures the focus point affects.
package com.yandex.mapkit.map;

public enum GestureFocusPointMode { AFFECTS_ALL_GESTURES, AFFECTS_ONLY_ZOOM_GESTURES }
