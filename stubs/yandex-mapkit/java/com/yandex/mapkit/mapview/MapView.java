// Stand-in for Yandex MapKit (no registry serves it); a renderer is not rebuilt:
// a view that holds the map window and its started state; a finger's drag pans the camera; it draws nothing.
package com.yandex.mapkit.mapview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapWindow;

public class MapView extends FrameLayout {
    private final MapWindow mapWindow = new MapWindow(this);
    private boolean started;
    private float lastX, lastY;
    private boolean dragged;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Map getMap() {
        return mapWindow.getMap();
    }

    public MapWindow getMapWindow() {
        return mapWindow;
    }

    /** A finger's drag pans the camera, as MapKit's gestures do; the finger's lift ends the move. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                dragged |= getMap().scroll(lastX - event.getX(), lastY - event.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragged) getMap().endGesture();
                dragged = false;
                break;
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    public void onStart() {
        started = true;
    }

    public void onStop() {
        started = false;
    }
}
