package ru.zenrenix.taxophone.view.view.main_menu;

import android.view.View;
import android.view.ViewGroup;

import app.tracking.CrewTypesCache;

import model.MenuScreen;
import app.map.model.OrderScreen;

import app.order.OrderProvider;

import ui.special_transport.RequirementsCallbacks;
import ui.special_transport.RequirementsListView;
import ui.special_transport.JaldaToRequestView;
import ui.special_transport.JaldaToView;
import ui.special_transport.WebMenuView;
import ui.special_transport.WorkTypesListView;

import com.google.android.material.tabs.TabLayout;

import java.util.Queue;

import app.menu2.MainMenuPanelAnimator;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.view.fragments.StopListFragment;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;

import sequencing.AnimationSequencer;

import state.HeightHolder;

import widgets.BaseCrewTypesPager;
import widgets.BaseView;

public class MainMenuView extends BaseView implements
        MenuAddressesView.AddressesListener,
        TabsAndButtonView.Listener,
        CrewTypesMenuView.Listener,
        PaymentOptionsMenuView.MenuListener,
        MenuSelectRequirementsView.MenuListener,
        JaldaToRequestView.JaldaToListener,
        JaldaToView.Listener,
        WorkTypesListView.Listener,
        BaseCrewTypesPager.CrewGroupListener,
        PagerView.MenuListener,
        MenuSelectRequirementsListView.RequirementsListListener,
        MenuSelectPreOrderView.OrderChangeListener,
        PaymentMenuView.Listener,
        AdditionalRequirementView.AdditionalViewListener,
        MenuCommentView.CommentListener,
        MenuTrackListView.MenuTrackListener,
        PhoneToDialView.OnDoneActionListener,
        RequirementsListView.ListCallback,
        CrewTypeSelectView.CrewTypeSelectListener,
        WebMenuView.CloseListener,
        RequirementsCallbacks.Listener,
        SelectCrewListView.SelectCrewListener,
        MenuBonusView.MenuBonusListener,
        PromoCodeMenuView.Listener,
        MenuActionListener,
        MenuPreScreenView.PreScreenListener,
        MenuComboAddressesView.AddressesListener,
        EntranceCommentView.EntranceCommentListener,
        RequestAmountView.AmountListener,
        AuctionAmountView.AuctionAmountListener,
        StopListFragment.StopListCallback,
        StopDetailView.ScrollListener {

    private final HeightHolder appState = HeightHolder.create();

    private AnimationSequencer orderStateHelper;
    private MainMenuPanelAnimator crewGroupState;

    private TabLayout tabLayout;
    private View contentView;
    private ViewGroup addressContainer, additionalViewContainer;
    private ViewGroup mainContainer;
    private InterceptableFrameLayout mainViewContainer;
    private ViewGroup crewTypesViewContainer;

    private TabsAndButtonView bottomMenuView;
    private MenuAddressesView addressSelectionView;
    private CrewTypesMenuView crewTypesView;
    private PaymentMenuView addressesView;
    private AdditionalRequirementView addressView;
    private WebMenuView partnerView;
    private JaldaToRequestView busView;
    private RouteStopsView stopsView;
    private SelectCrewListView busesView;
    private MenuBonusView bonusView;
    private PromoCodeMenuView codeInputView;
    private PagerView pagerView;
    private MenuPreScreenView preScreenView;
    private RequestAmountView commentView2;

    private MainMenuActions listener;
    private ScreenNavigator addressQueueProvider;

    private OrderScreen previousDisplayingType;
    private OrderScreen displayingType;

    private boolean auctionMode;
    private boolean buttonsFixed = false;

    private class MainMenuStateHandler {
        /**
        * Показывает выбор экипажей: с анимацией, если она включена, иначе сразу.
        */
        private void showCrews() {
            if (isAnimationEnabled()) {
                setWhiteBackground();
                hideAnchorIfDraggableVisible();
                showDraggableContainer();

                // The fade is created with false here, while the other transitions pass true. The
                // crew screen therefore fades the opposite way from the partner, invoice, stops
                // and selection screens.
                Queue firstQueue = crewGroupState.createFadeAnimation(false, null);
                Queue secondQueue = crewGroupState.getQueueForState(OrderScreen.BUS_SELECTED,
                        () -> onBusSelectedStart(),
                        () -> onBusSelectedEnd());
                Queue thirdQueue = addressQueueProvider.getCrewSelectionQueue();
                // The state queue is passed first, the fade queue second and the panel queue last.
                // Every transition in this class uses that argument order, so keep it when adding
                // a new one.
                orderStateHelper.play(secondQueue, firstQueue, thirdQueue);
            } else {
                // This is the branch without animation. It sets directly the end layout that the
                // animated queues would otherwise reach: the main frame is emptied, and the
                // additional container and bottom menu are pinned to the normal_margin height.
                showDraggableContainer();
                setWhiteBackground();
                hideAnchorIfDraggableVisible();

                removeViewFromContainer(R.id.main_view_container);

                // The dimension is in pixels and is truncated to int. For example, 16.8 px becomes
                // 16.
                int animatedHeight = (int) getContext().getResources().getDimension(R.dimen.normal_margin);
                ViewAnimUtils.setHeight(additionalViewContainer, animatedHeight);
                ViewAnimUtils.setHeight(bottomMenuView, animatedHeight);
                ViewAnimUtils.setHeightWrapContent(mainViewContainer);

                addViewToContainer(R.id.crew_types_view_container, crewTypesView);

                // The bottom menu is attached only once. Its additional group is hidden before it
                // is added, so the group is not shown as part of the crew screen.
                if (!isViewInContainer(R.id.bottom_view_container, bottomMenuView)) {
                    bottomMenuView.getAdditionalGroup().setVisibility(View.GONE);
                    addViewToContainer(R.id.bottom_view_container, bottomMenuView);
                }

                // The listener may be unset. Both calls are skipped in that case, but the crew
                // state and divider below still change.
                if (listener != null) listener.clearSelection();
                if (listener != null) listener.showPaymentOptions(MenuScreen.MAIN_SCREEN_CREWS);
                setCrewSelectable(true);

                // The panel animator is told the state directly, because no queue runs to set it
                // in this branch.
                crewGroupState.setState(OrderScreen.BUS_SELECTED);

                crewTypesView.getTopDivider().setVisibility(View.INVISIBLE);
            }
        }

        private void hideAddressContainer() {
            addressContainer.setVisibility(View.GONE);
        }

        /**
        * Показывает веб-панель в режиме @link WebMenuView.WorkMode#PARTNER_CREW_TYPE.
        * Если анимация включена, переход к панели партнёрского экипажа выполняется с анимацией.
        */
        private void showPartnerCrewTypes() {
            setWhiteBackground();
            hideDraggableIfVisible();

            // The work mode is set even when the partner view is already shown. Re-entering only
            // switches the mode and does not start a new transition.
            partnerView.setWorkMode(WebMenuView.WorkMode.PARTNER_CREW_TYPE);
            if (!isViewInContainer(R.id.main_view_container, partnerView)) {

                if (isAnimationEnabled()) {
                    Queue firstQueue;
                    // The pre-screen fades out only when leaving a screen where it is visible
                    // (nothing selected or an address being chosen). From any other screen an
                    // empty queue keeps the three-queue call shape.
                    if (displayingType == OrderScreen.NOTHING_SELECTED
                            || displayingType == OrderScreen.SELECTING_DEPARTURE_ADDRESS
                            || displayingType == OrderScreen.SELECTING_ARRIVAL_ADDRESS) {

                        // The alpha is reset before the fade is built, so the fade always starts
                        // from the restored value and not from a partial one left by an earlier
                        // transition.
                        resetPreScreenAlpha();
                        firstQueue = crewGroupState.createFadeAnimation(true, null);
                    } else {
                        firstQueue = crewGroupState.getEmptyQueue();
                    }

                    Queue secondQueue = crewGroupState.getQueueForState(OrderScreen.FRAME_PARTNER,
                            null,
                            () -> onFramePartnerEnd());

                    Queue thirdQueue = addressQueueProvider.getPartnerQueue();
                    orderStateHelper.play(secondQueue, firstQueue, thirdQueue);
                } else {
                    addViewToContainer(R.id.main_view_container, partnerView);
                }
            }
        }

        /**
        * Удаляет все представления из `mainViewContainer` и возвращает высоту контейнеров
        * `crewTypesViewContainer` и `additionalViewContainer`.
        */
        private void resetMainFrame() {
            // This removes every child of the main frame, whichever screen put it there. The
            // callers then add the next view.
            mainViewContainer.removeAllViews();
            ViewAnimUtils.setHeightWrapContent(crewTypesViewContainer);
            ViewAnimUtils.setHeightWrapContent(additionalViewContainer);

            // Only these screens use the draggable container after the reset. Other screens leave
            // its visibility as it was.
            if (displayingType == OrderScreen.SELECTING_CREW_TYPE
                    || displayingType == OrderScreen.BECOME_DRIVER
                    || displayingType == OrderScreen.OFFER)
                showDraggableContainer();

            if (crewGroupState.isSpecialModeEnabled())
                bottomMenuView.getAdditionalGroup().setVisibility(View.VISIBLE);
        }

        /**
        * С анимацией переходит к вводу суммы счёта.
        */
        private void showInvoiceAmount() {
            setWhiteBackground();
            showDraggableContainer();

            // The invoice screen always fades, and it does not check whether the view is already
            // attached. Calling it twice plays the transition twice.
            Queue firstQueue = crewGroupState.createFadeAnimation(true, null);
            Queue secondQueue = crewGroupState.getQueueForState(OrderScreen.INVOICE_AMOUNT,
                    () -> onInvoiceAmountStart(MainMenuView.this),
                    () -> onInvoiceAmountEnd());

            Queue thirdQueue = addressQueueProvider.getInvoiceAmountQueue();
            orderStateHelper.play(secondQueue, firstQueue, thirdQueue);
        }

        /**
        * Возвращает на основной экран панель адресов, нижнее меню и, если они доступны, типы экипажей.
        */
        private void restoreMainScreen() {
            crewTypesView.setVisibility(View.VISIBLE);
            bottomMenuView.setVisibility(View.VISIBLE);

            addViewToContainer(R.id.main_view_container, addressSelectionView);
            // The additional group may still be partly faded from an earlier animation. Its alpha
            // is restored to 1 only when special mode is on.
            if ((crewGroupState.isSpecialModeEnabled()) && bottomMenuView.getAdditionalGroup().getAlpha() < 1)
                bottomMenuView.getAdditionalGroup().setAlpha(1);

            // Crew types are attached only when available and not already present, which avoids
            // adding the same view twice.
            if (crewGroupState.isCrewTypesAvailable() && !isViewInContainer(R.id.crew_types_view_container, crewTypesView))
                addViewToContainer(R.id.crew_types_view_container, crewTypesView);

            if (displayingType == OrderScreen.BUS_SELECTED ||
                    displayingType == OrderScreen.NOTHING_SELECTED)
                showAnchorIfDraggableVisible();

            // The null check guards only this call; the line above has already dereferenced
            // bottomMenuView.
            if (displayingType == OrderScreen.AUCTION && bottomMenuView != null)
                bottomMenuView.setFooterProgress(auctionMode);


            crewTypesView.getTopDivider().setVisibility(View.VISIBLE);
        }

        /**
        * Отображает панель партнеров с сайтом, а также скрывает иконку для перетаскивания основной рабочей области.
        */
        private void showOfferSite() {
            setWhiteBackground();

            hideDraggableIfVisible();

            partnerView.setWorkMode(WebMenuView.WorkMode.OFFER_SITE);
            // The offer site has no crew type, so any type left from partner mode is cleared.
            partnerView.setCrewType(null);

            if (!isViewInContainer(R.id.main_view_container, partnerView)) {

                if (isAnimationEnabled()) {
                    Queue firstQueue;
                    // Unlike the partner screens, the offer screen fades the pre-screen only from
                    // the nothing-selected screen.
                    if (displayingType == OrderScreen.NOTHING_SELECTED) {
                        resetPreScreenAlpha();
                        firstQueue = crewGroupState.createFadeAnimation(true, null);
                    } else {
                        firstQueue = crewGroupState.getEmptyQueue();
                    }

                    Queue secondQueue = crewGroupState.getQueueForState(OrderScreen.OFFER,
                            null,
                            () -> onOfferEnd());

                    Queue thirdQueue = addressQueueProvider.getPartnerQueue();
                    orderStateHelper.play(secondQueue, firstQueue, thirdQueue);
                } else {
                    addViewToContainer(R.id.main_view_container, partnerView);
                }
            }
        }

        /**
        * Устанавливает видимость поля `addressContainer` в значение `View.GONE`.
        */
        private void hideOfferContainer() {
            addressContainer.setVisibility(View.GONE);
        }

        /**
        * Устанавливает панель "Партнеры" в качестве основной панели просмотра.
        */
        private void showPartnerScreen() {
            setWhiteBackground();

            hideDraggableIfVisible();

            partnerView.setWorkMode(WebMenuView.WorkMode.PARTNER_CREW_TYPE);
            if (!isViewInContainer(R.id.main_view_container, partnerView)) {

                if (isAnimationEnabled()) {
                    Queue firstQueue;
                    if (displayingType == OrderScreen.NOTHING_SELECTED
                            || displayingType == OrderScreen.SELECTING_DEPARTURE_ADDRESS
                            || displayingType == OrderScreen.SELECTING_ARRIVAL_ADDRESS) {

                        resetPreScreenAlpha();
                        firstQueue = crewGroupState.createFadeAnimation(true, null);
                    } else {
                        firstQueue = crewGroupState.getEmptyQueue();
                    }

                    // The partner screen hides the list when the transition starts and resets the
                    // bottom panel when it ends. This differs from the frame-partner variant,
                    // which acts only at the end.
                    Queue secondQueue = crewGroupState.getQueueForState(OrderScreen.PARTNER,
                            () -> hideListWhenNothingSelected(),
                            () -> resetBottomPanel());

                    Queue thirdQueue = addressQueueProvider.getPartnerQueue();
                    orderStateHelper.play(secondQueue, firstQueue, thirdQueue);
                } else {
                    addViewToContainer(R.id.main_view_container, partnerView);
                }
            }
        }

        private void hideRouteContainer() {
            addressContainer.setVisibility(View.GONE);
        }

        /**
        * Показывает панель бонусов, если предыдущий экран был выбором бонуса, иначе панель промокода.
        * Анимированный переход выполняется только при оплате картой или при удалённом заказе в особом режиме.
        */
        private void showBusSelection(OrderScreen state, View captionView) {
            setWhiteBackground();
            showDraggableContainer();

            // The bonus view is chosen only when the previous screen was bonus selection. Any
            // other previous screen gives the promo code view, and this choice decides whether the
            // transition is needed at all.
            BaseView contentView = (previousDisplayingType == OrderScreen.BONUS_SELECT)
                    ? bonusView
                    : codeInputView;

            if (!isViewInContainer(R.id.main_view_container, contentView)) {

                Queue firstQueue, secondQueue;

                // The animated path runs only when payment is on card, or when remote ordering and
                // special mode are both on. In any other case the method returns without attaching
                // anything.
                if (isAnimationEnabled()) {
                    if (OrderProvider.getInstance().isPaymentOnCard()) {
                        ViewAnimUtils.setHeightWrapContent(additionalViewContainer);
                        if (!isViewInContainer(R.id.bottom_view_container, bottomMenuView)) {
                            bottomMenuView.getAdditionalGroup().setVisibility(View.GONE);
                            addViewToContainer(R.id.bottom_view_container, bottomMenuView);
                        }

                        firstQueue = crewGroupState.getQueueForState(state,
                                () -> refreshMenuLayoutOnShowPlaceholder(),
                                () -> hideAdditionalGroupOnDismiss());

                        // The pre-screen alpha is reset only when the address container is hidden.
                        // When it is visible, a fade is built instead, so one of the two always
                        // prepares the next step.
                        if (addressContainer.getVisibility() != View.VISIBLE)
                            resetPreScreenAlpha();

                        secondQueue = (addressContainer.getVisibility() != View.VISIBLE)
                                ? crewGroupState.getEmptyQueue()
                                : crewGroupState.createFadeAnimation(true, null);
                    } else if (OrderProvider.getInstance().isRemoteOrderEnabled() && crewGroupState.isSpecialModeEnabled()){
                        if (addressContainer.getVisibility() != View.VISIBLE)
                            resetPreScreenAlpha();

                        if (!isViewInContainer(R.id.bottom_view_container, bottomMenuView)) {
                            bottomMenuView.getAdditionalGroup().setVisibility(View.GONE);
                            addViewToContainer(R.id.bottom_view_container, bottomMenuView);
                        }

                        secondQueue = addressContainer.getVisibility() != View.VISIBLE
                                ? crewGroupState.getEmptyQueue()
                                : crewGroupState.createFadeAnimation(true, null);

                        // The remote branch builds the state queue after the fade, but play still
                        // receives the state queue first.
                        firstQueue = crewGroupState.getQueueForState(state,
                                () -> refreshMenuLayoutOnHide(MainMenuView.this),
                                () -> onBonusRemoteEnd());
                    } else {
                        return;
                    }
                    orderStateHelper.play(firstQueue, secondQueue, addressQueueProvider.getBusQueue(captionView));
                } else {
                    // Without animation the caption view is attached directly, not the bonus or
                    // promo view checked above.
                    addViewToContainer(R.id.main_view_container, captionView);
                }
            }
        }

        /**
        * Очищает основной контейнер. Для экранов типов экипажей, партнёров, водителя и предложений
        * показывает перетаскиваемый контейнер, для экранов требований, оплаты и предварительного заказа
        * включает разделитель нижнего меню.
        */
        private void hideForState() {
            // This clears the frame like resetMainFrame but leaves the crew types container height
            // untouched.
            mainViewContainer.removeAllViews();
            ViewAnimUtils.setHeightWrapContent(additionalViewContainer);

            // The frame-partner and partner screens also restore the draggable container here.
            // resetMainFrame does not include them.
            if (displayingType == OrderScreen.SELECTING_CREW_TYPE
                    || displayingType == OrderScreen.PARTNER
                    || displayingType == OrderScreen.BECOME_DRIVER
                    || displayingType == OrderScreen.OFFER
                    || displayingType == OrderScreen.FRAME_PARTNER) {
                showDraggableContainer();
            } else if (displayingType == OrderScreen.SELECTING_REQUIREMENTS
                    || displayingType == OrderScreen.SELECTING_PAYMENT_OPTIONS
                    || displayingType == OrderScreen.SELECTING_PRE_ORDER_TIME) {
                // The requirements, payment and pre-order screens need the footer separator turned
                // back on after the frame is cleared.
                bottomMenuView.setFooterSeparatorVisible(true);
            }
        }

        private void showMenuSelection(OrderScreen state, View captionView) {
            setWhiteBackground();

            showDraggableContainer();

            // The caption view is set before the containment check, so an already shown panel
            // still gets the new caption.
            addressView.setAdditionalView(captionView);

            if (!isViewInContainer(R.id.main_view_container, addressView)) {

                Queue firstQueue, secondQueue;

                if (isAnimationEnabled()) {
                    if (OrderProvider.getInstance().isPaymentOnCard()) {
                        ViewAnimUtils.setHeightWrapContent(additionalViewContainer);
                        firstQueue =
                                crewGroupState.getQueueForState(state,
                                        () -> showMainScreenAfterDismiss(),
                                        () -> showIndicatorIfNeeded());

                        // A visible address container means no pre-screen fade is needed.
                        // Otherwise the alpha is reset and faded in.
                        if (addressContainer.getVisibility() == View.VISIBLE) {
                            secondQueue = crewGroupState.getEmptyQueue();
                        } else {
                            resetPreScreenAlpha();
                            secondQueue = crewGroupState.createFadeAnimation(true, null);
                        }
                    } else if (OrderProvider.getInstance().isRemoteOrderEnabled() && crewGroupState.isSpecialModeEnabled()) {
                        // Remote special mode never fades here, even when the address container is
                        // hidden.
                        secondQueue = crewGroupState.getEmptyQueue();

                        firstQueue =
                                crewGroupState.getQueueForState(state,
                                        () -> refreshMenuLayoutOnShow(MainMenuView.this),
                                        () -> hideStopsList());
                    } else {
                        return;
                    }
                    orderStateHelper.play(firstQueue, secondQueue, addressQueueProvider.getCrewGroupQueue());
                } else {
                    addViewToContainer(R.id.main_view_container, addressView);
                }
            }
        }

        /**
        * Показывает основной экран без анимации: панель адресов, нижнее меню и, если они доступны, типы экипажей.
        */
        private void showMainScreen() {
            // Availability is checked twice: once for visibility and once for attaching or
            // removing the container child.
            if (crewGroupState.isCrewTypesAvailable())
                crewTypesView.setVisibility(View.VISIBLE);
            bottomMenuView.setVisibility(View.VISIBLE);

            addViewToContainer(R.id.main_view_container, addressSelectionView);

            if (crewGroupState.isCrewTypesAvailable())
                addViewToContainer(R.id.crew_types_view_container, crewTypesView);
            else
                removeViewFromContainer(R.id.crew_types_view_container);

            if (crewGroupState.isAdditionalGroupAvailable())
                bottomMenuView.getAdditionalGroup().setVisibility(View.VISIBLE);

            // The screen corner radius is reused as the bottom separator height. The value is
            // truncated to int pixels.
            int cornerRadius = (int) getResources().getDimension(R.dimen.screen_default_corner_radius);
            ViewAnimUtils.setHeight(bottomMenuView.getBottomSeparator(), cornerRadius);
            bottomMenuView.getBottomSeparator().setAlpha(1);
        }

        /**
        * С анимацией переходит к выбору конкретного экипажа.
        */
        private void showSelectCrew() {
            setWhiteBackground();
            showDraggableContainer();

            // The bus filter is turned on before the crew list transition starts.
            crewTypesView.setNeedToFilterBuses(true);

            // The transition runs only when the crew list is not shown yet, so repeated calls do
            // nothing.
            if (!isViewInContainer(R.id.main_view_container, busesView)) {
                resetPreScreenAlpha();
                ViewAnimUtils.setHeightWrapContent(additionalViewContainer);
                bottomMenuView.prepareForCrewSelection();

                Queue firstQueue = crewGroupState.createFadeAnimation(true, null);
                Queue secondQueue = crewGroupState.getQueueForState(OrderScreen.SELECTING_CREW,
                        () -> onSelectingCrew());

                Queue thirdQueue = addressQueueProvider.getCrewListQueue();
                orderStateHelper.play(secondQueue, firstQueue, thirdQueue);
            }
        }

        /**
        * Возвращает высоту контейнеров типов экипажей и дополнительного, показывает якорь на экранах
        * выбора машины и без выбора, а на экране аукциона обновляет прогресс нижнего меню.
        */
        private void clearPanels() {
            ViewAnimUtils.setHeightWrapContent(crewTypesViewContainer);
            ViewAnimUtils.setHeightWrapContent(additionalViewContainer);

            if (displayingType == OrderScreen.BUS_SELECTED ||
                    displayingType == OrderScreen.NOTHING_SELECTED)
                showAnchorIfDraggableVisible();

            if (displayingType == OrderScreen.AUCTION && bottomMenuView != null)
                bottomMenuView.setFooterProgress(auctionMode);
        }

        private void showStopsList() {
            setWhiteBackground();

            // The main container is collapsed to zero height before the stops transition. The end
            // callback restores the panels.
            ViewAnimUtils.setHeightZero(mainContainer);
            showDraggableContainer();
            showAnchorIfDraggableVisible();

            // Coming from route selection needs no fade, so the fade and the alpha reset are both
            // skipped in that case.
            Queue firstQueue = displayingType == OrderScreen.SELECTING_ROUTE
                    ? crewGroupState.getEmptyQueue()
                    : crewGroupState.createFadeAnimation(true, null);

            if (displayingType != OrderScreen.SELECTING_ROUTE) resetPreScreenAlpha();
            Queue secondQueue = crewGroupState.getQueueForState(OrderScreen.SHOW_STOPS_LIST,
                    () -> hideBottomAndSecondary(),
                    () -> showAllPanels());

            Queue thirdQueue = addressQueueProvider.getRouteQueue();
            orderStateHelper.play(secondQueue, firstQueue, thirdQueue);
        }

        private void showAddingComment() {
            crewTypesView.setVisibility(View.GONE);

            if (crewGroupState.isSpecialModeEnabled()
                    && (displayingType == OrderScreen.ADDING_COMMENT
                    || displayingType == OrderScreen.ADDING_PHONE
                    || displayingType == OrderScreen.CODE_INPUT
                    || displayingType == OrderScreen.BONUS_SELECT)) {

                // The additional group becomes visible at zero height, so it takes no space until
                // its height is changed.
                ViewAnimUtils.setHeightZero(bottomMenuView.getAdditionalGroup());
                bottomMenuView.getAdditionalGroup().setVisibility(View.VISIBLE);
            }

            setupAuctionControls();
        }

        private void showRouteSelection() {
            // When returning from the stops list, the draggable container stays as it is.
            if (displayingType != OrderScreen.SHOW_STOPS_LIST)
                hideDraggableIfVisible();

            OrderProvider orderProvider = OrderProvider.getInstance();
            CrewTypesCache crewTypesCache = CrewTypesCache.getInstance();

            if (!isViewInContainer(R.id.main_view_container, stopsView)) {
                if (isAnimationEnabled()) {

                    if (displayingType != OrderScreen.SHOW_STOPS_LIST)
                        resetPreScreenAlpha();

                    Queue firstQueue = crewGroupState.getQueueForState(OrderScreen.SELECTING_ROUTE,
                            () -> onRouteSelectingStart(),
                            () -> onRouteSelectingEnd());

                    // The crew types are hidden only through the fade callback. When coming from
                    // the stops list nothing fades, so they are not hidden there.
                    Queue secondQueue = displayingType == OrderScreen.SHOW_STOPS_LIST
                            ? crewGroupState.getEmptyQueue()
                            : crewGroupState.createFadeAnimation(true, () -> hideCrewTypes());

                    orderStateHelper.play(firstQueue, secondQueue, addressQueueProvider.getStopsQueue());
                } else {
                    addViewToContainer(R.id.main_view_container, getCrewGroupDetailView());

                    // With remote ordering and neither normal nor delivery selected, the indicator
                    // is hidden. Every other combination shows it.
                    if (orderProvider.isRemoteOrderEnabled() && !crewTypesCache.isNormalOrDeliverySelected()) {
                        setIndicatorVisibility(View.GONE);
                    } else {
                        setIndicatorVisibility(View.VISIBLE);
                    }
                }
            } else {
                // When the stops view is already shown, only the indicator and scroll state are
                // refreshed. No transition runs, and nothing changes unless normal or delivery is
                // selected.
                if (crewTypesCache.isNormalOrDeliverySelected()) {
                    setIndicatorVisibility(View.VISIBLE);
                    onScrollPositionChanged(false, false);
                }
            }
        }

        private void showCommentPanel() {
            if (crewGroupState.isSpecialModeEnabled()
                    && (displayingType == OrderScreen.ADDING_COMMENT
                    || displayingType == OrderScreen.ADDING_PHONE)) {

                bottomMenuView.getAdditionalGroup().setVisibility(View.VISIBLE);
            }
        }

        /**
        * Определяет состояние, в котором находится экран, и вызывает соответствующие методы UI для отображения элементов.
        */
        private void updateForStateChange() {
            // The payment panel is placed only when there are several options. With one option it
            // keeps its current visibility and parent.
            if (crewGroupState.hasMultipleOptions()) {
                if (displayingType == OrderScreen.ADDING_COMMENT
                        || displayingType == OrderScreen.ADDING_PHONE) {
                    ViewAnimUtils.setHeightZero(addressesView);
                    addressesView.setVisibility(View.VISIBLE);
                } else if (displayingType == OrderScreen.SELECTING_CREW_TYPE) {
                    // It is kept INVISIBLE rather than GONE, so it remains in the layout while
                    // hidden.
                    addressesView.setVisibility(View.INVISIBLE);
                    ViewAnimUtils.setHeightZero(mainContainer);
                } else {
                    addressesView.setVisibility(View.INVISIBLE);
                    addViewToContainer(R.id.crew_types_view_container, addressesView);
                }
            }

            showDraggableContainer();

            // The invoice screen collapses the container and panel to zero height first, so the
            // panel is attached without taking space before the animation expands it.
            if (displayingType == OrderScreen.INVOICE_AMOUNT) {
                ViewAnimUtils.setHeightZero(crewTypesViewContainer);
                ViewAnimUtils.setHeightZero(addressesView);

                if (!isViewInContainer(R.id.crew_types_view_container, addressesView))
                    addViewToContainer(R.id.crew_types_view_container, addressesView);
            }

            setupAuctionControls();

            // The comment and phone screens need the additional container back at wrap-content
            // height.
            if (displayingType == OrderScreen.ADDING_COMMENT
                    || displayingType == OrderScreen.ADDING_PHONE) {

                ViewAnimUtils.setHeightWrapContent(additionalViewContainer);
            }
        }

        /**
        * Делает `addressesView` видимой и обновляет её.
        */
        private void showCrewGroupPanel() {
            addressesView.setVisibility(View.VISIBLE);
            addressesView.refresh();
        }
    }

}
