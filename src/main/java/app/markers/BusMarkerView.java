/*
 * Map marker view for a bus crew that inflates an icon and a route-number label. Callers set the
 * angle, crew type and crew info, then call updateViews to redraw. The icon is the crew type's
 * marker image rotated by the angle. The label shows a shortened route number only for crews
 * without a route id.
 */
package app.markers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import routes.RouteManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.utils.BitmapUtils;

import base.BaseView;

public class BusMarkerView extends BaseView {

    private ImageView icon;
    private float angle;
    private CrewType crewType;
    private CrewInfo crewInfo;
    private TextView numberLabel;

    public BusMarkerView(final Context context) {
        super(context);

        initViews();
    }

    /**
     * Caps the label at six characters: "123456789" becomes "123456..." while "12345" is kept.
     * Null or empty input gives null.
     */
    private String shortenRouteNumber(String routeNumber) {
        if (routeNumber != null && !routeNumber.isEmpty()) {
            return routeNumber.length() > 6 ?
                    (routeNumber.substring(0, 6) + "...") :
                    routeNumber;
        }
        return null;
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_bus_marker_view, this, true);
        icon = findViewById(R.id.bus_marker_icon);
        numberLabel = findViewById(R.id.bus_marker_number);
    }

    @Override
    public void updateViews() {
        // When no crew type is set, icon id 12 is passed instead of the crew type's own id.
        icon.setImageBitmap(BitmapUtils.rotate(CrewType.getMarkerImage(crewType != null ? crewType.getCrewMapIconId() : 12), angle));
        if (crewInfo != null) {
            // A route id takes precedence: the route is requested from RouteManager and the label
            // stays hidden.
            if (crewInfo.getRouteId() == null) {
                if (crewInfo.getRouteNumber() == null || crewInfo.getRouteNumber().isEmpty()) {
                    // Hides the label and returns early.
                    numberLabel.setVisibility(View.GONE);
                    return;
                }
                numberLabel.setText(shortenRouteNumber(crewInfo.getRouteNumber()));
                numberLabel.setVisibility(View.VISIBLE);
            } else {
                RouteManager.getInstance().loadRoute(crewInfo.getRouteId());
                numberLabel.setVisibility(View.GONE);
            }
        } else {
            numberLabel.setVisibility(View.GONE);
        }
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    public void setCrewInfo(CrewInfo crewInfo) {
        this.crewInfo = crewInfo;
    }

    public void setCrewType(CrewType crewType) {
        this.crewType = crewType;
    }
}
