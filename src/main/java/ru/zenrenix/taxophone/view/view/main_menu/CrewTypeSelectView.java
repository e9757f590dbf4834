/*
 * Shows the crew types of one super group as a vertical list, lets the user pick one, and reports
 * selection and scroll changes to a listener. The constructor inflates the layout, takes the super
 * group from the cache's selected type, and wires up the adapter, layout manager and scroll
 * listener. Each updateViews call refills the adapter from the cache unless the user is scrolling.
 * Then, 150 ms later, it scrolls to the selected type and reports when the whole list fits. A tap
 * vibrates and, 150 ms later, writes the new selection into the shared CrewTypesCache, which the
 * listing reads back.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;
import android.view.LayoutInflater;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import requirements.RequirementsRepository;

import app.tracking.CrewTypesCache;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.view.adapters.CrewGroupAdapter;
import ru.zenrenix.taxophone.view.adapters.CustomLayoutManager;

import base.BaseView;

public class CrewTypeSelectView extends BaseView {

    private CrewTypeSelectListener listener;

    private Vibrator vibrator;

    private CrewGroupAdapter adapter;
    private RecyclerView recyclerView;

    /**
     * Group whose members are listed; while it is null the list is empty. loadSuperGroup fills it
     * from the cache only when it is still null, so a value given through setSuperGroup is kept.
     */
    private CrewType superGroup;

    /**
     * True from the first drag or settle movement until the list comes to rest. updateViews skips
     * its refresh while it is set, so the adapter is not replaced mid-scroll.
     */
    private boolean scrolling;

    public CrewTypeSelectView(Context context) {
        super(context);
        initViews();
    }

    private void setupScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    scrolling = false;
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (recyclerView.getScrollState()
                        == RecyclerView.SCROLL_STATE_DRAGGING
                        || recyclerView.getScrollState()
                        == RecyclerView.SCROLL_STATE_SETTLING) {

                    scrolling = true;
                }
                // canScrollVertically(1) is true while content remains below, and (-1) while
                // content remains above. For example, a list scrolled to its very end gives
                // hasBottom false and hasTop true, which is reported as (false, true).
                boolean hasBottom = recyclerView.canScrollVertically(1);
                boolean hasTop = recyclerView.canScrollVertically(-1);
                if (listener != null) {
                    // a list that cannot scroll in either direction reports true
                    listener.onScrollPositionChanged(hasBottom || hasTop ? hasBottom : true, hasTop);
                }
            }
        });
    }

    /**
     * Position of the group whose crew type id equals the selected type's id. It falls back to 0
     * when nothing is selected, the list is null or empty, or no id matches; null entries are
     * skipped.
     */
    private int findSelectedIndex(List<CrewType> groups) {

        CrewType selected = CrewTypesCache.getInstance().getSelectedCrewType();

        if (selected == null || groups == null || groups.isEmpty()) {
            return 0;
        }

        for (int index = 0, size = groups.size(); index < size; index++) {

            CrewType group = groups.get(index);

            if (group != null && group.getCrewTypeId().equals(selected.getCrewTypeId())) {

                return index;
            }
        }
        return 0;
    }

    /**
     * Order matters: the recycler must be found before the adapter, layout manager and scroll
     * listener are attached to it, and the adapter must exist before setupRecycler sets it.
     */
    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_menu_select_crew_type_list_view, this, true);

        vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);

        findRecyclerView();
        loadSuperGroup();
        setupAdapterCallbacks();
        setupRecycler();
        setupScrollListener();

        registerScrollableView(recyclerView);
    }

    private void setupAdapterCallbacks() {
        adapter = new CrewGroupAdapter(getContext());

        adapter.setOnItemClickListener(this::onGroupClicked);
        adapter.setOnCrewSelectedListener(this::scrollToPositionDelayed);
    }

    private void setupRecycler() {
        recyclerView.setAdapter(adapter);
        CustomLayoutManager lm = new CustomLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(lm);
    }

    private void loadSuperGroup() {
        if (superGroup == null) {

            CrewType selected = CrewTypesCache.getInstance().getSelectedCrewType();

            if (selected != null) {
                // получаем группу для отображения
                superGroup = CrewTypesCache.getInstance().findInSortedList(selected);
            }
        }
    }

    private void findRecyclerView() {
        recyclerView = findViewById(R.id.recycler);
    }

    /**
     * Consumes back only when a listener is set and this view is on top; false lets the caller
     * handle back itself.
     */
    public boolean handleBack() {
        if (listener != null && isOnTop()) {
            listener.onCrewTypeSelectBack();
            return true;
        }
        return false;
    }

    public void setListener(CrewTypeSelectListener listener) {
        this.listener = listener;
    }

    /**
     * A null item never counts as different; with nothing selected, any non-null item does.
     */
    private boolean isDifferentFromCurrent(CrewType item) {

        CrewType selected = CrewTypesCache
                .getInstance().getSelectedCrewType();

        return item != null && !item.equals(selected);
    }

    /**
     * Checks whether the new type and the current one have requirements. The result is true only
     * when exactly one of them has a non-empty list, so switching between two types that both
     * have, or both lack, requirements gives false. A null type gives false.
     */
    private boolean hasGroupTypeChange(CrewType type) {
        CrewType prevCrewType = CrewTypesCache.getInstance().getSelectedCrewType();
        if (type != null) {
            List<?> typeRequirements = RequirementsRepository
                    .getInstance().getRequirementsCopy(type);
            List<?> prevTypeRequirements = RequirementsRepository
                    .getInstance().getRequirementsCopy(prevCrewType);
            if (typeRequirements != null && ! typeRequirements.isEmpty()) {
                if (prevTypeRequirements == null || prevTypeRequirements.isEmpty()) {
                    return true;
                }
            } else if (typeRequirements == null || typeRequirements.isEmpty()) {
                if (prevTypeRequirements != null && !prevTypeRequirements.isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The position is checked against the list as it is now, because this runs 150 ms after the
     * tap. A position past the end does nothing, and so does tapping the type that is already
     * selected.
     */
    private void selectUsualGroup(int pos) {
        List<CrewType> groups = getUsualGroups();

        if (pos <= groups.size() - 1) {

            CrewType item = groups.get(pos);

            if (item != null && isDifferentFromCurrent(item)) {

                // Must be computed before selectCrewType, because it compares against the
                // selection that is about to be replaced.
                boolean shouldToast = hasGroupTypeChange(item);
                CrewTypesCache.getInstance().selectCrewType(item);

                adapter.notifyDataSetChanged();

                if (listener != null) {
                    if (shouldToast) {
                        listener.onTypeChanged();
                    }
                    listener.onSelectionChanged();
                }
                scrollTo(pos);
            }
        }
    }

    private void onGroupClicked(int pos) {
        if (isAttachedToWindow()) {
            vibrate();
        }
        // Selection runs 150 ms after the tap, on a Handler bound to the calling thread's looper.
        new Handler().postDelayed(() -> selectUsualGroup(pos), 150);
    }

    private void scrollToPositionNow(int pos) {
        scrollTo(pos);
    }

    /**
     * Used as the adapter's crew-selected callback; the scroll runs 50 ms later.
     */
    private void scrollToPositionDelayed(int pos) {
        new Handler().postDelayed(() -> scrollToPositionNow(pos), 50);
    }

    private void onGroupsLoaded(List<CrewType> groups) {

        scrollTo(findSelectedIndex(groups));
        setScrolling(groups);
    }

    private void scrollTo(int pos) {

        CustomLayoutManager lm = (CustomLayoutManager) recyclerView.getLayoutManager();

        if (lm != null) {
            lm.smoothScrollToPosition(recyclerView, new RecyclerView.State(), pos);
        }
    }

    private void vibrate() {
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(15);
        }
    }

    public void setSuperGroup(CrewType group) {
        this.superGroup = group;
    }

    /**
     * Returns a new empty list rather than null when there is no super group, so callers can read
     * its size directly.
     */
    private List<CrewType> getUsualGroups() {
        if (this.superGroup == null) {
            return new ArrayList<>();
        }
        return CrewTypesCache.getInstance().getGroupedTypes(superGroup);
    }

    @Override
    protected void updateViews() {

        if (scrolling) {
            return;
        }

        loadSuperGroup();

        final List<CrewType> groups = getUsualGroups();

        adapter.setCrews(groups);
        adapter.notifyDataSetChanged();

        // The scroll and the fits-on-screen check run 150 ms later, on the same group list that
        // was handed to the adapter.
        new Handler().postDelayed(() -> onGroupsLoaded(groups), 150);
    }

    /**
     * Reports (true, false) when the list is null or empty, or when the first and last items are
     * both fully visible. For example, with 4 groups, fully visible positions 0 and 3 mean the
     * whole list fits. Otherwise it reports nothing and leaves updates to the scroll listener; a
     * layout manager that is not a LinearLayoutManager also reports nothing.
     */
    private void setScrolling(List<CrewType> groups) {
        if (groups == null || groups.isEmpty()) {
            if (listener != null && isAttachedToWindow()) {
                listener.onScrollPositionChanged(true, false);
            }
            return;
        }
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (!(layoutManager instanceof LinearLayoutManager)) {
            return;
        }
        LinearLayoutManager lm = (LinearLayoutManager) layoutManager;
        int firstPos = lm.findFirstCompletelyVisibleItemPosition();
        int lastPos = lm.findLastCompletelyVisibleItemPosition();

        if (firstPos == 0 && lastPos == groups.size() - 1 && listener != null
                && isAttachedToWindow()) {
            listener.onScrollPositionChanged(true, false);
        }
    }

    /**
     * The first argument is true when content remains below or the list cannot scroll at all; the
     * second is true when content remains above.
     */
    public interface CrewTypeSelectListener {
        void onScrollPositionChanged(boolean hasScroll, boolean isBottom);

        void onCrewTypeSelectBack();

        void onSelectionChanged();

        void onTypeChanged();
    }
}
