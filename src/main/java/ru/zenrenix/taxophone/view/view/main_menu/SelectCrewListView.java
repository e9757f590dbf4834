/*
 * Lists crews from CrewsManager in a RecyclerView under a nearest tab, plus most-rated and
 * favourite tabs when CrewsManager flags allow them. Selecting a tab picks a source list, and
 * updateCrewList then narrows it to the crew type selected in CrewTypesCache and either fills the
 * adapter or shows the empty-state text. Item clicks reach the listener as onCrewSelected only
 * while selectable is set. Scrolling is reported as whether the list can still move down or up.
 * The fields crews and selectedTab carry the last loaded list and tab between tab selection,
 * refresh and filtering.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import analytics.AnalyticsManager;

import app.crews.CrewsManager;
import app.tracking.CrewTypesCache;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.utils.animation_utils.ViewTransitions;
import ru.zenrenix.taxophone.view.adapters.CrewInfoAdapter;
import ru.zenrenix.taxophone.view.adapters.ChatAdapter;
import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;

import base.BaseView;

public class SelectCrewListView extends BaseView {

  private List<CrewInfo> crews;
  private CrewInfoAdapter crewsAdapter;
  private TextView noCrewsText;
  private ProgressBar progressBar;
  private TabLayout tabLayout;
  /**
   * Gates item clicks. It is set to true after a load shows crews, and it can be changed from
   * outside with setSelectable.
   */
  private boolean selectable;
  private RecyclerView crewsRecyclerView;
  private SelectCrewListener listener;
  /**
   * Holds one of the OrderContentView tab constants once a load records it (0 before that).
   * refresh reloads this tab.
   */
  private int selectedTab;

  public SelectCrewListView(Context context) {
    super(context);
    initViews();
  }

  private void setupScrollListener() {
    crewsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // A positive direction tests for more content below, a negative one for more above.
        boolean canScrollDown = recyclerView.canScrollVertically(1);
        boolean canScrollUp = recyclerView.canScrollVertically(-1);
        if(listener != null) {
          // a list that cannot scroll at all is reported as scrollable down
          listener.onScrollStateChanged(canScrollDown || canScrollUp ? canScrollDown : true, canScrollUp);
        }
      }
    });
  }

  /**
   * Nearest is always added first; the other tabs depend on CrewsManager flags. Each tag is an
   * OrderContentView constant that loadCrewsForTab compares in string form. loadInitialCrews uses
   * TAB_NEAREST as a tab index, so it finds this tab only if that constant equals its position.
   */
  private void addTabs() {
    TabLayout.Tab tab = tabLayout.newTab();
    tab.setText(R.string.select_crew_view_tab_nearest);
    tab.setTag(OrderContentView.TAB_NEAREST);
    tabLayout.addTab(tab);

    if(CrewsManager.getInstance().isAvailable()){
      tab = tabLayout.newTab();
      tab.setText(R.string.select_crew_view_tab_most_rated);
      tab.setTag(OrderContentView.TAB_MOST_RATED);
      tabLayout.addTab(tab);
    }

    if(CrewsManager.getInstance().isFavoritesEnabled()) {
      tab = tabLayout.newTab();
      tab.setText(R.string.select_crew_view_tab_favorite);
      tab.setTag(OrderContentView.TAB_FAVOURITE);
      tabLayout.addTab(tab);
    }
  }

  private void setupTabListener() {
    tabLayout.addOnTabSelectedListener(
      new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabReselected(TabLayout.Tab tab) { }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
          // A tab without a tag yields null, which loadCrewsForTab ignores.
          String tag = null;
          if (tab.getTag() != null) {
            tag = tab.getTag().toString();
          }
          loadCrewsForTab(tag);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) { }
      }
    );
  }

  /**
   * True only when the cache holds exactly one type and that type is hidden. For example, [hidden]
   * gives true, while [hidden, visible], an empty list or a missing cache gives false.
   */
  private boolean isSingleHiddenCrewType() {
    final ListCrewTypes crewTypes = CrewTypesCache.getInstance().getCachedCrewTypes();
    if (crewTypes == null) return false;

    final List<CrewType> crewData = crewTypes.getCrewTypes();

    if (crewData == null || crewData.isEmpty() || crewData.size() != 1) return false;

    final CrewType cachedType = crewData.get(0) ;

    return cachedType != null && cachedType.isHidden() ;
  }

  /**
   * Returns the source list itself when it is null, when no type is selected, or when the type is
   * a FakeCrewType. Otherwise it builds a new list without null entries. When the only cached type
   * is hidden, every crew is kept; otherwise only crews whose group id equals the selected type id
   * are kept. For example, type id 5 and group ids 5, 7, 5 leave two crews.
   */
  private List<CrewInfo> filterCrews() {
    if (crews == null) {
      return crews;
    }
    // Получаем текущий выбранный сервис
    CrewType currentType = CrewTypesCache.getInstance().getSelectedCrewType();
    if ((currentType == null) || (currentType instanceof FakeCrewType)) {
      return crews;
    }
    boolean singleHiddenType = isSingleHiddenCrewType();
    List<CrewInfo> filteredCrews = new ArrayList<>();
    for (CrewInfo crew: crews) {
      if(crew == null) {
        continue;
      }
      if (singleHiddenType || crew.getCrewGroupId() == currentType.getCrewTypeId().intValue()) {
        filteredCrews.add(crew);
      }
    }

    return filteredCrews;
  }

  /**
   * findViews must run first, and the adapter must exist before setupRecyclerView attaches it.
   */
  private void initViews() {
    LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_select_crew_list_view, this, true);
    findViews();
    createAdapter();
    setupRecyclerView();
    addTabs();
    setupTabListener();
    addItemDecoration();
    setupScrollListener();
  }

  private void createAdapter() {
    crewsAdapter = new CrewInfoAdapter(getContext());
    crewsAdapter.setOnItemClickListener(position -> onCrewItemClick(position));
  }

  private void findViews() {
    tabLayout = findViewById(R.id.tab_layout_view);
    noCrewsText = findViewById(R.id.available_crews_no_available_crews);
    crewsRecyclerView = findViewById(R.id.available_crews_recycler_view);
    progressBar = findViewById(R.id.load_progress);
  }

  private void setupRecyclerView() {
    crewsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    crewsRecyclerView.setAdapter(crewsAdapter);
  }

  /**
   * Reads from the adapter's list rather than the crews field, so the position matches the
   * filtered rows actually displayed.
   */
  private void onCrewItemClick(int position) {
    if (!selectable || listener == null) return;

    List<CrewInfo> crews = crewsAdapter.getCrews();
    // The check keeps position below size before get() is called.
    if (crews != null && position < crews.size() && !crews.isEmpty()) {
      CrewInfo crew = crews.get(position);
      if (crew != null) {
        listener.onCrewSelected(crew);
        // The analytics event is sent only after a non-null crew has been passed to the listener.
        AnalyticsManager.getInstance().trackCustomEvent("on_main_crew_select_from_list", new Bundle());
      }
    }
  }

  /**
   * A tag that matches none of the three constants leaves crews and selectedTab from the previous
   * load, yet the list is still redrawn. selectable becomes true only for a non-empty source list;
   * an empty one leaves it unchanged.
   */
  private void loadCrewsForTab(String tag) {
    if (tag != null) {
      List<CrewInfo> cars = CrewsManager.getInstance().getCrews();
      if (tag.equals(String.valueOf(OrderContentView.TAB_NEAREST))) {
        crews = cars;
        selectedTab = OrderContentView.TAB_NEAREST;
      } else if (tag.equals(String.valueOf(OrderContentView.TAB_MOST_RATED))) {
        crews = CrewsManager.getInstance().getFreeCrewsFrom(cars);
        selectedTab = OrderContentView.TAB_MOST_RATED;
      } else if (tag.equals(String.valueOf(OrderContentView.TAB_FAVOURITE))) {
        crews = CrewsManager.getInstance().filterCrewsFor(cars);
        selectedTab = OrderContentView.TAB_FAVOURITE;
      }
      // The spinner from showProgress is hidden before either result is shown.
      progressBar.setVisibility(View.GONE);
      if (crews != null && !crews.isEmpty()) {
        updateCrewList();
        selectable = true;
      } else {
        showNoCrews();
      }
      // Tracked for every non-null tag, including calls that come from refresh.
      AnalyticsManager.getInstance().trackCustomEvent("on_main_crew_swipe", new Bundle());
    }
  }

  private void addItemDecoration() {
    // getDimension returns pixels as a float, and the cast truncates the fraction.
    int spacingGrid = (int) getResources().getDimension(R.dimen.small_margin);
    int spacingList = (int) getResources().getDimension(R.dimen.octa_1_margin);
    ChatAdapter.ChatItemDecoration itemDecoration = new ChatAdapter.ChatItemDecoration(spacingList, spacingGrid);
    crewsRecyclerView.addItemDecoration(itemDecoration);
  }

  /**
   * Always loads the nearest source list and selects its tab.
   */
  private void loadInitialCrews() {
    progressBar.setVisibility(View.GONE);
    crews = CrewsManager.getInstance().getCrews();
    TabLayout.Tab tab = tabLayout.getTabAt(OrderContentView.TAB_NEAREST);
    if (tab != null) {
      tab.select();
      if (crews != null && !crews.isEmpty()) {
        updateCrewList();
        // selectedTab is updated only when crews were found. After an empty load, refresh reloads
        // whichever tab was recorded before.
        selectedTab = OrderContentView.TAB_NEAREST;
      } else {
        showNoCrews();
      }
    }
    // Set to true even when the list is empty, since there are then no rows to click.
    selectable = true;
    crewsRecyclerView.scrollToPosition(0);
  }

  private void showNoCrews() {
    noCrewsText.setText(R.string.available_crews_no_available_crews);
    crewsRecyclerView.setVisibility(View.GONE);
    ViewTransitions.fadeVisibility(noCrewsText, true, null);
  }

  /**
   * Filtering happens here, so the adapter always receives the type-filtered list. Alpha is
   * restored to 1 because showProgress dims the list to 0.5 and an empty result sets it to 0.
   */
  private void updateCrewList() {
    List<CrewInfo> filteredCrews = filterCrews();

    if (filteredCrews != null && !filteredCrews.isEmpty()) {
      crewsRecyclerView.setAlpha(1.0F);
      crewsAdapter.setCrews(filteredCrews);
      noCrewsText.setVisibility(View.GONE);
      crewsRecyclerView.setVisibility(View.VISIBLE);
    } else {
      //Заполняем пустым списком чтобы очистить данные от предыдущего показа машин
      crewsAdapter.setCrews(new ArrayList<>());
      crewsRecyclerView.setAlpha(0.0F);
      crewsRecyclerView.setVisibility(View.GONE);
      showNoCrews();
    }
    // Called on both branches, after setCrews, so the adapter redraws with its new list.
    crewsAdapter.notifyDataSetChanged();
  }

  @Override
  protected void onShowContent() {
    loadInitialCrews();
  }

  /**
   * Consumes the press only when a listener exists and the view is shown.
   */
  public boolean handleBack() {
    if (listener != null && isShown()) {
      listener.onBackPressed();
      return true;
    }
    return false;
  }

  /**
   * String.valueOf(selectedTab) matches the string form of the tab tags, so refresh reuses
   * loadCrewsForTab's branch for that tab.
   */
  public void refresh() {
    if (isShown()) {
      loadCrewsForTab(String.valueOf(selectedTab));
    }
  }

  /**
   * Dims the list to half opacity and shows the spinner. The next load hides the spinner, and
   * updateCrewList resets the opacity.
   */
  public void showProgress() {
    if (isShown()) {
      crewsRecyclerView.setAlpha(0.5F);
      progressBar.setVisibility(View.VISIBLE);
      ViewTransitions.fadeVisibility(noCrewsText, false, null);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    // Lets the adapter dispose of its pending requests before the view leaves the window.
    if (crewsAdapter != null) {
      crewsAdapter.disposeRequests();
    }
    super.onDetachedFromWindow();
  }

  public void setListener(SelectCrewListener listener) {
    this.listener = listener;
  }

  public void setSelectable(boolean selectable) {
    this.selectable = selectable;
  }

  /**
   * onScrollStateChanged receives canScrollVertical as the can-scroll-down flag, which is forced
   * to true when the list cannot scroll at all.
   */
  public interface SelectCrewListener {
    void onBackPressed();

    void onCrewSelected(CrewInfo crew);

    void onScrollStateChanged(boolean canScrollVertical, boolean canScrollUp);
  }
}
