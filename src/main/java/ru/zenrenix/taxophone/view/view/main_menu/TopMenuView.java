/*
 * Shows the departure address row and, when OrderProvider allows privilege, an arrival addresses
 * block below it. The container, this view and its parent are sized to 60 dp or 120 dp to match.
 * Height changes happen either instantly through expandHeight and collapseHeight, or through
 * animations the AddressesListener performs. Those animations take an end callback that attaches
 * or detaches this view as the arrival listener. Clicks and ArrivalAddressListener callbacks are
 * forwarded to the AddressesListener, and setDisplayingType must run before setLoading.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import app.map.model.AddressFocus;
import app.map.model.AddressKind;
import app.map.model.AddressTarget;

import app.order.OrderProvider;

import app.format.ScreenUtils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimation;

import app.transport.special.JaldaToService;

import app.tracking.CrewTypesCache;

import analytics.AnalyticsManager;

import base.BaseView;

public class TopMenuView extends BaseView implements ArrivalAddressViews.ArrivalAddressListener {
  private LinearLayout addressesContainer;
  /**
   * Null until setDisplayingType runs.
   */
  private AddressTarget displayingType;
  /**
   * When true, refresh leaves the height alone so expandHeightAnimated can animate it.
   */
  private boolean needAnimation = false;
  private AddressView departureAddressView;
  private ArrivalAddressViews arrivalAddressViews;
  private TopMenuView.AddressesListener listener;

  public TopMenuView(Context context) {
    super(context);
    initViews();
  }

  private void setDepartureActive(boolean active) {
    departureAddressView.updateContent();
  }

  /**
   * Hides the arrival block and detaches its listener so hidden rows send no callbacks, then sets
   * the container, this view and its direct parent to 60 dp.
   */
  private void collapseHeight() {
    if (arrivalAddressViews != null) {
      arrivalAddressViews.setVisibility(View.GONE);
      arrivalAddressViews.setListener(null);
    }
    final int preferredHeight = ScreenUtils.dpToPx(60);
    if (addressesContainer != null) {
      ViewGroup.LayoutParams containerParams = addressesContainer.getLayoutParams();
      containerParams.height = preferredHeight;
      addressesContainer.setLayoutParams(containerParams);
    }
    ViewGroup.LayoutParams layoutParams = getLayoutParams();
    if (layoutParams != null) {
      layoutParams.height = preferredHeight;
      setLayoutParams(layoutParams);
      requestLayout();
    }
    // A parent set to 120 dp by expandHeight would otherwise keep that height.
    ViewParent parent = getParent();
    if (parent instanceof ViewGroup) {
      ViewGroup viewGroup = (ViewGroup) parent;
      ViewGroup.LayoutParams parentLayoutParams = viewGroup.getLayoutParams();
      if (parentLayoutParams != null) {
        parentLayoutParams.height = preferredHeight;
        viewGroup.setLayoutParams(parentLayoutParams);
        viewGroup.requestLayout();
      }
    }
  }

  /**
   * The departure view gets its kind before its first content refresh, and the height is set last
   * from the current privilege state; displayingType is not set here.
   */
  private void initViews() {
    LayoutInflater inflater = LayoutInflater.from(getContext());
    View rootView = inflater.inflate(R.layout.layout_main_activity_menu_select_addresses_view, this, true);
    //fields initialization
    addressesContainer = rootView.findViewById(R.id.addresses);
    departureAddressView = rootView.findViewById(R.id.departure_address_view);
    departureAddressView.setDisplayingType(AddressKind.DEPARTURE);
    arrivalAddressViews = rootView.findViewById(R.id.arrival_address_views);
    setDepartureActive(true);
    setClickListeners();
    updateLayoutHeight();
  }

  private void setClickListeners() {
    departureAddressView.setOnAddressClickListener(this::onDepartureClicked);
    departureAddressView.setOnEntranceClickListener(this::onEntranceClicked);
  }

  /**
   * Selecting departure clears any arrival selection before the listener refreshes the screen; the
   * analytics event carries no parameters.
   */
  private void onDepartureClicked(View view) {
    setDepartureActive(true);
    arrivalAddressViews.clearSelection();
    if (listener != null) {
      listener.refreshView();
    }
    AnalyticsManager.getInstance().trackCustomEvent("on_departure_edit", new Bundle());
  }

  private void onEntranceClicked(View view) {
    if (listener != null) {
      listener.onEntranceRequested();
    }
  }

  /**
   * Used as animation end callbacks, so the arrival block reports events only once expanded and
   * stops once collapsing finishes.
   */
  private void attachArrivalListener() {
    arrivalAddressViews.setListener(this);
  }

  private void detachArrivalListener() {
    arrivalAddressViews.setListener(null);
  }

  /**
   * True only when destinations are enabled, the selected crew type is not in a super group, and
   * at least one alternative holds. The alternatives are a delivery type, a partner type with
   * remote orders enabled, or an active item selection with that service allowed. With no selected
   * crew type only the last alternative can hold. The result only chooses between an animated and
   * an instant collapse.
   */
  private boolean canShowArrivalAddresses() {
    JaldaToService jaldaToService = JaldaToService.getInstance();
    CrewType selectedCrewType = CrewTypesCache.getInstance().getSelectedCrewType();

    boolean isDeliveryType = selectedCrewType != null && selectedCrewType.isDeliveryType();
    boolean isPartnerType = selectedCrewType != null && selectedCrewType.isPartnerType() &&
        OrderProvider.getInstance().isRemoteOrderEnabled();
    boolean isSuperGroup = selectedCrewType != null && selectedCrewType.isInSuperGroup();

    return OrderProvider.getInstance().isDestinationEnabled() && !isSuperGroup &&
        (isDeliveryType ||
            isPartnerType ||
            (jaldaToService.isItemSelectionActive() && jaldaToService.isJaldaToAllowed()));
  }

  /**
   * Mirror of collapseHeight: reattaches the arrival listener, shows the block and sets all three
   * heights to 120 dp.
   */
  private void expandHeight() {
    if (arrivalAddressViews != null) {
      arrivalAddressViews.setListener(this);
      arrivalAddressViews.setVisibility(View.VISIBLE);
    }
    final int preferredHeight = ScreenUtils.dpToPx(120);
    if (addressesContainer != null) {
      ViewGroup.LayoutParams containerParams = addressesContainer.getLayoutParams();
      containerParams.height = preferredHeight;
      addressesContainer.setLayoutParams(containerParams);
    }
    ViewGroup.LayoutParams layoutParams = getLayoutParams();
    if (layoutParams != null) {
      layoutParams.height = preferredHeight;
      setLayoutParams(layoutParams);
      requestLayout();
    }
    // The parent is resized as collapseHeight resizes it, so it takes both rows back.
    ViewParent parent = getParent();
    if (parent instanceof ViewGroup) {
      ViewGroup viewGroup = (ViewGroup) parent;
      ViewGroup.LayoutParams parentLayoutParams = viewGroup.getLayoutParams();
      if (parentLayoutParams != null) {
        parentLayoutParams.height = preferredHeight;
        viewGroup.setLayoutParams(parentLayoutParams);
        viewGroup.requestLayout();
      }
    }
  }

  @Override
  public void refresh() {
    // With animation enabled, the height is left to expandHeightAnimated.
    if (!needAnimation) {
      if (OrderProvider.getInstance().canUsePrivilege()) {
        expandHeight();
      } else {
        collapseHeight();
      }
    }
    // Views that are not showing skip content updates and measured sizing.
    if (!isShowing()) return;

    if (arrivalAddressViews != null) {
      arrivalAddressViews.updateContent();
    }

    if (departureAddressView != null) {
      departureAddressView.updateContent();
    }

    if (departureAddressView != null && arrivalAddressViews != null) {
      // Replaces the dp height with one based on the measured departure row, doubled when both
      // rows show. A 150 px row gives a 300 px container with privilege and 150 px without. A
      // height of 0 means no layout has happened yet, so the dp height stays.
      int addressViewHeight = departureAddressView.getMeasuredHeight();
      if (addressViewHeight == 0) return;
      if (addressesContainer != null) {
        ViewGroup.LayoutParams layoutParams = addressesContainer.getLayoutParams();
        layoutParams.height = OrderProvider.getInstance().canUsePrivilege()
            ? addressViewHeight * 2 : addressViewHeight;
        addressesContainer.setLayoutParams(layoutParams);
        addressesContainer.requestLayout();
      }
    }
  }

  /**
   * Snaps to the height matching the current privilege state, without animation.
   */
  public void updateLayoutHeight() {
    if (OrderProvider.getInstance().canUsePrivilege()) {
      expandHeight();
    } else {
      collapseHeight();
    }
  }

  /**
   * SELECTING_DEPARTURE_ADDRESS routes to the departure row and any other type to the arrival
   * block; a null displayingType throws here.
   */
  public void setLoading(boolean loading) {
    if (displayingType.equals(AddressTarget.SELECTING_DEPARTURE_ADDRESS)) {
      departureAddressView.setLoadingIndicator(loading);
    } else {
      arrivalAddressViews.setLoadingIndicator(loading);
    }
  }

  /**
   * Arrival removal is reported to the listener as a selection change.
   */
  @Override
  public void onAddressRemoved() {
    setDepartureActive(false);
    if (listener != null) {
      listener.onSelectionChanged();
    }
  }

  @Override
  public void onStopsEditRequested() {
    if (listener != null) {
      listener.onRoundTripCreated();
    }
  }

  public void refreshDepartureView() {
    if (departureAddressView != null) {
      departureAddressView.updateContent();
    }
  }

  /**
   * With privilege and a height below 120 dp, it asks the listener to expand from 60 to 120 dp and
   * attach the arrival listener at the end. Without privilege and above 60 dp, it animates a
   * collapse when canShowArrivalAddresses allows, otherwise collapses instantly. With no listener
   * nothing happens, so a 120 dp view without privilege stays at 120 dp.
   */
  public void expandHeightAnimated() {
    if (OrderProvider.getInstance().canUsePrivilege()) {
      if (getMeasuredHeight() < ScreenUtils.dpToPx(120)) {
        if (listener != null) {
          listener.onExpandAnimation(
              arrivalAddressViews,
              addressesContainer,
              this,
              departureAddressView.getDividers(),
              ScreenUtils.dpToPx(60),
              ScreenUtils.dpToPx(120),
              this::attachArrivalListener);
        }
      }
    } else if (getMeasuredHeight() > ScreenUtils.dpToPx(60) && listener != null) {
      if (canShowArrivalAddresses()) {
        listener.onCollapseAnimation(
            arrivalAddressViews,
            addressesContainer,
            this,
            departureAddressView.getDividers(),
            ScreenUtils.dpToPx(60),
            this::detachArrivalListener);
      } else {
        collapseHeight();
      }
    }
  }

  @Override
  public void onArrivalEditRequested() {
    if (listener != null) {
      listener.onAddressesShown();
    }
  }

  @Override
  public void onStopAdded() {
    setDepartureActive(false);
    if (listener != null) {
      listener.onLastAddressSelected();
    }
  }

  /**
   * The type is stored before the switch, so unhandled types are kept and later steer setLoading,
   * but they return early without touching views. Both handled cases point SavedAddressesProvider
   * at the matching address and clear the departure loading indicator.
   */
  public void setDisplayingType(AddressTarget type) {
    this.displayingType = type;
    switch (type) {
      case SELECTING_DEPARTURE_ADDRESS:
        SavedAddressesProvider.getInstance().setHolder(AddressFocus.DEPARTURE);
        setDepartureActive(true);
        arrivalAddressViews.clearSelection();
        break;
      case SELECTING_ARRIVAL_ADDRESS:
        SavedAddressesProvider.getInstance().setHolder(AddressFocus.ARRIVAL);
        setDepartureActive(false);
        arrivalAddressViews.updateContent();
        break;
      default:
        return;
    }
    departureAddressView.setLoadingIndicator(false);
  }

  public void setListener(AddressesListener listener) {
    this.listener = listener;
  }

  public void setNeedAnimation(boolean enabled) {
    this.needAnimation = enabled;
  }

  /**
   * The animation callbacks get the views to resize, the dividers and pixel heights. The end
   * listener they receive is what attaches or detaches the arrival listener, so an animation that
   * never finishes leaves it unchanged.
   */
  public interface AddressesListener {
    void onRoundTripCreated();

    void refreshView();

    void onExpandAnimation(View arrivalView, View containerView, View rootView, View[] dividers, int collapsedHeight, int expandedHeight, PropertyAnimation.EndListener animationListener);

    void onSelectionChanged();

    void onEntranceRequested();

    void onCollapseAnimation(View arrivalView, View containerView, View rootView, View[] dividers, int collapsedHeight, PropertyAnimation.EndListener animationListener);

    void onAddressesShown();

    void onLastAddressSelected();

    boolean isAnimationEnabled();
  }
}
