/*
 * Turns crews, stops, addresses, road events and routes into MapMarkerDescriptor objects, each
 * carrying a layout id, position, marker type, group index and a list of icon ImageViews. Crew
 * icon ids are resolved from the active order in OrderProvider, from the selected, cached or
 * filtered crew types in CrewTypesCache, and from the client's crew-group filter in
 * ClientInfoManager, ending at getDefaultCrewIconId. Icons are then built in one of two ways:
 * setMarkerIcons takes a stored marker image and rotates it by a direction, and addCrewIcon
 * renders a BusMarkerView turned to the bearing between the crew's first two key points. All
 * methods are static and keep no state of their own.
 */
package app.map.marker;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;

import app.markers.BusMarkerView;
import app.format.BearingCalculator;
import app.location.MapSettings;
import app.map.model.MapMarkerDescriptor;
import app.map.model.RouteMarker;
import app.map.model.TimedMarker;
import app.order.OrderProvider;
import app.tracking.CrewTypesCache;

import routes.RouteManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.crews_provider.models.KeyPoint;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.road_events_provider.models.RoadEvent;
import ru.zenrenix.taxophone.provider.road_events_provider.models.RoadEventType;
import ru.zenrenix.taxophone.provider.routes_provider.models.Route;
import ru.zenrenix.taxophone.provider.routes_provider.models.Stop;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;

import clientinfo.ClientInfoManager;

public abstract class CrewMarkerFactory {
    /**
     * Expects every element to be a non-null CrewInfo. The icon starts as the assigned crew's type
     * icon. filterIconId replaces it with this crew's own type icon when it finds one. The result
     * passes through the descriptor's getCrewIconId and is drawn unrotated and unselected.
     */
    public static ArrayList createCrewMarkers(List crewList) {
        ArrayList markerList = new ArrayList<>();
        Iterator itCrew = crewList.iterator();
        while (itCrew.hasNext()) {
            CrewInfo crew = (CrewInfo) itCrew.next();
            MapMarkerDescriptor marker = new MapMarkerDescriptor();
            marker.setLayoutId(R.layout.layout_available_crew_marker_view);
            LatLng latLng = new LatLng(crew.getLatitude(), crew.getLongitude());
            marker.setPosition(latLng);
            marker.setMarkerType(crew.getId());
            marker.setCrewStatus(crew.getState());
            marker.setIndex(crew.getCrewGroupId());

            int iconId = marker.getCrewIconId(filterIconId(getAssignedCrewIconId(), crew));
            setMarkerIcons(marker, iconId, false, BitmapUtils.getDefaultAngle());

            markerList.add(marker);
        }

        return markerList;
    }

    public static ArrayList createCrewMarkersWithSelection(List crewList, CrewInfo selectedCrew) {
        ArrayList markerList = new ArrayList<>();
        // Iterates a copy of crewList, so changes to crewList while the loop runs don't disturb
        // it; null entries are skipped.
        CopyOnWriteArrayList<CrewInfo> actualCrewList = new CopyOnWriteArrayList<>(crewList);
        Iterator itCrew = actualCrewList.iterator();

        while (itCrew.hasNext()) {
            CrewInfo crew = (CrewInfo) itCrew.next();
            if (crew == null)
                continue;

            MapMarkerDescriptor marker = new MapMarkerDescriptor();
            marker.setLayoutId(R.layout.layout_available_crew_marker_view);
            LatLng latLng = new LatLng(crew.getLatitude(), crew.getLongitude());
            marker.setPosition(latLng);
            marker.setMarkerType(crew.getId());
            marker.setIndex(crew.getCrewGroupId());

            // Selection is matched by id, so a different CrewInfo object with the same id is still
            // drawn with the selection background.
            boolean isCrewSelected = selectedCrew != null && crew.getId() == selectedCrew.getId();

            int iconId = marker.getCrewIconId(filterIconId(getAssignedCrewIconId(), crew));
            setMarkerIcons(marker, iconId, isCrewSelected, BitmapUtils.getDefaultAngle());

            markerList.add(marker);
        }

        return markerList;
    }

    public static ArrayList createStopMarkers(List stopList, boolean isSelected) {
        ArrayList markerList = new ArrayList<>();
        // A null or empty list yields an empty, non-null list; stops without coordinates are
        // skipped too.
        if (stopList == null || stopList.isEmpty())
            return markerList;

        Iterator itStop = stopList.iterator();

        while (itStop.hasNext()) {
            Stop stop = (Stop) itStop.next();
            if (stop == null || !stop.withCoordinates())
                continue;

            MapMarkerDescriptor marker = new TimedMarker(stop.getLatitude(), stop.getLongitude(), isSelected, stop.getId());
            marker.setLayoutId(R.layout.layout_available_crew_marker_view);
            marker.setMarkerType(-108);
            // A selected stop gets PinIconFactory.createSimpleIcon, any other stop createBaseIcon.
            addStopIcon(marker, isSelected);

            markerList.add(marker);
        }

        return markerList;
    }

    public static MapMarkerDescriptor createCrewMarker(CrewInfo crewInfo) {
        if (crewInfo == null)
            return null;

        MapMarkerDescriptor marker = new MapMarkerDescriptor();
        marker.setLayoutId(R.layout.layout_available_crew_marker_view);
        LatLng latLng = new LatLng(crewInfo.getLatitude(), crewInfo.getLongitude());
        marker.setPosition(latLng);

        // An id of 0 falls back to the car id: id 0 with car id 57 gives marker type 57, while id
        // 12 gives 12 whatever the car id.
        int markerType = crewInfo.getId() != 0 ? crewInfo.getId() : (int) crewInfo.getCarId();
        marker.setMarkerType(markerType);
        marker.setIndex(crewInfo.getCrewGroupId());

        // 8 is only the fallback for filterIconId. It is kept when no cached crew type matches the
        // crew's group or the client filter rejects the match.
        int defaultIconId = 8;
        int iconId = filterIconId(defaultIconId, crewInfo);
        // -1 means no direction is known, so the default angle is used; any other value, including
        // 0, rotates the icon.
        float direction = crewInfo.getDirection() != -1 ? crewInfo.getDirection() : BitmapUtils.getDefaultAngle();
        setMarkerIcons(marker, iconId, false, direction);

        marker.setKeyPoints(crewInfo.getCrewKeyPoints());

        return marker;
    }

    /**
     * Returns the selected crew type's map icon id when that type is not a FakeCrewType and the id
     * is positive; otherwise 1.
     */
    private static int getDefaultCrewIconId() {
        CrewType selectedCrewType = CrewTypesCache.getInstance().getSelectedCrewType();

        if (selectedCrewType != null && !(selectedCrewType instanceof FakeCrewType) && selectedCrewType.getCrewMapIconId() > 0)
            return selectedCrewType.getCrewMapIconId();

        return 1;
    }

    /**
     * Walks the cached crew types in order and returns the first one whose id equals the assigned
     * crew's group and whose map icon id is positive. A group id of 0, any null along the chain,
     * or no usable match falls back to getDefaultCrewIconId. The outer while(true) runs once and
     * ends at the break when the iterator is exhausted.
     */
    private static int getAssignedCrewIconId() {
        CreatedOrder activeOrder = OrderProvider.getInstance().getActiveOrder();
        if (activeOrder != null) {
            CrewInfo assignedCrew = activeOrder.getAssignedCrew();
            if (assignedCrew != null) {
                int crewGroupId = assignedCrew.getCrewGroupId();
                if (crewGroupId != 0) {
                    ListCrewTypes cached = CrewTypesCache.getInstance().getCachedCrewTypes();
                    if (cached != null) {
                        List types = cached.getCrewTypes();
                        if (types != null && !types.isEmpty()) {
                            Iterator it = types.iterator();
                            while (true) {
                                while (it.hasNext()) {
                                    CrewType crewType = (CrewType) it.next();
                                    if (crewType != null && crewType.getCrewTypeId() == crewGroupId) {
                                        int iconId = crewType.getCrewMapIconId();
                                        // A match with an icon id of 0 or less does not end the
                                        // search; a later type with the same id may still supply
                                        // one.
                                        if (iconId > 0)
                                            return iconId;
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }

        return getDefaultCrewIconId();
    }

    /**
     * Matches the active order's crew group id, not a crew's, against the filtered crew types. It
     * returns the first match's icon id as it is, with no positivity check. No order, no filtered
     * list or no match gives getFallbackIconId.
     */
    private static int getOrderCrewIconId() {
        CreatedOrder activeOrder = OrderProvider.getInstance().getActiveOrder();
        if (activeOrder == null)
            return getFallbackIconId();

        ListCrewTypes filterCrewTypes = CrewTypesCache.getInstance().getFilteredCrewTypes();
        if (filterCrewTypes == null)
            return getFallbackIconId();

        List crewTypes = filterCrewTypes.getCrewTypes();
        if (crewTypes == null)
            return getFallbackIconId();

        Iterator it = crewTypes.iterator();
        while (it.hasNext()) {
            CrewType crewType = (CrewType) it.next();
            if (crewType.getCrewTypeId() == activeOrder.getCrewGroupId())
                return crewType.getCrewMapIconId();
        }

        return getFallbackIconId();
    }

    /**
     * Position, id, group index and key points come from crewInfo, but the icon comes from the
     * active order. While that order is unchanged, every crew drawn here gets the same icon at the
     * default angle.
     */
    public static MapMarkerDescriptor createOrderCrewMarker(CrewInfo crewInfo, boolean isCrewSelected) {
        if (crewInfo == null)
            return null;

        MapMarkerDescriptor marker = new MapMarkerDescriptor();
        marker.setLayoutId(R.layout.layout_available_crew_marker_view);

        LatLng latLng = new LatLng(crewInfo.getLatitude(), crewInfo.getLongitude());
        marker.setPosition(latLng);
        marker.setMarkerType(crewInfo.getId());
        marker.setIndex(crewInfo.getCrewGroupId());

        int iconId = getOrderCrewIconId();
        setMarkerIcons(marker, iconId, isCrewSelected, BitmapUtils.getDefaultAngle());
        marker.setKeyPoints(crewInfo.getCrewKeyPoints());

        return marker;
    }

    /**
     * Returns crews first, in list order, then addresses; a null list is skipped. Crew icons start
     * from getDefaultCrewIconId rather than the assigned crew's icon. Selection is decided by crew
     * id.
     */
    public static ArrayList createMarkers(List crewList, List addressList, CrewInfo selectedCrew, boolean isCrewSelected) {
        OrderProvider orderProvider = OrderProvider.getInstance();
        ArrayList markerList = new ArrayList<>();
        Iterator itCrew;
        if (crewList != null) {
            itCrew = crewList.iterator();

            while (itCrew.hasNext()) {
                CrewInfo crew = (CrewInfo) itCrew.next();
                MapMarkerDescriptor marker = new MapMarkerDescriptor();
                marker.setLayoutId(R.layout.layout_available_crew_marker_view);
                LatLng latLng = new LatLng(crew.getLatitude(), crew.getLongitude());
                marker.setPosition(latLng);
                marker.setKeyPoints(crew.getCrewKeyPoints());
                marker.setMarkerType(crew.getId());
                marker.setCrewStatus(crew.getState());
                marker.setIndex(crew.getCrewGroupId());

                boolean showSelection = selectedCrew != null && crew.getId() == selectedCrew.getId();

                int iconId = marker.getCrewIconId(filterIconId(getDefaultCrewIconId(), crew));
                setMarkerIcons(marker, iconId, showSelection, BitmapUtils.getDefaultAngle());

                markerList.add(marker);
            }
        }

        Iterator itMarker;
        if (addressList != null) {
            itMarker = addressList.iterator();

            while (itMarker.hasNext()) {
                AddressEntry entry = (AddressEntry) itMarker.next();
                if (entry != null && entry.address != null && entry.address.withCoordinates()) {
                    // Only type 1 entries show a duration, and only when OrderProvider allows it;
                    // they then get the duration minutes, otherwise 0. isCrewSelected is passed
                    // unchanged to every address descriptor.
                    MapMarkerDescriptor marker = new MapMarkerDescriptor(entry.address,
                            entry.type,
                            isCrewSelected,
                            entry.type == 1 && orderProvider.canShowDuration(),
                            entry.type == 1 && orderProvider.canShowDuration() ? orderProvider.getDurationMinutes() : 0);

                    // Only type 0 addresses get their flat flag, taken from the map settings
                    // service area check.
                    if (entry.type == 0) {
                        MapSettings mapSettings = MapSettings.getInstance();
                        marker.setFlat(mapSettings.isOrderInServiceArea(true));
                    }

                    markerList.add(marker);
                }
            }
        }

        return markerList;
    }

    /**
     * Public alias for getDefaultCrewIconId.
     */
    public static int getFallbackIconId() {
        return getDefaultCrewIconId();
    }

    /**
     * Returns the map icon id of the first cached crew type whose id equals the crew's group id.
     * When the client's crew-group filter is on, that icon id must be in the filter list, or
     * defaultIconId is returned. With no filter the icon id is returned as is, even if not
     * positive. A null crew, no cached types or no match also give defaultIconId. Example: default
     * 1, crew group 5 whose type has icon 12: no filter gives 12, filter [12, 3] gives 12, filter
     * [5] gives 1.
     */
    private static int filterIconId(int defaultIconId, CrewInfo crewInfo) {
        int iconId = defaultIconId;

        List<Integer> filtered;
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        // Holds the matched crew type's map icon id; that value is what filtered.contains searches
        // for.
        Integer crewGroupId;
        if (clientInfo != null && clientInfo.isUseCrewGroupsFilter())
            filtered = clientInfo.getCrewGroupsFilter();
        else {
            filtered = null;
        }
        if (crewInfo != null) {
            ListCrewTypes cached = CrewTypesCache.getInstance().getCachedCrewTypes();
            if (cached != null) {
                List crewTypes = cached.getCrewTypes();
                if (crewTypes != null && !crewTypes.isEmpty()) {
                    Iterator it = crewTypes.iterator();
                    // Runs at most once: the first matching type decides, and an exhausted
                    // iterator returns the default.
                    while (true) {
                        while (it.hasNext()) {
                            CrewType crewType = (CrewType) it.next();
                            if (crewType != null && crewType.getCrewTypeId() == crewInfo.getCrewGroupId()) {
                                crewGroupId = crewType.getCrewMapIconId();
                                if (filtered != null) {
                                    // contains compares boxed Integers with equals, so values
                                    // match regardless of which box holds them.
                                    if (filtered.contains(crewGroupId))
                                        return crewGroupId;

                                    return iconId;
                                }

                                return crewGroupId;
                            }
                        }

                        return iconId;
                    }
                }
            }
        }

        return iconId;
    }

    /**
     * Each crew is drawn as a rendered BusMarkerView turned toward its second key point instead of
     * a stored icon image. A null or empty list gives an empty list.
     */
    public static ArrayList createCrewMarkersWithKeyPoints(List crewList) {
        ArrayList markerList = new ArrayList<>();
        if (crewList != null && !crewList.isEmpty()) {
            Iterator it = crewList.iterator();
            while (it.hasNext()) {
                CrewInfo crew = (CrewInfo) it.next();
                MapMarkerDescriptor marker = new MapMarkerDescriptor();
                marker.setLayoutId(R.layout.layout_available_crew_marker_view);

                LatLng latLng = new LatLng(crew.getLatitude(), crew.getLongitude());
                marker.setPosition(latLng);
                marker.setKeyPoints(crew.getCrewKeyPoints());
                marker.setMarkerType(crew.getId());
                marker.setCrewStatus(crew.getState());
                marker.setIndex(crew.getCrewGroupId());

                Queue<KeyPoint> keyPoints = crew.getCrewKeyPoints();
                float direction = getFirstSegmentDirection(keyPoints);
                addCrewIcon(marker, crew, direction);
                markerList.add(marker);
            }
        }

        return markerList;
    }

    public static MapMarkerDescriptor createCrewMarkerWithType(CrewInfo crewInfo) {
        if (crewInfo == null)
            return null;

        MapMarkerDescriptor marker = new MapMarkerDescriptor();
        marker.setLayoutId(R.layout.layout_available_crew_marker_view);
        LatLng latLng = new LatLng(crewInfo.getLatitude(), crewInfo.getLongitude());
        marker.setPosition(latLng);
        marker.setMarkerType(crewInfo.getId());
        marker.setIndex(crewInfo.getCrewGroupId());

        // The crew's group id itself is the starting icon id and is kept when no filtered type
        // matches: group 4 with no match draws icon 4. The loop doesn't stop at a match, so when
        // several types share the id the last one wins.
        int iconId = crewInfo.getCrewGroupId();
        ListCrewTypes filteredCrewTypes = CrewTypesCache.getInstance().getFilteredCrewTypes();
        if (filteredCrewTypes != null) {
            List crewTypes = filteredCrewTypes.getCrewTypes();
            if (crewTypes != null && !crewTypes.isEmpty()) {
                for (Iterator iterator = crewTypes.iterator(); iterator.hasNext(); ) {
                    CrewType crewType = (CrewType) iterator.next();
                    if (crewType.getCrewTypeId() == crewInfo.getCrewGroupId())
                        iconId = crewType.getCrewMapIconId();
                }

            }
        }

        setMarkerIcons(marker, iconId, false, BitmapUtils.getDefaultAngle());
        marker.setKeyPoints(crewInfo.getCrewKeyPoints());

        return marker;
    }

    /**
     * Doesn't check coordinates and never shows the duration, though the current duration minutes
     * are still passed; a null entry gives null.
     */
    public static MapMarkerDescriptor createAddressMarker(AddressEntry address) {
        return address != null ? new MapMarkerDescriptor(address.address, address.type, false, false, OrderProvider.getInstance().getDurationMinutes()) : null;
    }

    /**
     * Same as createAddressMarker, except it returns null unless the address exists and has
     * coordinates.
     */
    public static MapMarkerDescriptor createAddressMarkerIfValid(AddressEntry address) {
        if (address != null && address.address != null && address.address.withCoordinates()) {
            return new MapMarkerDescriptor(address.address, address.type, false, false, OrderProvider.getInstance().getDurationMinutes());
        }

        return null;
    }

    public static ArrayList createRoadEventMarkers(List roadEventList) {
        ArrayList markerList = new ArrayList<>();
        if (roadEventList != null && !roadEventList.isEmpty()) {
            Iterator itEvent = roadEventList.iterator();

            while (itEvent.hasNext()) {
                RoadEvent roadEvent = (RoadEvent) itEvent.next();
                if (roadEvent != null) {
                    MapMarkerDescriptor marker = new MapMarkerDescriptor();
                    marker.setLastUpdated(roadEvent.getId());
                    marker.setStartDate(roadEvent.getStartTime());
                    marker.setEndDate(roadEvent.getFinishTime());
                    marker.setLayoutId(R.layout.layout_available_crew_marker_view);
                    MapGeoPosition position = roadEvent.getPosition();
                    // An event without coordinates still becomes a marker, only with no position
                    // set.
                    if (position != null && position.withCoordinates()) {
                        LatLng latLng = new LatLng(position.getLatitude(), position.getLongitude());
                        marker.setPosition(latLng);
                    }

                    marker.setMarkerType(-105);

                    // The icon is set only when the event has a type and RoadEventType yields a
                    // bitmap for its icon id.
                    addRoadEventIcon(marker, roadEvent);
                    markerList.add(marker);
                }
            }
        }

        return markerList;
    }

    public static MapMarkerDescriptor createRouteMarker(MapGeoPosition[] points, String lineColor, int lineWidth) {
        return new RouteMarker(points, lineColor, lineWidth);
    }

    public static ArrayList createRouteCrewMarkers(List crewInfoList) {
        ArrayList markerList = new ArrayList<>();

        // Expects every element to be a non-null CrewInfo; a null or empty list gives an empty
        // list.
        if (crewInfoList == null || crewInfoList.isEmpty())
            return markerList;

        for (Object o : crewInfoList) {
            CrewInfo crew = (CrewInfo) o;

            MapMarkerDescriptor marker = new MapMarkerDescriptor();
            marker.setLayoutId(R.layout.layout_available_crew_marker_view);

            LatLng position = new LatLng(crew.getLatitude(), crew.getLongitude());
            marker.setPosition(position);
            marker.setKeyPoints(crew.getCrewKeyPoints());
            marker.setMarkerType(crew.getId());
            marker.setCrewStatus(crew.getState());
            marker.setIndex(crew.getCrewGroupId());
            marker.setEnabled(true);

            // Writes the trimmed route name into the caller's CrewInfo as its route number, before
            // addCrewIcon renders that crew. A missing route or a null or empty name leaves the
            // route number as it was.
            if (crew.getRouteId() != null) {
                Route route = RouteManager.getInstance().getRoute(
                        crew.getRouteId());
                if (route != null && route.getName() != null && !route.getName().isEmpty())
                    crew.setRouteNumber(route.getName().trim());
            }

            Queue<KeyPoint> keyPoints = crew.getCrewKeyPoints();
            float direction = getFirstSegmentDirection(keyPoints);
            addCrewIcon(marker, crew, direction);

            markerList.add(marker);
        }

        return markerList;
    }

    /**
     * Bearing from the first key point to the second, from BearingCalculator. Fewer than two
     * points, or either of the first two being null or lacking coordinates, gives the default
     * angle.
     */
    private static float getFirstSegmentDirection(Queue<KeyPoint> keyPoints) {
        if (keyPoints == null || keyPoints.size() < 2) {
            return BitmapUtils.getDefaultAngle();
        }

        // Copying into a list reads the first two points in queue order without removing them from
        // the crew's queue.
        List<KeyPoint> keyPointList = new ArrayList<>(keyPoints);
        KeyPoint p0 = keyPointList.get(0);
        KeyPoint p1 = keyPointList.get(1);

        if (p0 == null || !p0.withCoordinates() || p1 == null || !p1.withCoordinates()) {
            return BitmapUtils.getDefaultAngle();
        }

        BearingCalculator calculator = new BearingCalculator();
        return calculator.calculateBearing(p0.getLatLng(), p1.getLatLng());
    }

    /**
     * Replaces the descriptor's icons with one centered ImageView holding the rendered crew
     * bitmap, rendered with no crew type.
     */
    private static void addCrewIcon(MapMarkerDescriptor markerDescriptor, CrewInfo crewInfo, float direction) {
        List icons = new ArrayList<>();
        Bitmap crewBitmap = renderCrewBitmap(crewInfo, null, direction);

        FrameLayout.LayoutParams layoutParams = createCenteredLayoutParams();
        ImageView icon = new ImageView(TaxophoneApplication.instance());
        icon.setLayoutParams(layoutParams);
        icon.setAdjustViewBounds(true);
        icon.setScaleType(ImageView.ScaleType.CENTER);
        icon.setImageBitmap(crewBitmap);

        icons.add(icon);
        markerDescriptor.setIcons(icons);
    }

    private static void addStopIcon(MapMarkerDescriptor markerDescriptor, boolean isSelected) {
        if (markerDescriptor == null)
            return;

        List icons = new ArrayList<>();
        icons.add(isSelected ? PinIconFactory.createSimpleIcon() : PinIconFactory.createBaseIcon());
        markerDescriptor.setIcons(icons);
    }

    /**
     * updateViews runs after the angle, crew and type are set and before the view becomes a
     * bitmap, so the bitmap reflects all three; crewType may be null.
     */
    public static Bitmap renderCrewBitmap(CrewInfo crewInfo, CrewType crewType, float direction) {
        BusMarkerView markerView = new BusMarkerView(TaxophoneApplication.instance());
        markerView.setAngle(direction);
        markerView.setCrewInfo(crewInfo);
        markerView.setCrewType(crewType);
        markerView.updateViews();

        return BitmapUtils.fromView(markerView);
    }

    /**
     * Puts the optional selection background first and the crew icon second in the list, then
     * replaces the descriptor's icons and marks it visible. The icon bitmap comes from
     * CrewType.getMarkerImage for crewIconId.
     */
    private static void setMarkerIcons(MapMarkerDescriptor markerDescriptor, int crewIconId, boolean drawSelectionPin, float direction) {
        List icons = new ArrayList<>();

        if (drawSelectionPin) {
            FrameLayout.LayoutParams selectionParams = createCenteredLayoutParams();
            ImageView selectionImageView = new ImageView(TaxophoneApplication.instance());
            selectionImageView.setLayoutParams(selectionParams);
            selectionImageView.setAdjustViewBounds(true);

            Drawable selectionDrawable = BitmapUtils.getDrawable(R.drawable.ic_selected_crew_background);
            selectionImageView.setImageDrawable(selectionDrawable);
            icons.add(selectionImageView);
        }

        Bitmap iconBitmap = CrewType.getMarkerImage(crewIconId);

        FrameLayout.LayoutParams iconParams = createCenteredLayoutParams();
        ImageView iconImageView = new ImageView(TaxophoneApplication.instance());
        iconImageView.setLayoutParams(iconParams);
        iconImageView.setAdjustViewBounds(true);
        iconImageView.setScaleType(ImageView.ScaleType.CENTER);

        // The icon is rotated by the direction argument.
        Bitmap iconBitmapWithDirection = BitmapUtils.rotate(iconBitmap, direction);
        iconImageView.setImageBitmap(iconBitmapWithDirection);

        icons.add(iconImageView);

        markerDescriptor.setVisible(true);
        markerDescriptor.setIcons(icons);
    }

    /**
     * Wrap-content size, centered in a FrameLayout, used for every icon view built here.
     */
    private static FrameLayout.LayoutParams createCenteredLayoutParams() {
        return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    }

    /**
     * Leaves the descriptor's icons unchanged when the event, its type or the descriptor is null,
     * or when no bitmap exists for the type's icon id.
     */
    private static void addRoadEventIcon(MapMarkerDescriptor markerDescriptor, RoadEvent roadEvent) {
        if (roadEvent == null || markerDescriptor == null || roadEvent.getType() == null)
            return;

        List icons = new ArrayList<>();

        Bitmap roadEventDrawable = RoadEventType.getMapIconDrawable(roadEvent.getType().getIconId());
        if (roadEventDrawable != null) {
            FrameLayout.LayoutParams layoutParams = createCenteredLayoutParams();
            ImageView icon = new ImageView(TaxophoneApplication.instance());
            icon.setLayoutParams(layoutParams);
            icon.setScaleType(ImageView.ScaleType.CENTER);
            icon.setAdjustViewBounds(true);
            icon.setImageBitmap(roadEventDrawable);

            icons.add(icon);
            markerDescriptor.setIcons(icons);
        }
    }

    /**
     * Orders by the time of each descriptor's first key point, read with peek so the queue is
     * unchanged. A descriptor with an empty queue counts as the current moment, so it sorts after
     * any key point earlier than now.
     */
    private static int compareByTime(MapMarkerDescriptor o1, MapMarkerDescriptor o2) {
        KeyPoint firstPoint = (KeyPoint) o1.getKeyPoints().peek();
        KeyPoint secondPoint = (KeyPoint) o2.getKeyPoints().peek();
        Date firstTime = firstPoint != null ? firstPoint.getTimeInDateFormat() : new Date();
        Date secondTime = secondPoint != null ? secondPoint.getTimeInDateFormat() : new Date();
        return firstTime.compareTo(secondTime);
    }

    /**
     * Raw Comparator whose elements must be MapMarkerDescriptor; sorting with it puts the earliest
     * first key point first.
     */
    public static Comparator getTimeComparator() {
        return (o1, o2) -> compareByTime((MapMarkerDescriptor) o1, (MapMarkerDescriptor) o2);
    }
}
