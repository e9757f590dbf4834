package zd;

import app.map.model.MapLayer;

/** The layer of the screen before an order: the crews of the chosen tariff. */
public final class SecondaryLayer {
    private SecondaryLayer() {
    }

    public static MapLayer get() {
        return MapLayer.PRE_SCREEN_CREWS;
    }
}
