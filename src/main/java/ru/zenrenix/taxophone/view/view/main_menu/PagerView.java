/*
 * Shows the main menu as a swipeable pager whose adapter class depends on the work mode, and turns
 * page changes into callbacks and analytics events. Pager selections go into pageSelectedSubject
 * and are debounced for 100 ms. On the main thread they then reach the MenuListener, mark the
 * active tab and feed pageScrollSubject. That subject is debounced for 250 ms and drives
 * handleTabClick; setSelectedPage feeds it directly as well. Listeners and the work mode must be
 * set before refresh builds an adapter, and most public methods dereference that adapter, so they
 * need such a refresh first.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import app.order.OrderProvider;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.util.List;
import java.util.concurrent.TimeUnit;

import analytics.AnalyticsManager;

import app.orders2.PaymentController;

import requirements.RequirementsRepository;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.adapters.MainMenuPagerAdapter;
import ru.zenrenix.taxophone.view.adapters.MainMenuPagerAdapter2;
import ru.zenrenix.taxophone.view.adapters.MenuPagerAdapter;
import ru.zenrenix.taxophone.view.view.SmoothScrollableViewPager;

import base.BaseView;

public class PagerView extends BaseView {
  /**
   * Carries page indexes to handleTabClick; the subject is raw, so values are cast back to Integer
   * on the way out.
   */
  private final PublishSubject pageScrollSubject = PublishSubject.create();
  /**
   * Raw selections from the ViewPager, before any debounce.
   */
  private final PublishSubject pageSelectedSubject = PublishSubject.create();
  /**
   * Forces the next updateAdapter to build a new adapter even if the current one already has the
   * right class; it is cleared only right after a rebuild.
   */
  private boolean needsAdapterRebuild;
  /**
   * Null until the first refresh with a work mode set.
   */
  private MainMenuPagerAdapter pagerAdapter;
  private SmoothScrollableViewPager pager;
  private PagerView.MenuListener listener;
  private WorkMode workMode;
  private PaymentOptionsMenuView.MenuListener paymentOptionsListener;
  private MenuSelectRequirementsView.MenuListener requirementsListListener;
  private MenuSelectRequirementsListView.RequirementsListListener requirementsListener;
  private MenuSelectPreOrderView.OrderChangeListener preOrderListener;
  private Disposable pageSelectedSubscription;
  private Disposable pageScrollSubscription;

  public PagerView(Context context) {
    super(context);
    initViews();
  }

  /**
   * Both debounced pipelines are subscribed here and stay alive until release disposes them.
   */
  private void initViews() {
    LayoutInflater inflater = LayoutInflater.from(getContext());
    View mainView = inflater.inflate(R.layout.layout_main_activity_menu_pager, this, true);
    pager = mainView.findViewById(R.id.menu_pager);
    pager.addOnPageChangeListener(getFastPageChangeListener());

    subscribePageSelection();
    subscribePageScroll();
  }

  /**
   * Reuses the adapter when it is already an instance of the class the mode needs and no rebuild
   * is flagged. Otherwise it builds one with the listeners held at this moment, so listeners set
   * later reach the pages only after markNeedsAdapterRebuild and another refresh. initPages runs
   * on every call either way, and a null workMode would throw on the switch, which is why refresh
   * checks it.
   */
  private void updateAdapter() {
    switch (workMode) {
      case FAST:
        if (!(pagerAdapter instanceof MainMenuPagerAdapter2)
            || needsAdapterRebuild) {
          // FAST pages get the payment and requirements-menu listeners but no pre-order listener.
          pagerAdapter = new MainMenuPagerAdapter2(
              getContext(), paymentOptionsListener, requirementsListListener);
          pager.setAdapter(pagerAdapter);
          needsAdapterRebuild = false;
        }
        // Refresh page content
        pagerAdapter.initPages();
        break;
      case FULL:
        if (!(pagerAdapter instanceof MenuPagerAdapter)
            || needsAdapterRebuild) {
          // FULL pages get the payment, requirements-list and pre-order listeners.
          pagerAdapter = new MenuPagerAdapter(
              getContext(), paymentOptionsListener, requirementsListener, preOrderListener);
          pager.setAdapter(pagerAdapter);
          needsAdapterRebuild = false;
        }
        // Refresh page content
        pagerAdapter.initPages();
        break;
    }
  }

  /**
   * Runs on the main thread after the 100 ms debounce. With no listener set the index is dropped
   * entirely: no tab is marked and a swipe never reaches handleTabClick.
   */
  private void notifyPageSelected(Integer idx) {
    if (listener != null) {
      listener.onPageSelected(idx);
      // Hands the index to the 250 ms pipeline, so handleTabClick runs only after the pager has
      // settled.
      pageScrollSubject.onNext(idx);
      updateActiveTab(idx);
    }
  }

  /**
   * Only records an analytics event; nothing is opened here.
   */
  private void openRequirementsScreen() {
    AnalyticsManager.getInstance().trackRequirementsOpened();
  }

  /**
   * Reports whether the payment page offers more than one payment option.
   */
  private void openPaymentScreen() {
    boolean isChecked = hasPaymentOption();
    AnalyticsManager.getInstance().trackFeatureToggle(isChecked);
  }

  private void openOrderScreen() {
    AnalyticsManager.getInstance().trackAppInstalled();
  }

  /**
   * Chooses which analytics event to log for the settled page index. With payment on card, the
   * index is compared with position and then leadingFlag; on leadingFlag the requirements view's
   * inner tab also decides. Otherwise nothing happens unless remote orders are enabled, and then
   * position, leadingFlag and mode are compared in that order. An index matching none, or a
   * blocked payment, logs nothing.
   */
  private void handleTabClick(int clickedTabIndex) {
    boolean isPaymentNotBlocked =
        PaymentController.getInstance().isNotPaymentBlocked();

    boolean hasAnyRequirement =
        RequirementsRepository.getInstance().hasAnyRequirement();
    boolean hasSavedRequirements = RequirementsRepository.getInstance().hasRequirements();
    boolean isLegacyMenuWithPreorder = OrderProvider.getInstance().isPaymentOnCard();

    if (isLegacyMenuWithPreorder) {
      if (clickedTabIndex == pagerAdapter.position && isPaymentNotBlocked) {
        openPaymentScreen();
      } else if (clickedTabIndex == pagerAdapter.leadingFlag) {
        // A missing requirements view yields 0 here, so it is handled as the first inner tab.
        int tabIndex = getMenuRequirementsAndPreOrderTimeViewTabIdx();
        // Inner tab values other than 0 and 1 log nothing.
        switch (tabIndex) {
          case 0:
            // On tab 0 an existing requirement takes precedence over saved ones; with neither,
            // nothing is logged.
            if (hasAnyRequirement) {
              openOrderScreen();
            } else if (hasSavedRequirements) {
              openRequirementsScreen();
            }
            return;
          case 1:
            if (hasSavedRequirements) {
              openRequirementsScreen();
            }
            return;
        }
      }
    } else {
      if (OrderProvider.getInstance().isRemoteOrderEnabled()) {
        if (clickedTabIndex == pagerAdapter.position && isPaymentNotBlocked) {
          openPaymentScreen();
        } else if (clickedTabIndex == pagerAdapter.leadingFlag && hasAnyRequirement) {
          openOrderScreen();
        } else if (clickedTabIndex == pagerAdapter.mode && hasSavedRequirements) {
          openRequirementsScreen();
        }
      }
    }
  }

  // Debounces page selection events and delivers them on the main thread
  private void subscribePageSelection() {
    // Only the last index of a burst arriving less than 100 ms apart is delivered; swiping through
    // pages 1, 2 and 3 in 80 ms steps delivers just 3.
    pageSelectedSubscription = pageSelectedSubject.debounce(
        100L, TimeUnit.MILLISECONDS).observeOn(
        AndroidSchedulers.mainThread()).doOnNext(value -> notifyPageSelected((Integer) value)).subscribe();
  }

  // Debounces selected page indexes before handling the tab click on the main thread
  private void subscribePageScroll() {
    // When setSelectedPage moves the pager with a listener set, it pushes idx at once and the
    // selection pipeline pushes it again about 100 ms later. The timer then restarts, so
    // handleTabClick runs once, roughly 350 ms after the call.
    pageScrollSubscription = pageScrollSubject.debounce(
        250L, TimeUnit.MILLISECONDS).observeOn(
        AndroidSchedulers.mainThread()).doOnNext(value -> handleTabClick((Integer) value)).subscribe();
  }

  /**
   * Marks the item at idx active and every other non-null item inactive; an idx outside the list
   * leaves all inactive. Null items are skipped but still count toward positions.
   */
  private void updateActiveTab(int idx) {
    List<ActivatableMenuView> items = pagerAdapter.getItems();
    if (items == null || items.isEmpty()) {
      return;
    }

    final int itemCount = items.size();
    for (int i = 0; i < itemCount; i++) {
      ActivatableMenuView itemView = items.get(i);
      if (itemView != null) {
        itemView.setActive(i == idx);
      }
    }
  }

  private ViewPager.OnPageChangeListener getFastPageChangeListener() {
    return new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        //do nothing
      }

      @Override
      public void onPageScrollStateChanged(int position) {
        //do nothing
      }

      // Only selection is forwarded; scroll offsets and scroll state changes are ignored.
      @Override
      public void onPageSelected(int position) {
        pageSelectedSubject.onNext(position);
      }
    };
  }

  @Override
  public void refresh() {
    // Does nothing until setWorkMode has been called.
    if (workMode != null) {
      updateAdapter();
    }
  }

  /**
   * Calls the same adapter method as resumeAdapter.
   */
  public void clearAdapterState() {
    pagerAdapter.startCurrentPage();
  }

  /**
   * The first PaymentOptionsMenuView in the list decides. The result is false when there is none,
   * or when the list is empty or null.
   */
  public boolean hasPaymentOption() {
    List<ActivatableMenuView> items = pagerAdapter.getItems();
    if (items == null || items.isEmpty()) {
      return false;
    }

    for (ActivatableMenuView view : items) {
      if (view instanceof PaymentOptionsMenuView) {
        PaymentOptionsMenuView selectPaymentView = (PaymentOptionsMenuView) view;
        return selectPaymentView.hasMultiplePaymentOptions();
      }
    }

    return false;
  }

  /**
   * Returns true when the press went to the listener, and false so the caller can handle it
   * itself.
   */
  public boolean handleBackPressed() {
    if (listener != null && isOnTop()) {
      listener.onBackPressed();
      return true;
    }

    return false;
  }

  /**
   * Takes effect on the next refresh.
   */
  public void markNeedsAdapterRebuild() {
    needsAdapterRebuild = true;
  }

  /**
   * pauseAdapter and onAdapterStop both stop the current page, while onAdapterStart activates a
   * page rather than starting the current one.
   */
  public void pauseAdapter() {
    pagerAdapter.stopCurrentPage();
  }

  public void resumeAdapter() {
    pagerAdapter.startCurrentPage();
  }

  public void onAdapterStart() {
    pagerAdapter.activatePage();
  }

  public void onAdapterStop() {
    pagerAdapter.stopCurrentPage();
  }

  /**
   * Releases the pages, then disposes both pipelines. Afterwards selections and setSelectedPage
   * still push into the subjects, but nothing receives them. The adapter field is not cleared and
   * must exist when this runs.
   */
  public void release() {
    pagerAdapter.releasePages();

    if (pageSelectedSubscription != null && !pageSelectedSubscription.isDisposed()) {
      pageSelectedSubscription.dispose();
    }
    if (pageScrollSubscription != null && !pageScrollSubscription.isDisposed()) {
      pageScrollSubscription.dispose();
    }
  }

  /**
   * Returns the inner tab position of the first MenuSelectRequirementsView, or 0 when there is
   * none.
   */
  public int getMenuRequirementsAndPreOrderTimeViewTabIdx() {
    List<ActivatableMenuView> items = pagerAdapter.getItems();
    if (items == null || items.isEmpty()) {
      return 0;
    }

    for (ActivatableMenuView view : items) {
      if (view instanceof MenuSelectRequirementsView) {
        MenuSelectRequirementsView selectRequirementsView = (MenuSelectRequirementsView) view;
        return selectRequirementsView.getTabSelectedPosition();
      }
    }

    return 0;
  }

  public MainMenuPagerAdapter getPagerAdapter() {
    return pagerAdapter;
  }

  public void setListener(PagerView.MenuListener listener) {
    this.listener = listener;
  }

  public void setPaymentOptionsListener(PaymentOptionsMenuView.MenuListener listener) {
    this.paymentOptionsListener = listener;
  }

  public void setPreOrderListener(MenuSelectPreOrderView.OrderChangeListener listener) {
    this.preOrderListener = listener;
  }

  public void setRequirementsListListener(MenuSelectRequirementsView.MenuListener listener) {
    this.requirementsListListener = listener;
  }

  public void setRequirementsListener(MenuSelectRequirementsListView.RequirementsListListener listener) {
    this.requirementsListener = listener;
  }

  /**
   * Writes the same field as setRequirementsListListener; the last call wins.
   */
  public void setRequirementsPreOrderListener(
      MenuSelectRequirementsView.MenuListener listener) {
    this.requirementsListListener = listener;
  }

  /**
   * Skips the call when the pager already has the requested state.
   */
  public void setScrollable(boolean allowScrolling) {
    if (pager.isScrollable() != allowScrolling) {
      pager.setScrollable(allowScrolling);
    }
  }

  /**
   * Moves the pager only when idx lies in the current variant's inclusive range: position to
   * leadingFlag with payment on card, or leadingFlag to mode with remote orders; otherwise it
   * never moves. The active tab and the 250 ms tab pipeline are updated in every case, even when
   * the pager stays put.
   */
  public void setSelectedPage(int idx) {
    boolean isLegacyMenuWithPreorder = OrderProvider.getInstance().isPaymentOnCard();
    if (isLegacyMenuWithPreorder) {
      if (idx >= pagerAdapter.position && idx <= pagerAdapter.leadingFlag) {
        pager.setCurrentItem(idx);
      }
    } else {
      if (OrderProvider.getInstance().isRemoteOrderEnabled()) {
        if (idx >= pagerAdapter.leadingFlag && idx <= pagerAdapter.mode) {
          pager.setCurrentItem(idx);
        }
      }
    }

    updateActiveTab(idx);
    pageScrollSubject.onNext(idx);
  }

  /** Back to the first page of the current menu variant. */
  public void resetPosition() {
    // The chosen index is the lower bound of the range setSelectedPage accepts for that variant.
    // The pager therefore moves unless remote orders are off and payment is not on card.
    setSelectedPage(OrderProvider.getInstance().isPaymentOnCard() ? pagerAdapter.position : pagerAdapter.leadingFlag);
  }

  /**
   * Only stored; the adapter changes on the next refresh.
   */
  public void setWorkMode(WorkMode mode) {
    this.workMode = mode;
  }

  public enum WorkMode {
    FAST,
    FULL
  }

  /**
   * Both methods are called on the main thread: onPageSelected receives the debounced index, and
   * onBackPressed comes from handleBackPressed.
   */
  public interface MenuListener {
    void onPageSelected(int idx);

    void onBackPressed();
  }
}
