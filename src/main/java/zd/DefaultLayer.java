package zd;

import app.map.model.MapLayer;

/** The layer a map shows first: the crews around the pin. */
public final class DefaultLayer {
    private DefaultLayer() {
    }

    public static MapLayer get() {
        return MapLayer.MAIN_SCREEN_CREWS;
    }
}
