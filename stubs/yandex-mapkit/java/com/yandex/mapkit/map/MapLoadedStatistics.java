// Stand-in for Yandex MapKit (no registry serves it); a renderer is not rebuilt:
// what a map load took; nothing is measured.
package com.yandex.mapkit.map;

public class MapLoadedStatistics {
}
