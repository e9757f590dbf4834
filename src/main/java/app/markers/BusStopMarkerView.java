/*
 * Static map marker for a bus stop. The layout is inflated once in the constructor, and
 * updateViews does nothing because no state changes.
 */
package app.markers;

import android.content.Context;
import android.view.LayoutInflater;

import ru.zenrenix.taxophone.R;

import base.BaseView;

public class BusStopMarkerView extends BaseView {

    public BusStopMarkerView(final Context context) {
        super(context);

        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_bus_stop_marker_image_view, this, true);
    }

    @Override
    protected void updateViews() {
    }
}
