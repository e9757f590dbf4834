/*
 * Describes one marker for the map: its position, rotation, layout, icon views, state flags and an
 * optional queue of key points to move through. The constructors build pins for order addresses
 * and a current-location marker, each with a single ImageView in icons. The no-argument
 * constructor leaves setup to setters and subclasses. Identity rests on markerType: most markers
 * are equal when their types match, while type -103 markers are told apart by rounded position.
 * hashCode follows the same split.
 */
package app.map.model;

import android.location.Location;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;

import app.format.NumberUtils;
import app.map.marker.PinIconFactory;
import app.tracking.CrewTypesCache;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import ru.zenrenix.taxophone.provider.crews_provider.models.KeyPoint;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.Address;
import ru.zenrenix.taxophone.utils.BitmapUtils;

public class MapMarkerDescriptor {

    /**
     * Raw queue of KeyPoint items; isOnKeyPoint and getKeyPoints read it, and null counts as
     * having no key points.
     */
    private Queue keyPoints;
    private KeyPoint currentKeyPoint;
    /**
     * Raw list of icon views; each constructor puts in exactly one ImageView.
     */
    private List icons;
    private int layoutId;
    private LatLng position;
    private float rotation;
    private Date startDate;
    private Date endDate;
    private String crewStatus;
    private boolean highlighted;
    private boolean active;
    private boolean enabled;
    private boolean visible = true;
    /**
     * Boxed type code that equals and hashCode key on; the constructors give it negative codes
     * from -100 to -103, or the positive 3 and 4.
     */
    protected Integer markerType;
    /**
     * Stays -1 until setLastUpdated is called.
     */
    private long lastUpdated = -1;
    /**
     * Matched against crew type ids in getCrewIconId.
     */
    private int index;
    private boolean flat;
    private int scale;
    private boolean animationCanceled;

    public MapMarkerDescriptor() {
    }

    /**
     * A free pin gets type -100 and a busy one gets -101, each with the status pin icon from
     * PinIconFactory.
     */
    public MapMarkerDescriptor(Address address, boolean free) {
        this.markerType = free ? -100 : -101;
        this.layoutId = R.layout.layout_pin_marker_view;

        final ImageView iconView = PinIconFactory.createStatusPinIcon(free);
        icons = new ArrayList<>();
        icons.add(iconView);
        position = new LatLng(address.getLatitude(), address.getLongitude());
    }

    public MapMarkerDescriptor(Address address, int type, boolean isFixed, boolean isCurrentLine, int scale) {
        this.active = isCurrentLine;
        this.scale = scale;

        // Maps the caller's type to a marker code: 1 gives -101, 2 gives -103, 3 and 4 keep their
        // value, and any other value leaves the default -100. Type 2 pins therefore compare by
        // position instead of by type.
        markerType = -100;
        switch (type) {
            case 1:
                markerType = -101;
                break;
            case 2:
                markerType = -103;
                break;
            case 3:
                markerType = 3;
                break;
            case 4:
                markerType = 4;
                break;
        }
        this.layoutId = R.layout.layout_pin_marker_view;
        // The current route line shows a duration icon instead of the pin for its type.
        final ImageView iconView = isCurrentLine ? PinIconFactory.createDurationIcon() : PinIconFactory.createPinIcon(type, isFixed);
        icons = new ArrayList<>();
        icons.add(iconView);
        position = new LatLng(address.getLatitude(), address.getLongitude());
    }

    public MapMarkerDescriptor(Location location) {
        // With a null location nothing is set, so position, icons and markerType stay null.
        if (location == null) {
            return;
        }
        this.layoutId = R.layout.layout_address_marker_view;
        position = new LatLng(location.getLatitude(), location.getLongitude());
        this.markerType = -102;

        final ImageView iconView = new ImageView(TaxophoneApplication.instance());
        iconView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_current_location));

        icons = new ArrayList<>();
        icons.add(iconView);
    }

    public void setIcons(List icons) {
        this.icons = icons;
    }

    public void setFlat(boolean flat) {
        this.flat = flat;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setCrewStatus(String crewStatus) {
        this.crewStatus = crewStatus;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public int getIndex() {
        return index;
    }

    public Queue<KeyPoint> getKeyPoints() {
        // When no queue is set, a new empty list is returned on each call, so items added to it
        // are not kept; setKeyPoints must be used to attach a queue.
        return keyPoints == null ? new LinkedList<>() : this.keyPoints;
    }

    public KeyPoint getCurrentKeyPoint() {
        return currentKeyPoint;
    }

    public int getScale() {
        return scale;
    }

    public Integer getMarkerType() {
        return markerType;
    }

    public List getIcons() {
        return icons;
    }

    /**
     * Returns the map icon of the first cached crew type whose id equals index, else the passed
     * default. For example, index 7 with cached types 3 and 7 yields the icon of type 7, while an
     * empty or missing cache yields iconId unchanged.
     */
    public int getCrewIconId(int iconId) {
        final ListCrewTypes typesFromCache = CrewTypesCache.getInstance().getCachedCrewTypes();
        if (typesFromCache == null) {
            return iconId;
        }
        final List<CrewType> crewTypes = typesFromCache.getCrewTypes();
        if (crewTypes == null || crewTypes.isEmpty()) {
            return iconId;
        }
        for (CrewType type : crewTypes) {
            if (type != null && type.getCrewTypeId() == getIndex()) {
                iconId = type.getCrewMapIconId();
                break;
            }
        }
        return iconId;
    }

    public Date getEndDate() {
        return endDate;


    }

    @Override
    public int hashCode() {

        // Markers that are not type -103 hash by type alone, so all markers of one type share a
        // hash. Type -103 hashes its position rounded with NumberUtils.round to five places,
        // matching equals, and needs a non-null position.
        if (markerType != -103){
            return Objects.hash(markerType);
        }

            return Objects.hash(new LatLng(NumberUtils.round(position.latitude, 5), NumberUtils.round(position.longitude, 5)));
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public Date getStartDate() {
        return startDate;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public float getRotation() {
        return rotation;
    }

    public LatLng getPosition() {
        return position;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isFree() {
        // A marker with no crew status counts as free; otherwise only the exact text free does.
        return crewStatus == null || crewStatus.equals("free");
    }

    public boolean isClickable() {
        // RouteMarker overrides this to return false.
        return true;
    }

    public boolean isFlat() {
        return flat;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isOnKeyPoint() {
        // No key points means the marker is already in place. More than one queued point, or a
        // positive marker type, means it is not. With exactly one point, the marker is on it only
        // when that point's position equals the marker's.
        if (keyPoints == null || keyPoints.isEmpty()) {
            return true;
        } else if (keyPoints.size() != 1 || markerType > 0) {
            return false;
        } else {
            KeyPoint keyPoint = (KeyPoint) keyPoints.peek();
            if (keyPoint != null) {
                LatLng keyPosition = keyPoint.getLatLng();
                if (keyPosition != null && position != null) {
                    return keyPosition.equals(position);
                }
            }
            return false;
        }
    }

    @Override
    public String toString() {
        return "MapMarkerDescriptor{" +
                "class=" + MapMarkerDescriptor.this.getClass().getSimpleName() +
                "id=" + markerType +
                "currentKeyPoint=" + (currentKeyPoint != null ? currentKeyPoint.getLatLng() : null) +
                '}';
    }

    public boolean hasValidPosition() {
        // Both coordinates must be strictly positive, so a position with a zero or negative
        // latitude or longitude counts as invalid.
        return position != null && position.latitude > 0.0 && position.longitude > 0.0;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setKeyPoints(Queue keyPoints) {
        this.keyPoints = keyPoints;
    }

    public void setCurrentKeyPoint(KeyPoint currentKeyPoint) {
        this.currentKeyPoint = currentKeyPoint;
    }

    public void setMarkerType(int markerType) {
        this.markerType = markerType;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (o == this) {
            return true;
        }

        boolean result = false;
        if (o instanceof MapMarkerDescriptor) {
            // Type -103 markers are equal only to other -103 markers whose positions match after
            // rounding to five places; a null position on either side makes them unequal.
            if (this.markerType == -103) {
                if (this.position!=null && ((MapMarkerDescriptor) o).position!=null
                        && Integer.valueOf(-103).equals(((MapMarkerDescriptor) o).markerType)) {
                    result = new LatLng(NumberUtils.round(this.position.latitude, 5), NumberUtils.round(this.position.longitude,5))
                            .equals(new LatLng(NumberUtils.round(((MapMarkerDescriptor) o).position.latitude, 5),
                                    NumberUtils.round(((MapMarkerDescriptor) o).position.longitude, 5)));
                }

            } else if (this.getMarkerType() != null && ((MapMarkerDescriptor) o).getMarkerType() != null) {
                // Other markers are equal when their types match; a null type on either side makes
                // them unequal unless both are the same object.
                result = this.getMarkerType().equals(((MapMarkerDescriptor) o).getMarkerType());
            }
        }

        return result;
    }

    /** Set while the marker's move was cut short, so the next move starts from where it stopped. */
    public boolean isAnimationCanceled() {
        return animationCanceled;
    }

    public void setAnimationCanceled(boolean animationCanceled) {
        this.animationCanceled = animationCanceled;
    }
}
