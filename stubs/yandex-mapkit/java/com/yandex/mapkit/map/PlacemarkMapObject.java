// Stand-in for Yandex MapKit (no registry serves it); a renderer is not rebuilt:
// a marker: its point, icon, style and opacity are kept.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;
import com.yandex.runtime.image.ImageProvider;

public class PlacemarkMapObject extends MapObject {
    private Point geometry;
    private ImageProvider icon;
    private IconStyle iconStyle = new IconStyle();
    private float opacity = 1f;

    PlacemarkMapObject(Point geometry) {
        this.geometry = geometry;
    }

    public Point getGeometry() {
        return geometry;
    }

    public void setGeometry(Point geometry) {
        this.geometry = geometry;
    }

    public void setIcon(ImageProvider icon) {
        this.icon = icon;
    }

    public void setIcon(ImageProvider icon, IconStyle style) {
        this.icon = icon;
        this.iconStyle = style;
    }

    public void setIconStyle(IconStyle style) {
        this.iconStyle = style;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }
}
