/*
 * Shows the stop selected in RouteManager: the routes that serve it go in a horizontal list, and a
 * per-day timetable for the selected route goes in a vertical list. resetContent does a full
 * refresh in this order: direction back to forward, title, end-stop row, route list, then
 * timetable. Picking a route or flipping direction rebuilds only what depends on it. The timetable
 * is built from the routes field, the selected route and stop, and direction, then deduplicated,
 * time-sorted and day-sorted. Scrolling of the timetable is reported to an optional
 * ScrollListener.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import routes.RouteManager;

import app.format.CollectionUtils;
import app.format.HtmlUtils;
import app.format.ScreenUtils;

import app.logging.Logger2;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.routes_provider.models.DayType;
import ru.zenrenix.taxophone.provider.routes_provider.models.Route;
import ru.zenrenix.taxophone.provider.routes_provider.models.RoutePoint;
import ru.zenrenix.taxophone.provider.routes_provider.models.Stop;
import ru.zenrenix.taxophone.provider.routes_provider.models.Trip;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.adapters.RouteAdapter;
import ru.zenrenix.taxophone.view.adapters.StopDetailAdapter;
import ru.zenrenix.taxophone.view.fragments.StopListFragment;

import base.BaseView;

public class StopDetailView extends BaseView {
    private TextView titleView;
    private RecyclerView routesRecycler;

    private ImageView firstStopIcon;
    private TextView firstStopName;

    private ImageView lastStopIcon;
    private TextView lastStopName;

    private ImageView changeDirIcon;

    private RecyclerView stopsRecycler;

    private RouteAdapter routesAdapter;
    private StopDetailAdapter scheduleAdapter;

    /**
     * Routes passing the selected stop, as filtered in loadRoutes. The route adapter,
     * onRouteSelected (index lookup) and buildSchedule all share this list; it is null until the
     * first resetContent.
     */
    private List routes;

    private ScrollListener listener;

    /**
     * Which way of the route is shown. updateEndStops and buildSchedule read it, so it must be set
     * before either runs.
     */
    private StopListFragment.Direction direction;

    /**
     * Used both to join times and to split them again in removeDuplicateTimes and formatTimes, so
     * every time string must use exactly this separator.
     */
    private final String separator = ", ";

    public StopDetailView(Context context) {
        super(context);

        initViews();
    }

    public interface ScrollListener {
        void onScrollPositionChanged(boolean canScrollDown, boolean canScrollUp);
    }

    /**
     * Always allows leaving the view; no state is checked.
     */
    public boolean canGoBack() {
        return true;
    }

    @Override
    protected void resetContent() {
        // Direction is reset first because updateEndStops (via updateDirectionButton) and
        // buildSchedule read it.
        direction = StopListFragment.Direction.FORWARD;

        updateTitle();
        updateDirectionButton();
        // Routes must be loaded before refreshSchedule, since buildSchedule returns null while
        // routes is null or empty.
        loadRoutes();
        refreshSchedule();
    }

    @Override
    protected void onDetachedFromWindow() {
        // On detach the listener is sent true for both directions, clearing any at-an-edge state
        // it got from this list.
        if (listener != null) {
            listener.onScrollPositionChanged(true, true);
        }

        super.onDetachedFromWindow();
    }

    public void setListener(ScrollListener listener) {
        this.listener = listener;
    }

    private void initViews() {
        // Inflating with attachToRoot true adds the layout under this view, so bindViews can find
        // its children; the recyclers must be bound before they are set up and before the scroll
        // listener is added.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_stop_detail_view, this, true);
        bindViews();
        setupRoutesRecycler();
        setupStopsRecycler();

        addScrollListener();
    }

    private void addScrollListener() {
        stopsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // A positive direction checks for more content below, a negative one for more
                // above.
                boolean canScrollDown = recyclerView.canScrollVertically(1);
                boolean canScrollUp = recyclerView.canScrollVertically(-1);

                if (listener != null) {
                    // A list that cannot scroll at all is reported as able to scroll down
                    listener.onScrollPositionChanged((canScrollDown || canScrollUp) ? canScrollDown : true, canScrollUp);
                }
            }
        });
    }

    private void setupRoutesRecycler() {
        routesAdapter = new RouteAdapter();
        routesAdapter.setOnItemClickListener(this::onRouteSelected);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        routesRecycler.setLayoutManager(linearLayoutManager);
        routesRecycler.setAdapter(routesAdapter);
    }

    private void setupStopsRecycler() {
        scheduleAdapter = new StopDetailAdapter();
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        stopsRecycler.setLayoutManager(layoutManager);
        stopsRecycler.setAdapter(scheduleAdapter);
        // At construction routes is still null, so buildSchedule returns null and the adapter
        // holds no schedule until resetContent.
        scheduleAdapter.setStopTimes(buildSchedule());
        scheduleAdapter.notifyDataSetChanged();
    }

    private void bindViews() {
        titleView = findViewById(R.id.stop_detail_title);
        routesRecycler = findViewById(R.id.routes_recycler);
        firstStopIcon = findViewById(R.id.first_stop_icon);
        firstStopName = findViewById(R.id.first_stop_name);
        lastStopIcon = findViewById(R.id.last_stop_icon);
        lastStopName = findViewById(R.id.last_stop_name);
        changeDirIcon = findViewById(R.id.stops_change_dir);
        stopsRecycler = findViewById(R.id.stops_recycler);

        // The title width cap is computed once here from the screen width.
        titleView.setMaxWidth(getTitleMaxWidth());
    }

    /**
     * Called with the clicked adapter position; a null routes list or an out-of-range position is
     * ignored. Stores the route as selected in RouteManager, redraws the route list, rebuilds the
     * timetable, then refreshes the direction toggle and end stops for the new route.
     */
    private void onRouteSelected(int position) {
        if (routes == null) {
            return;
        }

        if ((position >= 0) && (position < routes.size())) {
            // The selected stop is kept, so the next schedule rebuild shows this route's times
            // at it.
            Route route = (Route) routes.get(position);
            RouteManager.getInstance().setSelectedRoute(route);
            routesAdapter.notifyDataSetChanged();
            refreshStops();
            updateDirectionButton();
        }
    }

    /**
     * Toggles between forward and backward; this is only wired up when the route has both ways.
     * End-stop names and the timetable are refreshed for the new direction before the icon turns.
     */
    private void onDirectionClick(View view) {
        if (direction == StopListFragment.Direction.FORWARD) {
            direction = StopListFragment.Direction.BACKWARD;
        } else {
            direction = StopListFragment.Direction.FORWARD;
        }

        updateEndStops();
        refreshStops();
        refreshSchedule();
        animateDirectionIcon();
    }

    /**
     * Does nothing without a selected route, leaving the row as it was. The toggle gets its
     * arrows, background and click listener only when the route has stops both ways; otherwise
     * image, background and listener are cleared so clicks on it do nothing.
     */
    private void updateDirectionButton() {
        Route route = RouteManager.getInstance().getSelectedRoute();

        if (route == null) {
            return;
        }

        boolean isVisible = hasBothWays(route);

        if (isVisible) {
            changeDirIcon.setVisibility(VISIBLE);
        } else {
            changeDirIcon.setVisibility(GONE);
        }

        firstStopIcon.setVisibility(VISIBLE);
        firstStopName.setVisibility(VISIBLE);

        lastStopIcon.setVisibility(VISIBLE);
        lastStopName.setVisibility(VISIBLE);
        changeDirIcon.setVisibility(VISIBLE);

        firstStopIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_start_icon_flag));
        lastStopIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_end_icon_flag));

        if (isVisible) {
            changeDirIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_two_arrows));
            changeDirIcon.setBackgroundResource(R.drawable.stops_change_dir_background);
        } else {
            changeDirIcon.setImageDrawable(null);
            changeDirIcon.setBackground(null);
        }
        updateEndStops();

        View.OnClickListener listener = null;
        if (isVisible) {
            listener = this::onDirectionClick;
        }

        changeDirIcon.setOnClickListener(listener);
    }

    /**
     * Shows the first and last stop names of the stop array for the current direction. If that
     * array is empty the previous names stay. Example: forward with direct stops [A, B, C] shows A
     * first and C last.
     */
    private void updateEndStops() {
        Route route = RouteManager.getInstance().getSelectedRoute();

        if (route == null) {
            return;
        }

        if (direction == StopListFragment.Direction.FORWARD) {
            if (CollectionUtils.isEmpty(route.getDirectWayStops())) {
                return;
            }
            firstStopName.setText(route.getDirectWayStops()[0].getName());
            lastStopName.setText(route.getDirectWayStops()[route.getDirectWayStops().length - 1].getName());
        } else {
            if (CollectionUtils.isEmpty(route.getBackWayStops())) {
                return;
            }
            firstStopName.setText(route.getBackWayStops()[0].getName());
            lastStopName.setText(route.getBackWayStops()[route.getBackWayStops().length - 1].getName());
        }
    }

    /**
     * True only when both the direct and the back stop arrays are non-empty per
     * CollectionUtils.isEmpty.
     */
    private boolean hasBothWays(Route route) {
        return (!CollectionUtils.isEmpty(route.getDirectWayStops())) && (!CollectionUtils.isEmpty(route.getBackWayStops()));
    }

    private void animateDirectionIcon() {
        // A half turn around the icon's centre (pivot at 0.5 of its own width and height), lasting
        // 100 ms at constant speed.
        Animation rotate = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(100);
        rotate.setInterpolator(new LinearInterpolator());
        changeDirIcon.startAnimation(rotate);
    }

    private void updateTitle() {
        Stop stop = RouteManager.getInstance().getSelectedStop();

        if (stop != null) {
            titleView.setText(stop.getName());
        } else {
            // With no selected stop the title is cleared.
            titleView.setText(null);
        }
    }

    private int getTitleMaxWidth() {
        // Screen width minus the stop icon size and two small margins, each dimension cast to int
        // first; e.g. 1080 − 96 − 16·2 = 952 px.
        return ScreenUtils.getScreenWidth() - (int) getContext().getResources().getDimension(R.dimen.stop_icon_detail_size) - (int) getContext().getResources().getDimension(R.dimen.small_margin) * 2;
    }

    /**
     * Returns null when no route or stop is selected or routes is empty; the adapter then gets
     * null. Otherwise only entries of routes with the selected route's id are used. For each trip,
     * the direct or back way is picked by direction, and the selected stop's times are added under
     * each weekday number and each named day type of the trip. A day with no times at the stop
     * gets no entry.
     */
    private List buildSchedule() {
        Stop stop = RouteManager.getInstance().getSelectedStop();
        Route route = RouteManager.getInstance().getSelectedRoute();

        if ((route == null) || (stop == null)) {
            return null;
        }

        if ((routes == null) || routes.isEmpty()) {
            return null;
        }

        List result = new ArrayList();

        // Routes are matched by id, so the entry in routes is read even when it is a different
        // object from the selected route.
        for (Route r : (List<Route>) routes) {
            if (r.getId() != route.getId()) {
                continue;
            }
            Trip[] trips = r.getTrips();

            if ((trips == null) || (trips.length <= 0)) {
                continue;
            }

            for (Trip trip : trips) {
                int[] daysOfWeek = trip.getDaysOfWeek();
                DayType[] daysOfYear = trip.getWorkDayTypes();
                RoutePoint[] routePoints;

                if (direction == StopListFragment.Direction.FORWARD) {
                    routePoints = trip.getDirectWay();
                } else {
                    routePoints = trip.getBackWay();
                }

                // Example: trip 1 runs on days 1 and 2 and passes the stop at 08:00, and trip 2
                // runs on day 1 at 07:30. That gives day 1 "08:00, 07:30" and day 2 "08:00";
                // formatTimes later turns day 1 into "07:30, 08:00".
                if ((daysOfWeek != null) && (daysOfWeek.length > 0)) {
                    for (int dayOfWeek : daysOfWeek) {
                        // A blank entry for the day is made. If result already holds an equal one
                        // (by the model's equals), that stored entry is used instead, so the new
                        // times are appended to it.
                        StopDetailAdapter.StopTimeViewModel stopTimeViewModel = StopDetailAdapter.StopTimeViewModel.createForDay(dayOfWeek, "");
                        if (result.contains(stopTimeViewModel)) {
                            stopTimeViewModel = (StopDetailAdapter.StopTimeViewModel) result.get(indexOfDay(result, stopTimeViewModel));
                        }

                        if (stopTimeViewModel != null) {
                            // The times at the stop do not depend on the day, so the same list is
                            // collected again for each day of the trip.
                            List<String> times = collectTimes(routePoints, stop);
                            String stringTime = "";
                            if (!times.isEmpty()) {
                                stringTime = HtmlUtils.join(times, separator);
                            }

                            if (!stringTime.isEmpty()) {
                                if (!result.contains(stopTimeViewModel)) {
                                    stopTimeViewModel.setTime(stringTime);
                                    result.add(stopTimeViewModel);
                                } else {
                                    int index = indexOfDay(result, stopTimeViewModel);
                                    // Appending with the separator keeps the string splittable by
                                    // the later clean-up steps.
                                    stopTimeViewModel.setTime(stopTimeViewModel.getTime() + separator + stringTime);
                                    result.set(index, stopTimeViewModel);
                                }
                            }
                        }
                    }
                }
                // Named day types are handled as the weekdays are, keyed by the type's name; null
                // types are skipped.
                if ((daysOfYear != null) && (daysOfYear.length > 0)) {
                    for (DayType dayType : daysOfYear) {
                        if (dayType == null) {
                            continue;
                        }
                        StopDetailAdapter.StopTimeViewModel stopTimeViewModel = StopDetailAdapter.StopTimeViewModel.createCustom(dayType.getName(), "");
                        if (result.contains(stopTimeViewModel)) {
                            stopTimeViewModel = (StopDetailAdapter.StopTimeViewModel) result.get(indexOfDay(result, stopTimeViewModel));
                        }

                        if (stopTimeViewModel != null) {
                            List<String> times = collectTimes(routePoints, stop);
                            String stringTime = "";
                            if (!times.isEmpty()) {
                                stringTime = HtmlUtils.join(times, separator);
                            }

                            if (!stringTime.isEmpty()) {
                                if (!result.contains(stopTimeViewModel)) {
                                    stopTimeViewModel.setTime(stringTime);
                                    result.add(stopTimeViewModel);
                                } else {
                                    int index = indexOfDay(result, stopTimeViewModel);
                                    stopTimeViewModel.setTime(stopTimeViewModel.getTime() + separator + stringTime);
                                    result.set(index, stopTimeViewModel);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Order matters: duplicates are dropped first, then each day's times are parsed and
        // sorted, then the days are ordered by day number.
        result = removeDuplicateTimes(result);
        result = formatTimes(result);
        result = sortSchedule(result);

        return result;
    }

    /**
     * Returns the input list itself when no stop is selected or the list is empty. Otherwise it
     * returns a new list of the non-null routes whose direct or back stop arrays contain the stop,
     * or whose trips pass it.
     */
    private List filterRoutesByStop(final List routes) {
        Stop stop = RouteManager.getInstance().getSelectedStop();

        if (stop == null || CollectionUtils.isEmpty(routes)) {
            return routes;
        }

        List filteredRoutes = new ArrayList();

        for (Route route : (List<Route>) routes) {
            if (route == null) {
                continue;
            }

            boolean hasStop = CollectionUtils.contains(route.getDirectWayStops(), stop);
            hasStop = hasStop || CollectionUtils.contains(route.getBackWayStops(), stop);
            // Trips are only scanned when neither stop array contains the stop.
            hasStop = hasStop || tripsContainStop(route.getTrips(), stop);

            if (hasStop) {
                filteredRoutes.add(route);
            }
        }

        return filteredRoutes;
    }

    /**
     * Scans each non-null trip's direct way, then its back way, and returns at the first point
     * whose stop equals the given one. Stops are compared with equals here, whereas collectTimes
     * compares ids.
     */
    private boolean tripsContainStop(Trip[] trips, Stop stop) {
        if (CollectionUtils.isEmpty(trips) || stop == null) {
            return false;
        }

        for (Trip trip : trips) {
            if (trip == null) {
                continue;
            }

            RoutePoint[] routePoints = trip.getDirectWay();

            if (!CollectionUtils.isEmpty(routePoints)) {
                for (RoutePoint routePoint : routePoints) {
                    if ((routePoint == null) || (routePoint.getStop() == null)) {
                        continue;
                    }

                    // Null points and points without a stop are skipped.
                    if (routePoint.getStop().equals(stop)) {
                        return true;
                    }
                }
            }

            routePoints = trip.getBackWay();

            if (!CollectionUtils.isEmpty(routePoints)) {
                for (RoutePoint routePoint : routePoints) {
                    if ((routePoint == null) || (routePoint.getStop() == null)) {
                        continue;
                    }

                    if (routePoint.getStop().equals(stop)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Finds the first entry whose day text matches, ignoring case. Returns 0 for null or empty
     * input and also when nothing matches, so callers use it only after contains has found the
     * entry.
     */
    private int indexOfDay(List scheduleList, StopDetailAdapter.StopTimeViewModel stopTimeViewModel) {
        if ((scheduleList == null) || (scheduleList.isEmpty()) || (stopTimeViewModel == null)) {
            return 0;
        }

        for (int i = 0, size = scheduleList.size(); i < size; ++i) {
            StopDetailAdapter.StopTimeViewModel item = (StopDetailAdapter.StopTimeViewModel) scheduleList.get(i);
            if (item.getDay().equalsIgnoreCase(stopTimeViewModel.getDay())) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Collects, in route order, the non-empty time strings of points whose stop id equals the
     * given stop's; a stop visited twice in one way yields two times. stop must be non-null, which
     * buildSchedule guarantees.
     */
    private List collectTimes(RoutePoint[] routePoints, Stop stop) {
        List timeList = new ArrayList();
        if ((routePoints == null) || (routePoints.length <= 0)) {
            return timeList;
        }
        for (RoutePoint routePoint : routePoints) {
            if ((routePoint == null) || (routePoint.getStop() == null) || (routePoint.getStop().getId() != stop.getId())) {
                continue;
            }
            String time = routePoint.getTime();

            if ((time == null) || (time.isEmpty())) {
                continue;
            }

            timeList.add(time);
        }

        return timeList;
    }

    /**
     * Splits each entry's time string on the separator and keeps the first copy of each time, in
     * order; e.g. "08:00, 07:30, 08:00" becomes "08:00, 07:30". Null entries are dropped, and the
     * same model objects are reused.
     */
    private List removeDuplicateTimes(List formattedResult) {
        if ((formattedResult == null) || formattedResult.isEmpty()) {
            return formattedResult;
        }

        List result = new ArrayList();

        for (Object item : formattedResult) {
            StopDetailAdapter.StopTimeViewModel stopTimeViewModel = (StopDetailAdapter.StopTimeViewModel) item;
            if (stopTimeViewModel == null) {
                continue;
            }

            String time = stopTimeViewModel.getTime();
            // String.split takes a regular expression; the separator has no special characters, so
            // it matches literally.
            String[] singleTimes = time.split(separator);
            List allTimes = new ArrayList();
            for (String singleTime : singleTimes) {
                if (!allTimes.contains(singleTime)) {
                    allTimes.add(singleTime);
                }
            }

            String joinedTime = HtmlUtils.join(allTimes, separator);
            stopTimeViewModel.setTime(joinedTime);
            result.add(stopTimeViewModel);
        }

        return result;
    }

    /**
     * Parses each time as HH:mm, sorts the times ascending and formats them back, so each string
     * becomes ordered two-digit times; e.g. "08:00, 07:30" becomes "07:30, 08:00". A time that
     * fails to parse is logged and left out.
     */
    private List formatTimes(List schedule) {
        if ((schedule == null) || (schedule.isEmpty())) {
            return schedule;
        }

        List result = new ArrayList();

        // A fixed locale, so parsing and formatting do not follow the device locale; one formatter
        // serves every entry in this call.
        DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);

        for (Object item : schedule) {
            StopDetailAdapter.StopTimeViewModel stopTimeViewModel = (StopDetailAdapter.StopTimeViewModel) item;
            if (stopTimeViewModel == null) {
                continue;
            }
            String time = stopTimeViewModel.getTime();
            String[] allTimes = time.split(separator);

            List parsedTimes = new ArrayList();
            Date parsedTime;

            for (String time_ : allTimes) {
                try {
                    parsedTime = timeFormat.parse(time_);
                    parsedTimes.add(parsedTime);
                } catch (Exception e) {
                    Logger2.getInstance().logException(e);
                }
            }

            // All parsed values share the same date, so the order is by time of day.
            Collections.sort(parsedTimes, getTimeComparator());

            List sortedTime = new ArrayList();

            for (Object parsedTime_ : parsedTimes) {
                Date date = (Date) parsedTime_;
                if (date != null) {
                    try {
                        String time_ = timeFormat.format(date);
                        if (!time_.isEmpty()) {
                            sortedTime.add(time_);
                        }
                    } catch (Exception e) {
                        Logger2.getInstance().logException(e);
                    }
                }
            }

            String joinedTime = HtmlUtils.join(sortedTime, separator);
            stopTimeViewModel.setTime(joinedTime);
            result.add(stopTimeViewModel);
        }

        return result;
    }

    /**
     * Sorts in place by day number. Collections.sort is stable, so entries with equal numbers keep
     * their build order. It is only reached with a non-null list.
     */
    private List sortSchedule(List schedule) {
        Collections.sort(schedule, getDateComparator());
        return schedule;
    }

    /**
     * Replaces routes with those serving the selected stop and hands the same list to the route
     * adapter.
     */
    private void loadRoutes() {
        routes = loadRoutesForStop();
        routesAdapter.setRoutes(routes);
        routesAdapter.notifyDataSetChanged();
    }

    private List loadRoutesForStop() {
        final List allRoutes = RouteManager.getInstance().getRoutes();
        return filterRoutesByStop(allRoutes);
    }

    /**
     * Rebuilds the timetable from the current route, stop and direction and pushes it to the
     * adapter.
     */
    private void refreshStops() {
        final List schedule = buildSchedule();
        scheduleAdapter.setStopTimes(schedule);
        scheduleAdapter.notifyDataSetChanged();
    }

    /**
     * Same rebuild as refreshStops, used after a reset or a direction change.
     */
    private void refreshSchedule() {
        final List stopTimes = buildSchedule();
        scheduleAdapter.setStopTimes(stopTimes);
        scheduleAdapter.notifyDataSetChanged();
    }

    private static Comparator<StopDetailAdapter.StopTimeViewModel> getDateComparator() {
        return (d1, d2) -> compareDays(d1, d2);
    }

    private static Comparator<Date> getTimeComparator() {
        return (t1, t2) -> compareTimes(t1, t2);
    }

    /**
     * Null dates count as equal; otherwise dates are in chronological order.
     */
    private static int compareTimes(Date t1, Date t2) {
        if ((t1 == null) || (t2 == null)) {
            return 0;
        }

        return t1.compareTo(t2);
    }

    /**
     * Orders by the model's day number, ascending; a null entry counts as equal to anything.
     */
    private static int compareDays(StopDetailAdapter.StopTimeViewModel d1, StopDetailAdapter.StopTimeViewModel d2) {
        if ((d1 == null) || (d2 == null)) {
            return 0;
        }

        return Integer.compare(d1.getDayNumber(), d2.getDayNumber());
    }
}
