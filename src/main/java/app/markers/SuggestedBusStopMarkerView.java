package app.markers;

import android.content.Context;
import android.view.LayoutInflater;

import ru.zenrenix.taxophone.R;

import base.BaseView;

/**
 * Static suggested-stop marker; the inflated image needs no refresh, so updateViews is empty.
 */
public class SuggestedBusStopMarkerView extends BaseView {

    public SuggestedBusStopMarkerView(final Context context) {
        super(context);

        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_suggested_bus_stop_marker_image_view, this, true);
    }

    @Override
    protected void updateViews() {
    }
}
