// Stand-in for Yandex MapKit (no registry serves it); a renderer is not rebuilt:
// the kind of a map sublayer.
package com.yandex.mapkit.map;

public enum SublayerFeatureType { GROUND, MODELS, ICONS }
