// Stand-in for Yandex MapKit (no registry serves it); a renderer is not rebuilt:
// told once the map has loaded.
package com.yandex.mapkit.map;

public interface MapLoadedListener {
    void onMapLoaded(MapLoadedStatistics statistics);
}
