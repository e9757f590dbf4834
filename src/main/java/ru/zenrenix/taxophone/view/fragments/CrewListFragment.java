/*
 * Shows one list of crews in a RecyclerView page and lets the user pick one as the order's
 * selected crew; FragmentType decides which CrewsManager list is shown. The view path runs
 * bindViews, then reload (fill crews, then show the list or the empty message), then recycler
 * setup, decoration and scroll listening. The host hears about loading, selection and scroll
 * limits through CrewListCallback, which may be null, so every call to it is guarded.
 */
package ru.zenrenix.taxophone.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.crews.CrewsManager;

import app.order.OrderProvider;

import java.util.ArrayList;
import java.util.List;

import analytics.AnalyticsManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.view.adapters.ChatAdapter;
import ru.zenrenix.taxophone.view.adapters.CrewInfoAdapter;
import ru.zenrenix.taxophone.view.fragments.base.BaseFragment;
import ru.zenrenix.taxophone.view.view.select_crew.SelectCrewPagerView.FragmentType;

import recycler.BaseRecyclerAdapter;

public class CrewListFragment extends BaseFragment {

    private static final String ARG_FRAGMENT_TYPE = "fragment_type";
    /**
     * Final, and refilled in place by loadCrews. onCrewClicked checks the adapter's click indexes
     * against this list.
     */
    private final List<CrewInfo> crews;
    private CrewInfoAdapter adapter;
    private TextView emptyMessageView;
    private View backgroundView;
    private FragmentType fragmentType;
    private CrewListCallback listener;
    /**
     * Stays false while reload runs, so onCrewClicked drops clicks made during a refill.
     */
    private boolean selectionEnabled;
    private RecyclerView recyclerView;

    @Keep
    public CrewListFragment() {
        crews = new ArrayList<>();
    }

    private void setScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // When the list fits without scrolling, both checks are false and canScrollDown is
                // forced to true, so the host gets (true, false), the same as for a list resting
                // at its top. Example: three short rows in a tall page give false/false, which is
                // reported as true/false.
                boolean canScrollDown = recyclerView.canScrollVertically(1);
                boolean canScrollUp = recyclerView.canScrollVertically(-1);
                if (CrewListFragment.this.listener != null) {
                    if (!canScrollDown && !canScrollUp) {
                        canScrollDown = true;
                    }
                    CrewListFragment.this.listener.onScrollPositionChanged(canScrollDown, canScrollUp);
                }
            }
        });
    }

    /**
     * The type goes in the arguments too, which a page recreated by the system gets back; its
     * pager adapter gives it the callback again.
     */
    public static CrewListFragment newInstance(FragmentType fragmentType, CrewListCallback crewListCallback) {
        CrewListFragment crewListFragment = new CrewListFragment();
        crewListFragment.fragmentType = fragmentType;
        crewListFragment.listener = crewListCallback;
        Bundle arguments = new Bundle();
        arguments.putSerializable(ARG_FRAGMENT_TYPE, fragmentType);
        crewListFragment.setArguments(arguments);
        return crewListFragment;
    }

    public void setListener(CrewListCallback listener) {
        this.listener = listener;
    }

    /**
     * Runs synchronously on the calling thread. The loading callbacks bracket loadCrews and
     * updateView, and the white background covers the list only for that span. Needs the views
     * bound, since backgroundView is used without a check.
     */
    public void reload() {
        selectionEnabled = false;
        backgroundView.setVisibility(View.VISIBLE);
        if (listener != null) {
            listener.onLoadingStarted();
        }
        loadCrews();
        updateView();
        if (listener != null) {
            listener.onLoadingFinished();
        }
        backgroundView.setVisibility(View.GONE);
        selectionEnabled = true;
    }

    private BaseRecyclerAdapter.CrewClickListener createClickListener() {
        return i -> onCrewClicked(i);
    }

    private void createAdapter() {
        adapter = new CrewInfoAdapter(getContext());
        adapter.setClickListener(createClickListener());
    }

    private void setupRecycler() {
        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            // A pool size of zero for view type 0 means rows that scroll off are not kept in the
            // pool for reuse.
            recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
            if (adapter != null) {
                recyclerView.setAdapter(adapter);
            }
        }
    }

    private void bindViews(View view) {
        recyclerView = view.findViewById(R.id.available_crews_recycler_view);
        emptyMessageView = view.findViewById(R.id.no_available_crews_message);
        backgroundView = view.findViewById(R.id.white_background);
    }

    private void onCrewClicked(int i) {
        // Ignores clicks during reload and any index past the current crews; for example, index 5
        // with 5 crews is dropped.
        if (!selectionEnabled || i >= crews.size()) {
            return;
        }
        // Effects happen in this order: loading flag on CrewsManager, selected crew on
        // OrderProvider, host callback, then analytics.
        CrewsManager.getInstance().setLoading(true);
        OrderProvider.getInstance().setSelectedCrew(crews.get(i));
        if (listener != null) {
            listener.onCrewSelected();
        }
        onCrewChosen();
    }

    private void sendSelectEvent() {
        Bundle bundle = new Bundle();
        // The event carries an empty bundle, so only its name identifies the selection.
        AnalyticsManager.getInstance().trackCustomEvent("on_crew_select_from_list", bundle);
    }

    private void updateView() {
        if (!crews.isEmpty()) {
            showList();
        } else {
            showEmptyState();
        }
    }

    private void onCrewChosen() {
        AnalyticsManager.getInstance().trackThemeChanged();
        sendSelectEvent();
    }

    private void addItemDecoration() {
        // The same padding dimension goes to both decoration arguments. onViewCreated adds one
        // decoration to each newly created recycler.
        int dimension = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.pre_screen_add_favorite_start_padding);
        recyclerView.addItemDecoration(new ChatAdapter.ChatItemDecoration(dimension, dimension));
    }

    private void showEmptyState() {
        if (recyclerView != null) {
            // The adapter is created in onCreate, so it exists once a view is bound. Here it gets
            // a fresh empty list rather than crews.
            adapter.setCrews(new ArrayList<>());
            adapter.notifyDataSetChanged();
            recyclerView.setVisibility(View.GONE);
        }
        if (emptyMessageView != null) {
            emptyMessageView.setText(R.string.available_crews_no_available_crews);
            emptyMessageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Leaves crews empty when CrewsManager reports no crews, when the type is none of the three,
     * or when the source returns null. updateView then shows the empty message.
     */
    private void loadCrews() {
        List<CrewInfo> freeCrews;
        crews.clear();
        OrderProvider.getInstance();
        CrewsManager crewsManagerInstance = CrewsManager.getInstance();
        if (crewsManagerInstance.hasCrews()) {
            // NEAREST reads the nearest crews, FEATURED the free crews and FAVORITE the filtered
            // crews.
            if (fragmentType == FragmentType.NEAREST) {
                freeCrews = crewsManagerInstance.getNearestCrews();
            } else if (fragmentType == FragmentType.FEATURED) {
                freeCrews = crewsManagerInstance.getFreeCrews();
            } else if (fragmentType == FragmentType.FAVORITE) {
                freeCrews = crewsManagerInstance.getFilteredCrews();
            } else {
                freeCrews = null;
            }
            if (freeCrews == null) {
                freeCrews = new ArrayList<>();
            }
            crews.addAll(freeCrews);
        }
    }

    private void showList() {
        if (emptyMessageView != null) {
            emptyMessageView.setVisibility(View.GONE);
        }
        if (adapter != null) {
            adapter.setCrews(crews);
            adapter.notifyDataSetChanged();
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    public void refreshAdapter() {
        // Delegates to the adapter, so onCreate must already have created it.
        adapter.disposeRequests();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getArguments() != null) {
            // Restores the type from the arguments, overwriting the field set in newInstance with
            // the same value.
            fragmentType = (FragmentType) getArguments().getSerializable(ARG_FRAGMENT_TYPE);
        }
        createAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflator, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflator.inflate(R.layout.layout_crew_list_fragment, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        bindViews(view);
        // reload runs before setupRecycler, so the adapter already holds the crews when it is
        // attached.
        reload();
        setupRecycler();
        addItemDecoration();
        setScrollListener();
    }

    public int getItemHeight() {
        // Reads the adapter's measured height, so onCreate must have run first.
        return adapter.getMeasuredHeight();
    }

    public interface CrewListCallback {
        void onCrewSelected();

        void onLoadingFinished();

        void onLoadingStarted();

        void onScrollPositionChanged(boolean scrollDown, boolean scrollUp);
    }
}
