/*
 * Shows crews as swipeable pages and keeps the chosen CrewInfo and its position in step with the
 * pager. setItems replaces the list, rebuilds the adapter's pages and then restores the selection;
 * swipes update the selection through onPageSelected and notify the SelectionListener. The hosting
 * context must be an AppCompatActivity for the fragment manager. originalHeight is only stored and
 * returned for callers.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import io.reactivex.disposables.CompositeDisposable;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.view.adapters.CrewPagerAdapter2;
import ru.zenrenix.taxophone.view.view.ClickableViewPager;

import base.BaseView;

public class SelectCrewSwipePagerView extends BaseView implements ViewPager.OnPageChangeListener {

    private ClickableViewPager pager;
    private SelectionListener listener;
    private CrewPagerAdapter2 adapter;
    /**
     * Raw list holding the CrewInfo items passed to setItems; may be null.
     */
    private List items;
    private CrewInfo selectedItem;
    private int originalHeight;
    /**
     * Index of selectedItem after a match or a swipe; kept as the fallback when the selected crew
     * leaves the list.
     */
    private int selectedPosition;

    public SelectCrewSwipePagerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_select_crew_swipe_pager_view, this, true);
        // The pager must be found before setupAdapter attaches the adapter to it.
        setupPager();
        setupAdapter();
    }

    private void setupAdapter() {
        FragmentManager fm = ((AppCompatActivity) getContext()).getSupportFragmentManager();
        adapter = new CrewPagerAdapter2(fm, new CompositeDisposable());

        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(this);
    }

    private void setupPager() {
        pager = findViewById(R.id.crews_pager);
        if (Build.VERSION.SDK_INT > 30) {
            pager.setOverScrollMode(ClickableViewPager.OVER_SCROLL_ALWAYS);
        } else {
            pager.setOverScrollMode(ClickableViewPager.OVER_SCROLL_NEVER);
        }
    }


    public void notifyItemsChanged() {
        adapter.notifyDataSetChanged();
    }

    public int getOriginalHeight() {
        return originalHeight;
    }

    public CrewInfo getSelectedItem() {
        return selectedItem;
    }

    private void setSelectedPosition(CrewInfo selectedItem) {
        // With no list, an empty list or no crew, the pager is left alone. Matching uses equals
        // and skips null entries; with no match the position stays as it was.
        if (items == null || items.isEmpty() || selectedItem == null) {
            return;
        }

        int itemsCount = items.size();
        for (int i = 0; i < itemsCount; i++) {
            Object item = items.get(i);
            if (item == null) {
                continue;
            }

            if (item.equals(selectedItem)) {
                pager.setCurrentItem(i);
                selectedPosition = i;
                break;
            }
        }
    }

    public void setItems(List<CrewInfo> items) {
        this.items = items;

        // An existing selection is kept; with none, the first crew is picked, e.g. [A, B] selects
        // A.
        if (selectedItem == null) {
            if (this.items != null && !this.items.isEmpty()) {
                selectedItem = (CrewInfo) this.items.get(0);
            }
        }

        if (adapter != null) {
            // Old fragments are destroyed before the new list goes in, and the adapter is set on
            // the pager again so it rebuilds its pages.
            adapter.destroyFragments();
            adapter.setCrews(this.items);
            pager.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            // Runs only with a non-null list; a null list leaves position and selection unchanged.
            if (items != null) {
                // Clamps the old position to the new list, e.g. position 4 with 3 items becomes 2;
                // an empty list gives -1.
                // A selected crew still in the list keeps its selection at its new index.
                int index = selectedItem != null ? items.indexOf(selectedItem) : -1;
                if (index >= 0) {
                    selectedPosition = index;
                } else {
                    selectedPosition = Math.min(Math.max(selectedPosition, 0), items.size() - 1);
                    if (selectedPosition >= 0) {
                        selectedItem = items.get(selectedPosition);
                    }
                }
                // setCurrentItem can call onPageSelected, which sets the selection again from this
                // position while the view is visible.
                pager.setCurrentItem(selectedPosition);
            }
        }
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    public void setOnViewPagerClickListener(ClickableViewPager.OnViewPagerClickListener listener) {
        pager.setOnViewPagerClickListener(listener);
    }


    public void setOriginalHeight(int originalHeight) {
        this.originalHeight = originalHeight;
    }

    /**
     * The crew is stored even when it is not in the list; only the pager position depends on a
     * match.
     */
    public void setSelectedItem(CrewInfo selectedItem) {
        this.selectedItem = selectedItem;
        setSelectedPosition(this.selectedItem);
    }

    @Override
    protected void updateView() {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Changing the page
        if (getVisibility() != View.VISIBLE) {
            // While the view is not VISIBLE, page changes leave selection, position and listener
            // untouched.
            return;
        }

        if (items != null && !items.isEmpty()) {
            // The position must be a valid index into items here.
            selectedItem = (CrewInfo) items.get(position);
        }

        if (listener != null) {
            // The listener runs after selectedItem changes but before selectedPosition does, so
            // getSelectedItem already returns the new crew.
            listener.onItemSelected();
        }

        selectedPosition = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    public interface SelectionListener {
        void onItemSelected();
    }
}
