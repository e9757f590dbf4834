package ru.zenrenix.taxophone.view.view.map.maps;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/**
 * The osmdroid marker of the departure's pulse: it remembers how large the pulse has grown.
 */
public class PulseMarker extends Marker {
    private int pulseSize;

    public PulseMarker(MapView mapView) {
        super(mapView);
    }

    public int getPulseSize() {
        return pulseSize;
    }

    public void setPulseSize(int pulseSize) {
        this.pulseSize = pulseSize;
    }
}
