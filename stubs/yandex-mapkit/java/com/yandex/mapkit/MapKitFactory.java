// Stand-in for Yandex MapKit (no registry serves it); a renderer is not rebuilt:
// the key and the started state are kept; nothing is loaded.
package com.yandex.mapkit;

import android.content.Context;

public final class MapKitFactory {
    private static String apiKey;
    private static final MapKit INSTANCE = new MapKit();

    private MapKitFactory() {
    }

    public static void setApiKey(String key) {
        apiKey = key;
    }

    public static void initialize(Context context) {
        if (apiKey == null) throw new IllegalStateException("MapKitFactory.setApiKey must be called first");
    }

    public static MapKit getInstance() {
        return INSTANCE;
    }

    public static class MapKit {
        private boolean started;

        public void onStart() {
            started = true;
        }

        public void onStop() {
            started = false;
        }
    }
}
