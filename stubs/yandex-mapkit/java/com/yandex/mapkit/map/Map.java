// Stand-in for Yandex MapKit (no registry serves it); a renderer is not rebuilt:
// the camera, the gesture switches, the layers and the camera listeners keep their state; a move
// takes effect at once and its listeners and callback are told on the main thread (a drag's steps as
// unfinished gesture moves, its end as a finished one), as is the map
// loaded listener (later, from the main loop, as MapKit reports a load from its own).
package com.yandex.mapkit.map;

import android.os.Handler;
import android.os.Looper;

import com.yandex.mapkit.Animation;
import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.Point;

import java.util.ArrayList;
import java.util.List;

public class Map {
    public interface CameraCallback {
        void onMoveFinished(boolean completed);
    }

    private static final float MIN_ZOOM = 0f;
    private static final float MAX_ZOOM = 21f;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<CameraListener> cameraListeners = new ArrayList<>();
    private final List<MapObjectCollection> layers = new ArrayList<>();
    private final SublayerManager sublayerManager = new SublayerManager();
    private final MapWindow window;
    private CameraPosition cameraPosition = new CameraPosition(new Point(0, 0), 10f, 0f, 0f);
    private boolean rotateGesturesEnabled = true;
    private boolean tiltGesturesEnabled = true;
    private boolean zoomGesturesEnabled = true;
    private boolean scrollGesturesEnabled = true;
    private MapLoadedListener mapLoadedListener;

    Map(MapWindow window) {
        this.window = window;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void move(CameraPosition position) {
        move(position, null, null);
    }

    public void move(CameraPosition position, Animation animation, CameraCallback callback) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.getZoom()));
        cameraPosition = new CameraPosition(position.getTarget(), zoom, position.getAzimuth(), position.getTilt());
        final CameraPosition moved = cameraPosition;
        handler.post(() -> {
            for (CameraListener listener : new ArrayList<>(cameraListeners)) {
                listener.onCameraPositionChanged(this, moved, CameraUpdateReason.APPLICATION, true);
            }
            if (callback != null) callback.onMoveFinished(true);
        });
    }

    /** A drag's step of (dx, dy) pixels pans the camera while scroll gestures are on; answers whether it moved. */
    public boolean scroll(float dx, float dy) {
        if (!scrollGesturesEnabled) return false;
        Point target = window.screenToWorld(new ScreenPoint(window.getWidth() / 2f + dx, window.getHeight() / 2f + dy));
        cameraPosition = new CameraPosition(target, cameraPosition.getZoom(), cameraPosition.getAzimuth(), cameraPosition.getTilt());
        tellGesture(false);
        return true;
    }

    /** The finger lifted after a drag: the gesture's move is finished. */
    public void endGesture() {
        tellGesture(true);
    }

    private void tellGesture(boolean finished) {
        for (CameraListener listener : new ArrayList<>(cameraListeners)) {
            listener.onCameraPositionChanged(this, cameraPosition, CameraUpdateReason.GESTURES, finished);
        }
    }

    /** The camera that shows the whole box in the window. */
    public CameraPosition cameraPosition(BoundingBox box) {
        double lat = (box.getSouthWest().getLatitude() + box.getNorthEast().getLatitude()) / 2;
        double lon = (box.getSouthWest().getLongitude() + box.getNorthEast().getLongitude()) / 2;
        double spanX = Math.max(1e-9, window.mercatorX(box.getNorthEast().getLongitude()) - window.mercatorX(box.getSouthWest().getLongitude()));
        double spanY = Math.max(1e-9, window.mercatorY(box.getSouthWest().getLatitude()) - window.mercatorY(box.getNorthEast().getLatitude()));
        double zoom = Math.log(Math.min(window.getWidth() / spanX, window.getHeight() / spanY) / MapWindow.TILE_SIZE) / Math.log(2);
        return new CameraPosition(new Point(lat, lon), (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)), 0f, 0f);
    }

    public void addCameraListener(CameraListener listener) {
        cameraListeners.add(listener);
    }

    public void removeCameraListener(CameraListener listener) {
        cameraListeners.remove(listener);
    }

    public void setMapLoadedListener(MapLoadedListener listener) {
        mapLoadedListener = listener;
        handler.post(() -> {
            if (mapLoadedListener == listener && listener != null) listener.onMapLoaded(new MapLoadedStatistics());
        });
    }

    public MapObjectCollection addMapObjectLayer(String layerId) {
        MapObjectCollection layer = new MapObjectCollection();
        layers.add(layer);
        return layer;
    }

    public SublayerManager getSublayerManager() {
        return sublayerManager;
    }

    public float getMinZoom() {
        return MIN_ZOOM;
    }

    public float getMaxZoom() {
        return MAX_ZOOM;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGesturesEnabled = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }

    /** Sublayers named by the app, in order. */
    public static class SublayerManager {
        private final List<String> sublayers = new ArrayList<>();

        public void appendSublayer(String layerId, SublayerFeatureType type) {
            sublayers.add(layerId);
        }
    }
}
