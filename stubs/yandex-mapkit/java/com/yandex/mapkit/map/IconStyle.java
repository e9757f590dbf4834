// Stand-in for Yandex MapKit (no registry serves it); a renderer is not rebuilt:
// how a placemark's icon stands on its point.
package com.yandex.mapkit.map;

import android.graphics.PointF;

public class IconStyle {
    private PointF anchor;

    public IconStyle setAnchor(PointF anchor) {
        this.anchor = anchor;
        return this;
    }
}
