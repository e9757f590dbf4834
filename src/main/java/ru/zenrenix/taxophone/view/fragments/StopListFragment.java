/*
 * Shows the stops of one Route in a list, with a header naming the first and last stop and a
 * button that swaps between the direct way and the back way. route and listener come only from
 * newInstance. onViewCreated binds the views, builds the adapter and resets to the forward
 * direction before it fills the title, header and list. Scroll limits reach the listener only
 * while the fragment is resumed, with a (true, true) report on pause and a fresh report on resume.
 */
package ru.zenrenix.taxophone.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.format.CollectionUtils;

import java.util.Arrays;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.routes_provider.models.Route;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.adapters.StopAdapter;
import ru.zenrenix.taxophone.view.fragments.base.BaseFragment;

public class StopListFragment extends BaseFragment {

    private TextView titleView;
    private StopAdapter stopsAdapter;
    private RecyclerView stopsRecycler;
    private ImageView firstStopIcon;
    private TextView firstStopName;
    private ImageView lastStopIcon;
    private TextView lastStopName;
    private ImageView directionButton;
    private Route route;
    /**
     * Chooses which stop array the list and header use. initState resets it to FORWARD on every
     * view creation.
     */
    private Direction direction;
    private StopListCallback listener;
    /**
     * Gates the scroll reports in the listener below. onResume sets it and onPause clears it.
     */
    private boolean resumed;

    @Keep
    public StopListFragment() { }

    public static StopListFragment newInstance(Route route, StopListCallback listener) {
        StopListFragment fragment = new StopListFragment();
        fragment.route = route;
        fragment.listener = listener;
        return fragment;
    }

    private void setScrollListener() {
        stopsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                boolean canScrollDown = recyclerView.canScrollVertically(1);
                boolean canScrollUp = recyclerView.canScrollVertically(-1);

                if (listener != null && resumed) {
                    boolean bothWays = (canScrollDown || canScrollUp);
                    // When neither direction scrolls, down is reported as true, so a list that
                    // fits gives (true, false), the same as one resting at its top. A list
                    // scrolled to the middle gives (true, true).
                    boolean fromTopScroll = bothWays ? canScrollDown : true;
                    listener.onScrollPositionChanged(fromTopScroll, canScrollUp);
                }
            }
        });
    }

    private void animateDirectionButton() {
        // A half turn about the view's centre over 100 ms. fillAfter is left off, so the icon ends
        // up drawn as it was before.
        Animation rotateAnim = new RotateAnimation(0.0f, 180.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnim.setDuration(100);
        rotateAnim.setInterpolator(new LinearInterpolator());

        directionButton.startAnimation(rotateAnim);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_stops_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindViews(view);
        setupAdapter();

        initState();
    }

    public Route getRoute() {
        return route;
    }

    @Override
    public void onPause() {
        // resumed is cleared first, so scroll events during pause are no longer forwarded after
        // this final (true, true) report.
        resumed = false;

        if (listener != null) {
            listener.onScrollPositionChanged(true, true);
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // notifyScroll reports the current limits at once, without waiting for a scroll event, and
        // does not check resumed itself.
        resumed = true;
        notifyScroll();
    }

    private void setupAdapter() {
        stopsAdapter = new StopAdapter();
        stopsAdapter.setOnItemClickListener(this::onStopSelected);

        stopsRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        stopsRecycler.setAdapter(stopsAdapter);
    }

    private void bindViews(View view) {
        titleView = view.findViewById(R.id.view_title);
        stopsRecycler = view.findViewById(R.id.recycler);
        firstStopIcon = view.findViewById(R.id.first_stop_icon);
        firstStopName = view.findViewById(R.id.first_stop_name);
        lastStopIcon = view.findViewById(R.id.last_stop_icon);
        lastStopName = view.findViewById(R.id.last_stop_name);
        directionButton = view.findViewById(R.id.stops_change_dir);

        // The listener is added once per view, before setupAdapter attaches the adapter.
        setScrollListener();
        configureOverScroll(stopsRecycler);
    }

    private void onStopSelected(int toStop) {
        if (listener != null) {
            listener.onStopClicked(toStop);
        }
    }

    private void onDirectionClick(View view) {
        animateDirectionButton();

        // Flips the direction, so FORWARD becomes BACKWARD and back. Names are updated before the
        // list, so the header and the rows show the same way.
        boolean forward = direction == Direction.FORWARD;
        direction = forward ? Direction.BACKWARD : Direction.FORWARD;

        updateStopNames();
        updateStopList();
    }

    private void notifyScroll() {
        boolean canScrollDown = stopsRecycler.canScrollVertically(1);
        boolean canScrollUp = stopsRecycler.canScrollVertically(-1);

        if (listener != null) {
            boolean bothWays = (canScrollDown || canScrollUp);
            boolean fromTopScroll = bothWays ? canScrollDown : true;
            listener.onScrollPositionChanged(fromTopScroll, canScrollUp);
        }
    }

    private void updateStopList() {
        if (route == null) {
            return;
        }

        // FORWARD uses the direct way when it has stops. Every other case, including FORWARD with
        // no direct stops, falls to the back way. If both are empty, the adapter keeps its
        // previous stops but is still notified.
        if (direction == Direction.FORWARD && !CollectionUtils.isEmpty(route.getDirectWayStops())) {
            stopsAdapter.setStops(Arrays.asList(route.getDirectWayStops()));
        } else if (!CollectionUtils.isEmpty(route.getBackWayStops())) {
            stopsAdapter.setStops(Arrays.asList(route.getBackWayStops()));
        }

        stopsAdapter.notifyDataSetChanged();
    }

    private void updateStopIcons() {
        if (route == null) {
            return;
        }

        // The header and swap button appear only when both ways have stops, so the direction can
        // only be swapped between two filled ways.
        if (CollectionUtils.isEmpty(route.getDirectWayStops()) || CollectionUtils.isEmpty(route.getBackWayStops())) {
            // In this case we hide all elements
            firstStopIcon.setVisibility(View.GONE);
            firstStopName.setVisibility(View.GONE);
            lastStopIcon.setVisibility(View.GONE);
            lastStopName.setVisibility(View.GONE);
            directionButton.setVisibility(View.GONE);
        } else {
            // In this case we show all elements
            firstStopIcon.setVisibility(View.VISIBLE);
            firstStopName.setVisibility(View.VISIBLE);
            lastStopIcon.setVisibility(View.VISIBLE);
            lastStopName.setVisibility(View.VISIBLE);
            directionButton.setVisibility(View.VISIBLE);

            firstStopIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_start_icon_flag));
            lastStopIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_end_icon_flag));
            directionButton.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_two_arrows));
            updateStopNames();
            // The click listener is set only here, after route was checked for null.
            // updateStopNames relies on that when onDirectionClick calls it.
            directionButton.setOnClickListener(this::onDirectionClick);
        }
    }

    private void updateTitle() {
        if (route != null) {
            // Needs a non-null route name; leading and trailing spaces are dropped.
            titleView.setText(route.getName().trim());
        }
    }

    /**
     * Takes the first and last entries of the current way's array; five stops give indexes 0 and
     * 4, and a single stop puts the same name in both labels. Assumes route is not null.
     */
    private void updateStopNames() {
        if (direction == Direction.FORWARD) {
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

    private void initState() {
        // The direction must be set before the header and list read it.
        direction = Direction.FORWARD;

        updateTitle();
        updateStopIcons();
        updateStopList();
    }

    public enum Direction {
        FORWARD, BACKWARD
    }

    public interface StopListCallback {
        void onStopClicked(int index);
        void onScrollPositionChanged(boolean canScrollDown, boolean canScrollUp);
        void setNeedToLoadRouteTransport(boolean need);
    }
}
