package widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.PopupWindow;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import base.BaseView;

import io.reactivex.disposables.Disposable;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.view.adapters.CrewGroupPagerAdapter;

/**
 * Pager of crew types, one page of details each, with a tab indicator given by the host. A
 * subclass decides which types are listed (refresh) and what choosing one does.
 */
public abstract class BaseCrewTypesPager extends BaseView {

    /**
     * Told whether a page's content can still scroll down or up, so the host's panel drags only
     * when it cannot.
     */
    public interface CrewGroupListener {
        void onScrollStateChanged(boolean canScrollDown, boolean canScrollUp);
    }

    protected ViewPager viewPager;
    protected CrewGroupPagerAdapter adapter;
    protected TabLayout tabIndicator;
    protected CrewType selectedCrewType;
    protected int currentIndex;
    protected PopupWindow popup;
    protected Disposable pendingDisposable;
    protected CrewGroupListener listener;

    public BaseCrewTypesPager(Context context) {
        super(context);
    }

    public BaseCrewTypesPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void setupViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_crew_group_detail_info_pager_view, this, true);
        viewPager = findViewById(R.id.crew_types_pager);
        adapter = new CrewGroupPagerAdapter(((FragmentActivity) getContext()).getSupportFragmentManager());
        adapter.setFragmentListener(listener);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentIndex = position;
                onSelectionChanged();
            }
        });
    }

    /** Shows the crew types again, with the selected one as the current page */
    public abstract void refresh();

    /** Called when the user turns to another page; currentIndex is already that page */
    protected void onSelectionChanged() {
    }

    protected boolean isPanelOpen() {
        return popup != null && popup.isShowing();
    }

    protected void refreshPager() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    protected void refreshTabs() {
        if (tabIndicator != null && viewPager != null) {
            tabIndicator.setupWithViewPager(viewPager, true);
        }
    }

    protected void notifyPagerChanged() {
        if (viewPager != null && adapter != null && currentIndex < adapter.getCount()) {
            viewPager.setCurrentItem(currentIndex, false);
        }
    }

    public void setListener(CrewGroupListener listener) {
        this.listener = listener;
        if (adapter != null) {
            adapter.setFragmentListener(listener);
        }
    }

    public void setIndicator(TabLayout indicator) {
        this.tabIndicator = indicator;
        refreshTabs();
    }

    public void setSelectedCrewType(CrewType crewType) {
        this.selectedCrewType = crewType;
    }
}
