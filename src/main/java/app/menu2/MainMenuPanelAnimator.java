/*
 * Builds queues of animation steps that move a stack of panel containers (top, main, crew types,
 * bottom, draggable) from the screen they show now to a requested OrderScreen. getQueueForState
 * picks one of three families of transitions from global order settings: transport destinations,
 * card payment, or remote ordering. The family's builder switches on the target screen and, often,
 * on the screen held in state, which it overwrites only after the queue is built. Each queue holds
 * up to three AnimationGroup steps, usually fade-out, resize and fade-in, and each step is paired
 * through getEndListener with the caller's callbacks and the step's index. Start and end heights
 * come from the views' current measurements and from dimension resources at build time, so a queue
 * reflects the layout at the moment it was made. The inner transition classes share this object's
 * views, state and inherited sizes, and some of their builders delegate to another family.
 */
package app.menu2;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import app.animation.AnimationGroup;
import app.animation.BaseAnimator;

import app.map.model.OrderScreen;

import app.order.OrderProvider;

import app.transport.special.JaldaToService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import app.orders2.PaymentController;

import requirements.RequirementsRepository;

import app.tracking.CrewTypesCache;

import app.format.ScreenUtils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimation;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.view.view.main_menu.CrewTypesMenuView;
import ru.zenrenix.taxophone.view.view.main_menu.PaymentMenuView;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView;

/**
 * Relies on the inherited resources, containerHeight, headerHeight and getEndListener, which every
 * builder below reads at the moment it runs.
 */
public class MainMenuPanelAnimator extends BaseAnimator {

    /**
     * Lengths handed to ViewAnimUtils.createAnimator: DURATION for nearly every step,
     * SLOW_DURATION only for fade-ins of the two nothing-selected transitions, FADE_DURATION only
     * in createFadeAnimation.
     */
    private static final int DURATION = 150;
    private static final int SLOW_DURATION = 300;
    private static final int FADE_DURATION = 400;

    /**
     * View whose bottom margin the bus transitions animate; set from outside through
     * setSelectedView and skipped while null.
     */
    private View selectedView;

    /**
     * All five are looked up by id under the root given to the constructor; the builders call
     * methods on them with no null check, so the layout passed in must contain every id.
     */
    private final View draggableContainer;
    private final ViewGroup topViewContainer;
    private final ViewGroup mainViewContainer;
    private final ViewGroup crewTypesViewContainer;
    private final ViewGroup bottomViewContainer;

    /**
     * One helper per family of transitions; as inner classes they read this object's views and
     * state directly, and some builders in one family return another family's queue.
     */
    private final AutoTransitions autoTransitions;
    private final CrewTransitions crewTransitions;
    private final TransportTransitions transportTransitions;

    /**
     * Panels handed in by the caller; bottomPanel also supplies the additional group, bottom
     * separator and buttons height that many of the heights below are built from.
     */
    private final MainMenuView bottomPanel;
    private final PaymentMenuView footerPanel;
    private final CrewTypesMenuView crewTypesPanel;

    /**
     * Screen the panel was last moved to. Every builder reads it as the screen being left, and the
     * three mode builders overwrite it only after their builder returns; it starts at
     * NOTHING_SELECTED.
     */
    private OrderScreen state = OrderScreen.NOTHING_SELECTED;
    /**
     * Last queue returned by getQueueForState, kept so getCurrentQueue and getRunningAnimation can
     * report on it; null before the first call and after any transition whose builder answered
     * null.
     */
    private Queue currentQueue;

    /**
     * Only wires views and creates the helpers; no measuring happens here, so the views may not
     * yet be laid out when this runs.
     */
    public MainMenuPanelAnimator(ViewGroup rootContainer, MainMenuView mainMenuView,
                                 PaymentMenuView paymentMenuView, CrewTypesMenuView crewTypesView) {
        draggableContainer = rootContainer.findViewById(R.id.draggable_container);
        topViewContainer = rootContainer.findViewById(R.id.top_view_container);
        mainViewContainer = rootContainer.findViewById(R.id.main_view_container);
        crewTypesViewContainer = rootContainer.findViewById(R.id.crew_types_view_container);
        bottomViewContainer = rootContainer.findViewById(R.id.bottom_view_container);

        bottomPanel = mainMenuView;
        footerPanel = paymentMenuView;
        crewTypesPanel = crewTypesView;

        autoTransitions = new AutoTransitions();
        crewTransitions = new CrewTransitions();
        transportTransitions = new TransportTransitions();
    }

    /**
     * Asks the crew-types cache about types for the current remote-order flag; many builders use
     * the answer to decide whether the crew-types container is faded and collapsed at all.
     */
    public boolean isCrewTypesAvailable() {
        return CrewTypesCache.getInstance().hasCrewTypesWithFlag(
                OrderProvider.getInstance().isRemoteOrderEnabled());
    }

    /**
     * Counts as hidden when the cache holds exactly one crew type and it is marked hidden, or when
     * no crew type fits the current remote-order flag.
     */
    private boolean isCrewTypesHidden() {
        boolean remoteOrderEnabled = OrderProvider.getInstance().isRemoteOrderEnabled();
        return getSingleHiddenCrewType() != null
                || !CrewTypesCache.getInstance().hasCrewTypesWithFlag(remoteOrderEnabled);
    }

    /**
     * Card-payment transitions. The target screen picks the builder, and for options, edit-address
     * and stops-list targets the screen being left narrows the choice. PRE_SCREEN and unmatched
     * previous screens give null; screens not listed give an empty queue.
     */
    private Queue buildAutoModeQueue(OrderScreen newState, PropertyAnimation.EndListener... callbacks) {
        // Read-only view over the varargs array; builders pass it together with each step's index,
        // 0, 1 or 2, to getEndListener, so callers list callbacks in step order.
        List list = Collections.unmodifiableList(Arrays.asList(callbacks));
        Queue queue;
        switch (newState) {
            case SELECTING_ARRIVAL_FROM_SUGGESTED:
            case SELECTING_DEPARTURE_FROM_SUGGESTED:
                queue = autoTransitions.buildSuggestedAddressQueue(list);
                break;
            case NOTHING_SELECTED:
                queue = autoTransitions.buildNothingSelectedQueue(list);
                break;
            case PRE_SCREEN:
                queue = null;
                break;
            case SELECTING_PAYMENT_OPTIONS:
            case SELECTING_PRE_ORDER_TIME:
            case SELECTING_REQUIREMENTS:
                // Options screens entered from the main screen, from an input screen or from the
                // invoice screen each get their own queue; from anywhere else, for example
                // SELECTING_CREW_TYPE, the result is null.
                if (state == OrderScreen.NOTHING_SELECTED) {
                    queue = autoTransitions.buildOptionsFromMainQueue(list);
                } else if (state == OrderScreen.ADDING_COMMENT || state == OrderScreen.ADDING_PHONE
                        || state == OrderScreen.CODE_INPUT || state == OrderScreen.BONUS_SELECT) {
                    queue = autoTransitions.buildOptionsFromInputQueue(list);
                } else if (state == OrderScreen.INVOICE_AMOUNT) {
                    queue = autoTransitions.buildOptionsFromInvoiceQueue(list);
                } else {
                    queue = null;
                }
                break;
            case SELECTING_CREW_TYPE:
                queue = autoTransitions.buildCrewTypeQueue(list);
                break;
            case ADDING_COMMENT:
            case ADDING_PHONE:
            case CODE_INPUT:
            case BONUS_SELECT:
                queue = autoTransitions.buildInputQueue(list);
                break;
            case EDITING_ALL_ADDRESS:
            case ADDING_ENTRANCE:
                // Address editing entered from the main screen, a suggested-address list or an
                // options screen each has a queue; from ADDING_COMMENT, say, the result is null.
                if (state == OrderScreen.NOTHING_SELECTED) {
                    queue = autoTransitions.buildEditAddressFromMainQueue(list);
                } else if (state == OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED
                        || state == OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED) {
                    queue = autoTransitions.buildEditAddressFromSuggestedQueue(list);
                } else if (state == OrderScreen.SELECTING_REQUIREMENTS
                        || state == OrderScreen.SELECTING_PAYMENT_OPTIONS
                        || state == OrderScreen.SELECTING_PRE_ORDER_TIME) {
                    queue = autoTransitions.buildEditAddressFromOptionsQueue(list);
                } else {
                    queue = null;
                }
                break;
            case SELECTING_CREW:
                // Screens below map one to one onto a builder, whatever the screen being left.
                queue = autoTransitions.buildSelectingCrewQueue(list);
                break;
            case BUS_SELECTED:
                queue = autoTransitions.buildBusQueue(list);
                break;
            case INVOICE_AMOUNT:
                queue = autoTransitions.buildInvoiceQueue(list);
                break;
            case BECOME_DRIVER:
                queue = autoTransitions.buildBecomeDriverQueue(list);
                break;
            case AUCTION:
                queue = autoTransitions.buildAuctionQueue(list);
                break;
            case OFFER:
                queue = autoTransitions.buildOfferQueue(list);
                break;
            case SELECTING_ROUTE:
                queue = autoTransitions.buildRouteQueue(list);
                break;
            case SHOW_STOPS_LIST:
                // The stops list opens differently from the route screen than from any other
                // screen, because the route layout leaves a different bottom area to fold away.
                queue = state == OrderScreen.SELECTING_ROUTE
                        ? autoTransitions.buildRouteStopsQueue(list)
                        : autoTransitions.buildStopsListQueue(list);
                break;
            // An empty queue, unlike null, is a transition that simply has no steps;
            // getCurrentQueue treats both the same.
            default:
                queue = new LinkedList<>();
                break;
        }
        // Set only after the switch because the builders above, and the inner builders they call,
        // read state as the screen being left; setting it first would make them compare against
        // the target.
        state = newState;
        return queue;
    }

    /**
     * Remote-order transitions. Unlike the auto variant, options screens animate only in special
     * mode, the crew-type target branches on partner crew and bus selection, and the partner
     * screens have their own queues; route screens reuse the auto family.
     */
    private Queue buildCrewModeQueue(OrderScreen newState, PropertyAnimation.EndListener... callbacks) {
        List list = Collections.unmodifiableList(Arrays.asList(callbacks));
        Queue queue;
        switch (newState) {
            case SELECTING_ARRIVAL_FROM_SUGGESTED:
            case SELECTING_DEPARTURE_FROM_SUGGESTED:
                queue = crewTransitions.buildSuggestedAddressQueue(list);
                break;
            case NOTHING_SELECTED:
                queue = crewTransitions.buildNothingSelectedQueue(list);
                break;
            case SELECTING_PAYMENT_OPTIONS:
            case SELECTING_PRE_ORDER_TIME:
            case SELECTING_REQUIREMENTS:
                // Outside special mode the options targets fall through to an empty queue, because
                // the break below is reached only inside this branch.
                if (isSpecialModeEnabled()) {
                    if (state == OrderScreen.NOTHING_SELECTED) {
                        queue = crewTransitions.buildOptionsFromMainQueue(list);
                    } else if (state == OrderScreen.ADDING_COMMENT || state == OrderScreen.ADDING_PHONE
                            || state == OrderScreen.CODE_INPUT || state == OrderScreen.BONUS_SELECT) {
                        queue = crewTransitions.buildOptionsFromInputQueue(list);
                    } else if (state == OrderScreen.SELECTING_CREW_TYPE) {
                        queue = crewTransitions.buildOptionsFromCrewTypeQueue(list);
                    } else if (state == OrderScreen.INVOICE_AMOUNT) {
                        queue = crewTransitions.buildOptionsFromInvoiceQueue(list);
                    } else {
                        queue = null;
                    }
                    break;
                }
                queue = new LinkedList<>();
                break;
            // Both flags are read once so every branch sees the same values. Trace: from
            // NOTHING_SELECTED with partner crew on but no buses selected, the super-group queue
            // is chosen; with buses selected too, the buses-selected queue.
            case SELECTING_CREW_TYPE: {
                boolean partnerCrewEnabled = isPartnerCrewEnabled();
                boolean crewSelected = isCrewSelected();
                if (state == OrderScreen.NOTHING_SELECTED) {
                    if (!partnerCrewEnabled) {
                        queue = crewTransitions.buildCrewTypeFromMainQueue(list);
                    } else if (!crewSelected) {
                        queue = crewTransitions.buildSuperGroupFromMainQueue(list);
                    } else {
                        queue = crewTransitions.buildBusesSelectedQueue(list);
                    }
                } else if (state == OrderScreen.FRAME_PARTNER || state == OrderScreen.PARTNER) {
                    queue = crewTransitions.buildCrewTypeFromPartnerQueue(list);
                } else if (state != OrderScreen.BUS_SELECTED) {
                    queue = null;
                } else if (!partnerCrewEnabled) {
                    queue = crewTransitions.buildCrewTypeFromBusQueue(list);
                } else if (!crewSelected) {
                    queue = crewTransitions.buildSuperGroupFromBusQueue(list);
                } else {
                    queue = crewTransitions.buildBusesSelectedQueue(list);
                }
                break;
            }
            case ADDING_COMMENT:
            case ADDING_PHONE:
            case CODE_INPUT:
            case BONUS_SELECT:
                queue = crewTransitions.buildInputQueue(list);
                break;
            case EDITING_ALL_ADDRESS:
            case ADDING_ENTRANCE:
                // Unlike the auto variant there is no entry from options screens; those give null
                // here.
                if (state == OrderScreen.NOTHING_SELECTED) {
                    queue = crewTransitions.buildEditAddressFromMainQueue(list);
                } else if (state == OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED
                        || state == OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED) {
                    queue = crewTransitions.buildEditAddressFromSuggestedQueue(list);
                } else {
                    queue = null;
                }
                break;
            case BUS_SELECTED:
                queue = crewTransitions.buildBusQueue(list);
                break;
            case INVOICE_AMOUNT:
                queue = crewTransitions.buildInvoiceQueue(list);
                break;
            case BECOME_DRIVER:
                queue = crewTransitions.buildBecomeDriverQueue(list);
                break;
            case AUCTION:
                queue = crewTransitions.buildAuctionQueue(list);
                break;
            case OFFER:
                queue = crewTransitions.buildOfferQueue(list);
                break;
            // Route and stops-list transitions come from the auto family even in crew mode.
            case SELECTING_ROUTE:
                queue = autoTransitions.buildRouteQueue(list);
                break;
            case SHOW_STOPS_LIST:
                queue = state == OrderScreen.SELECTING_ROUTE
                        ? autoTransitions.buildRouteStopsQueue(list)
                        : autoTransitions.buildStopsListQueue(list);
                break;
            // Partner and full-screen partner transitions exist only in this mode.
            case PARTNER:
                queue = crewTransitions.buildPartnerQueue(list);
                break;
            case FRAME_PARTNER:
                queue = crewTransitions.buildFullScreenQueue(list);
                break;
            default:
                queue = new LinkedList<>();
                break;
        }
        state = newState;
        return queue;
    }

    /**
     * Transport-destination transitions, switched on the target's ordinal, so these case numbers
     * go stale whenever OrderScreen's constants are reordered or new ones are inserted ahead of
     * them. One case gives null and unmatched ordinals an empty queue.
     */
    private Queue buildTransportModeQueue(OrderScreen newState, PropertyAnimation.EndListener... callbacks) {
        List list = Collections.unmodifiableList(Arrays.asList(callbacks));
        Queue queue;
        // screens are matched by their position in OrderScreen
        switch (newState.ordinal()) {
            case 2:
            case 4:
                // Main-screen and suggested-address cases hand off to the crew family.
                queue = transportTransitions.buildSuggestedAddressQueue(list);
                break;
            case 24:
                queue = transportTransitions.buildNothingSelectedQueue(list);
                break;
            case 10:
            case 25:
                queue = transportTransitions.buildTransportListQueue(list);
                break;
            case 11:
                queue = transportTransitions.buildShowOptionsQueue(list);
                break;
            case 12:
                queue = null;
                break;
            case 13:
                queue = transportTransitions.buildHideOptionsQueue(list);
                break;
            case 14:
                queue = transportTransitions.buildHideOptionsAndHandleQueue(list);
                break;
            default:
                queue = new LinkedList<>();
                break;
        }
        // As in the other modes, set only after the builder has read the previous screen.
        state = newState;
        return queue;
    }

    /**
     * True only when paying by card, the active order has ended, and the panel is not on a
     * suggested-address, payment-options or requirements screen.
     */
    public boolean isAdditionalPanelShown() {
        return OrderProvider.getInstance().isPaymentOnCard()
                && state != OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED
                && state != OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED
                && state != OrderScreen.SELECTING_PAYMENT_OPTIONS
                && state != OrderScreen.SELECTING_REQUIREMENTS
                && isSpecialModeEnabled();
    }

    /**
     * Whether the bottom part counts as visible. With no available crew types it is always false;
     * with card payment always true. Trace: no card, remote ordering off, state NOTHING_SELECTED,
     * destinations off: the first block is skipped and the list below does not match, so the
     * result is false.
     */
    public boolean isBottomPanelVisible() {
        if (!isCrewTypesAvailable()) {
            return false;
        } else {
            if (!OrderProvider.getInstance().isPaymentOnCard()) {
                // With remote ordering these screens decide at once, without the list below.
                if (OrderProvider.getInstance().isRemoteOrderEnabled()) {
                    if (state == OrderScreen.SELECTING_CREW_TYPE
                        || state == OrderScreen.SELECTING_DEPARTURE_ADDRESS
                        || state == OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED
                        || state == OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED
                        || state == OrderScreen.SELECTING_PAYMENT_OPTIONS) {
                        return true;
                    }
                }
                // Falls through to true when the remembered screen is one of these, when remote
                // ordering without pre-order has payment blocked, or whenever transport
                // destinations are enabled.
                if (!(state == OrderScreen.SELECTING_REQUIREMENTS
                    || state == OrderScreen.SELECTING_PRE_ORDER_TIME
                    || state == OrderScreen.EDITING_ALL_ADDRESS
                    || state == OrderScreen.BONUS_SELECT
                    || state == OrderScreen.PARTNER
                    || state == OrderScreen.FRAME_PARTNER
                    || state == OrderScreen.SELECTING_CREW
                    || (OrderProvider.getInstance().isRemoteOrderEnabled()
                        && !OrderProvider.getInstance().isPreOrderEnabled()
                        && !PaymentController.getInstance().isNotPaymentBlocked()))
                        && !JaldaToService.getInstance().areDestinationsEnabled()) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Counts the five order options that are on; for example pre-order and comments allowed with
     * the rest off gives 2, so the result is true when remote ordering is on. One option, or
     * remote ordering off, gives false.
     */
    public boolean hasMultipleOptions() {
        int count = 0;
        count += OrderProvider.getInstance().isPreOrderEnabled() ? 1 : 0;
        count += PaymentController.getInstance().isNotPaymentBlocked() ? 1 : 0;
        count += OrderProvider.getInstance().isFriendOrderAllowed() ? 1 : 0;
        count += OrderProvider.getInstance().isCommentAllowed() ? 1 : 0;
        count += RequirementsRepository.getInstance().hasRequirementsForCurrentCrew() ? 1 : 0;

        return OrderProvider.getInstance().isRemoteOrderEnabled() && count >= 2;
    }

    /**
     * Special mode is nothing more than the active order having ended; builders in every family
     * switch on it.
     */
    public boolean isSpecialModeEnabled() {
        return OrderProvider.getInstance().isActiveOrderEnded();
    }

    /**
     * Partner crew needs both remote ordering and a super-group selection in the cache.
     */
    public boolean isPartnerCrewEnabled() {
        return OrderProvider.getInstance().isRemoteOrderEnabled()
                && CrewTypesCache.getInstance().isInSuperGroupSelected();
    }

    public boolean isCrewSelected() {
        return CrewTypesCache.getInstance().isBusesSelected();
    }

    /**
     * The bus builders read its layout params when the queue is built, casting them to
     * MarginLayoutParams, so the view must be set beforehand and laid out with margin params.
     */
    public void setSelectedView(View selectedView) {
        this.selectedView = selectedView;
    }

    /**
     * Moves the remembered screen without building a queue, which changes what the next
     * getQueueForState treats as the screen being left.
     */
    public void setState(OrderScreen state) {
        this.state = state;
    }

    /**
     * True only when a crew type is selected, it has group properties, and its partner-site link
     * is non-empty; TextUtils.isEmpty also treats null as empty.
     */
    public boolean hasPartnerSite() {
        CrewType crewType = CrewTypesCache.getInstance().getSelectedCrewType();
        return crewType != null && crewType.getCrewGroupProperties() != null
                && !TextUtils.isEmpty(crewType.getLinkToPartnerSite());
    }

    /**
     * Entry point. Destinations enabled beats card payment, which beats remote ordering; the
     * chosen builder advances state, and its result, possibly null, is stored in currentQueue
     * before being returned.
     */
    public Queue getQueueForState(OrderScreen state, PropertyAnimation.EndListener... callbacks) {
        if (JaldaToService.getInstance().areDestinationsEnabled()) {
            currentQueue = buildTransportModeQueue(state, callbacks);
        } else if (OrderProvider.getInstance().isPaymentOnCard()) {
            currentQueue = buildAutoModeQueue(state, callbacks);
        } else if (OrderProvider.getInstance().isRemoteOrderEnabled()) {
            currentQueue = buildCrewModeQueue(state, callbacks);
        } else {
            // With none of the three modes active no builder runs, so state keeps the previous
            // screen.
            currentQueue = new LinkedList<>();
        }
        return currentQueue;
    }

    /**
     * The steps of the queue built last that have not played yet, to be played on from the
     * screen it left the panel in; an empty queue before the first one.
     */
    public Queue getCurrentQueue() {
        // The empty list is new on each call, so adding to it leaves currentQueue untouched.
        return currentQueue != null ? currentQueue : new LinkedList<>();
    }

    /** The step of the queue built last that plays now or next; null once it has played out. */
    public AnimationGroup getRunningAnimation() {
        // peek leaves the head in place; the cast relies on every builder offering only
        // AnimationGroup elements, which holds for all of them here.
        return currentQueue != null ? (AnimationGroup) currentQueue.peek() : null;
    }

    /** A queue with no step, for a transition that leaves its part of the panel as it is. */
    public Queue getEmptyQueue() {
        return new LinkedList<>();
    }

    /**
     * One-step queue fading the top container over FADE_DURATION. An animator is created only when
     * alpha is not already at the target: startVisible with alpha 0.4 fades from 0 to 1, while
     * alpha 1 creates none.
     */
    public Queue createFadeAnimation(boolean startVisible, PropertyAnimation.EndListener callback) {
        Queue queue = new LinkedList<>();
        List<PropertyAnimation> animations = new ArrayList<>();
        PropertyAnimation anim = null;
        if (startVisible) {
            if (topViewContainer.getAlpha() < 1f) {
                anim = ViewAnimUtils.createAnimator(
                        topViewContainer, ViewAnimUtils.AnimProperty.ALPHA, 0, 1, FADE_DURATION);
            }
        } else if (topViewContainer.getAlpha() > 0f) {
            anim = ViewAnimUtils.createAnimator(
                    topViewContainer, ViewAnimUtils.AnimProperty.ALPHA, 1, 0, FADE_DURATION);
        }

        animations.add(anim);
        queue.offer(new AnimationGroup(animations, callback));
        return queue;
    }

    /**
     * Height the bottom part is taken to have on the remembered screen: the measured panel on
     * options screens, getRequiredBottomHeight on the crew-type screen, and 0 on other screens or
     * when panel or state is null. Used as a start height so growth begins from what is already
     * shown.
     */
    private int getBottomPanelHeight() {
        if (bottomPanel != null && state != null) {
            switch (state) {
                case SELECTING_PAYMENT_OPTIONS:
                case SELECTING_PRE_ORDER_TIME:
                case SELECTING_REQUIREMENTS:
                    return ViewAnimUtils.measureHeight(bottomPanel);
                case SELECTING_CREW_TYPE:
                    return getRequiredBottomHeight();
                default:
                    return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Normal margin, corner radius and auction view height, each truncated to int before summing;
     * for example 16.5, 12 and 56 give 16 + 12 + 56 = 84. Many builders size the bottom container
     * to this or subtract it from the main container.
     */
    public int getRequiredBottomHeight() {
        int result = (int) resources.getDimension(R.dimen.normal_margin);
        result += (int) resources.getDimension(R.dimen.screen_default_corner_radius);
        result += (int) resources.getDimension(R.dimen.auction_view_height);
        return result;
    }

    /**
     * Like getRequiredBottomHeight without the corner radius: normal margin plus auction view
     * height.
     */
    private int getAuctionBlockHeight() {
        int result = (int) resources.getDimension(R.dimen.normal_margin);
        result += (int) resources.getDimension(R.dimen.auction_view_height);
        return result;
    }

    /**
     * Collapsed main content height: 120 dp when the privilege can be used, otherwise 60 dp,
     * converted to pixels by ScreenUtils.dpToPx.
     */
    private int getMainContentHeight() {
        int height = OrderProvider.getInstance().canUsePrivilege() ? 120 : 60;
        return ScreenUtils.dpToPx(height);
    }

    /**
     * Returns the cache's only crew type when there is exactly one and it is hidden; a null cache
     * or list, an empty list, two or more types, a null entry or a visible type all give null.
     */
    public CrewType getSingleHiddenCrewType() {
        ListCrewTypes cachedCrewTypes = CrewTypesCache.getInstance().getCachedCrewTypes();
        if (cachedCrewTypes != null) {
            List<CrewType> crewTypes = cachedCrewTypes.getCrewTypes();
            if (crewTypes != null && crewTypes.size() == 1) {
                CrewType crewType = crewTypes.get(0);
                if (crewType != null && crewType.isHidden()) {
                    return crewType;
                }
            }
        }
        return null;
    }

    /**
     * Card-payment transitions. Each builder offers its steps in order, fade-out at index 0,
     * resize at 1 and an optional fade-in at 2, grouping the animators of one step into one
     * AnimationGroup.
     */
    private class AutoTransitions {
        /**
         * From a suggested-address list to address editing, the main container gives up exactly
         * the height the bottom container gains. Example: main 800, margin 16, auction 56, corner
         * 12 gives main 716, bottom container 0 to 84, separator 0 to 12, then panel and separator
         * fade in.
         */
        private Queue buildEditAddressFromSuggestedQueue(List callbacks) {
            Queue queue = new LinkedList<>();
            List<PropertyAnimation> fadeOut = new ArrayList<>();
            ViewAnimUtils.AnimProperty alpha = ViewAnimUtils.AnimProperty.ALPHA;
            fadeOut.add(ViewAnimUtils.createAnimator(mainViewContainer.getChildAt(0), alpha, 1, 0, DURATION));
            queue.offer(new AnimationGroup(fadeOut, getEndListener(callbacks, 0)));

            List<PropertyAnimation> resize = new ArrayList<>();
            View bottomSeparator = bottomPanel.getBottomSeparator();
            int normalMargin = (int) resources.getDimension(R.dimen.normal_margin);
            int cornerRadius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            int auctionHeight = (int) resources.getDimension(R.dimen.auction_view_height);
            ViewAnimUtils.AnimProperty height = ViewAnimUtils.AnimProperty.HEIGHT;
            resize.add(ViewAnimUtils.createAnimator(mainViewContainer, height,
                    mainViewContainer.getMeasuredHeight(),
                    mainViewContainer.getMeasuredHeight() - normalMargin - auctionHeight - cornerRadius, DURATION));
            resize.add(ViewAnimUtils.createAnimator(bottomSeparator, height, 0, cornerRadius, DURATION));
            resize.add(ViewAnimUtils.createAnimator(bottomViewContainer, height, 0,
                    normalMargin + auctionHeight + cornerRadius, DURATION));
            queue.offer(new AnimationGroup(resize, getEndListener(callbacks, 1)));

            List<PropertyAnimation> fadeIn = new ArrayList<>();
            fadeIn.add(ViewAnimUtils.createAnimator(bottomPanel, alpha, 0, 1, DURATION));
            fadeIn.add(ViewAnimUtils.createAnimator(bottomSeparator, alpha, 0, 1, DURATION));
            queue.offer(new AnimationGroup(fadeIn, getEndListener(callbacks, 2)));
            return queue;
        }

        /**
         * From the main screen to address editing: main content, crew types and panel fade out,
         * containers resize, then main content, panel and separator fade back in.
         */
        private Queue buildEditAddressFromMainQueue(List callbacks) {
            Queue queue = new LinkedList<>();
            List<PropertyAnimation> fadeOut = new ArrayList<>();
            ViewAnimUtils.AnimProperty alpha = ViewAnimUtils.AnimProperty.ALPHA;
            fadeOut.add(ViewAnimUtils.createAnimator(mainViewContainer.getChildAt(0), alpha, 1, 0, DURATION));
            fadeOut.add(ViewAnimUtils.createAnimator(crewTypesViewContainer.getChildAt(0), alpha, 1, 0, DURATION));
            fadeOut.add(ViewAnimUtils.createAnimator(bottomPanel, alpha, 1, 0, DURATION));
            queue.offer(new AnimationGroup(fadeOut, getEndListener(callbacks, 0)));

            List<PropertyAnimation> resize = new ArrayList<>();
            View additionalGroup = bottomPanel.getAdditionalGroup();
            // The larger of the additional group's measured height and the buttons height, so in
            // special mode closing it from this value removes all of it.
            int maxHeight = Math.max(additionalGroup.getMeasuredHeight(), bottomPanel.getButtonsViewHeight());
            View bottomSeparator = bottomPanel.getBottomSeparator();
            int cornerRadius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            ViewAnimUtils.AnimProperty height = ViewAnimUtils.AnimProperty.HEIGHT;
            // Target is container minus header minus bottom, then corner terms. Traces: card
            // payment outside special mode gives minus corner plus corner, net 0; neither card nor
            // special mode gives plus corner; special mode gives minus corner plus maxHeight,
            // taking in the height the additional group gives up.
            resize.add(ViewAnimUtils.createAnimator(mainViewContainer, height,
                    mainViewContainer.getMeasuredHeight(),
                    containerHeight - headerHeight - bottomViewContainer.getMeasuredHeight()
                            - (!OrderProvider.getInstance().isPaymentOnCard() && !isSpecialModeEnabled()
                            ? 0 : cornerRadius)
                            + (isSpecialModeEnabled() ? maxHeight : cornerRadius), DURATION));
            if (isSpecialModeEnabled()) {
                resize.add(ViewAnimUtils.createAnimator(additionalGroup, height, maxHeight, 0, DURATION));
            }
            // Crew types collapse only when some are available; otherwise their container keeps
            // its height.
            if (isCrewTypesAvailable()) {
                resize.add(ViewAnimUtils.createAnimator(crewTypesViewContainer, height,
                        crewTypesViewContainer.getMeasuredHeight(), 0, DURATION));
            }
            resize.add(ViewAnimUtils.createAnimator(bottomSeparator, height, 0, cornerRadius, DURATION));
            queue.offer(new AnimationGroup(resize, getEndListener(callbacks, 1)));

            List<PropertyAnimation> fadeIn = new ArrayList<>();
            fadeIn.add(ViewAnimUtils.createAnimator(mainViewContainer.getChildAt(0), alpha, 0, 1, DURATION));
            fadeIn.add(ViewAnimUtils.createAnimator(bottomPanel, alpha, 0, 1, DURATION));
            fadeIn.add(ViewAnimUtils.createAnimator(bottomSeparator, alpha, 0, 1, DURATION));
            queue.offer(new AnimationGroup(fadeIn, getEndListener(callbacks, 2)));
            return queue;
        }

        /**
         * From an input screen back to options: the main container shrinks while the additional
         * group reopens to the buttons height and the separator closes from the corner radius to
         * 0.
         */
        private Queue buildOptionsFromInputQueue(List callbacks) {
            Queue queue = new LinkedList<>();
            View additionalGroup = bottomPanel.getAdditionalGroup();
            int buttonsViewHeight = bottomPanel.getButtonsViewHeight();
            View bottomSeparator = bottomPanel.getBottomSeparator();
            int cornerRadius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            List<PropertyAnimation> fadeOut = new ArrayList<>();
            ViewAnimUtils.AnimProperty alpha = ViewAnimUtils.AnimProperty.ALPHA;
            fadeOut.add(ViewAnimUtils.createAnimator(mainViewContainer.getChildAt(0), alpha, 1, 0, DURATION));
            fadeOut.add(ViewAnimUtils.createAnimator(bottomSeparator, alpha, 1, 0, DURATION));
            queue.offer(new AnimationGroup(fadeOut, getEndListener(callbacks, 0)));

            List<PropertyAnimation> resize = new ArrayList<>();
            // Example: container 1600, header 200, strange margin 8, bottom 300, buttons 120,
            // corner 12 gives 1600 - 200 + 8 - 300 - 120 + 12 = 1000.
            int targetHeight = containerHeight - headerHeight + (int) resources.getDimension(R.dimen.strange_margin)
                    - bottomViewContainer.getMeasuredHeight() - buttonsViewHeight + cornerRadius;
            ViewAnimUtils.AnimProperty height = ViewAnimUtils.AnimProperty.HEIGHT;
            resize.add(ViewAnimUtils.createAnimator(mainViewContainer, height,
                    mainViewContainer.getMeasuredHeight(), targetHeight, DURATION));
            resize.add(ViewAnimUtils.createAnimator(additionalGroup, height, 0, buttonsViewHeight, DURATION));
            resize.add(ViewAnimUtils.createAnimator(bottomSeparator, height, cornerRadius, 0, DURATION));
            queue.offer(new AnimationGroup(resize, getEndListener(callbacks, 1)));

            // The additional group fades in only when the screen being left is one of the four
            // input screens; otherwise the queue stops after two steps.
            if (state != OrderScreen.ADDING_COMMENT && state != OrderScreen.ADDING_PHONE
                    && state != OrderScreen.CODE_INPUT && state != OrderScreen.BONUS_SELECT) {
                return queue;
            }
            List<PropertyAnimation> fadeIn = new ArrayList<>();
            fadeIn.add(ViewAnimUtils.createAnimator(additionalGroup, alpha, 0, 1, DURATION));
            queue.offer(new AnimationGroup(fadeIn, getEndListener(callbacks, 2)));
            return queue;
        }

        /**
         * From the invoice screen back to options. The main container animates from its measured
         * height plus maxHeight, and in special mode the additional group reopens from 0 to
         * maxHeight in the same step.
         */
        private Queue buildOptionsFromInvoiceQueue(List callbacks) {
            Queue queue = new LinkedList<>();
            List<PropertyAnimation> fadeOut = new ArrayList<>();
            ViewAnimUtils.AnimProperty alpha = ViewAnimUtils.AnimProperty.ALPHA;
            fadeOut.add(ViewAnimUtils.createAnimator(mainViewContainer.getChildAt(0), alpha, 1, 0, DURATION));
            if (isSpecialModeEnabled()) {
                fadeOut.add(ViewAnimUtils.createAnimator(bottomPanel.getAdditionalGroup(), alpha, 1, 0, DURATION));
            }
            View bottomSeparator = bottomPanel.getBottomSeparator();
            int cornerRadius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            fadeOut.add(ViewAnimUtils.createAnimator(bottomSeparator, alpha, 1, 0, DURATION));
            queue.offer(new AnimationGroup(fadeOut, getEndListener(callbacks, 0)));

            List<PropertyAnimation> resize = new ArrayList<>();
            View additionalGroup = bottomPanel.getAdditionalGroup();
            int maxHeight = Math.max(additionalGroup.getMeasuredHeight(), bottomPanel.getButtonsViewHeight());
            int mainCornerRadius = (int) TaxophoneApplication.instance().getResources()
                    .getDimension(R.dimen.main_screen_default_corner_radius);
            int microMargin = (int) TaxophoneApplication.instance().getResources()
                    .getDimension(R.dimen.micro_margin);
            // The larger of the container's current measurement and the panel's own measured
            // height, so a collapsed container still yields the panel's full height.
            int crewTypesHeight = Math.max(crewTypesViewContainer.getMeasuredHeight(),
                    ViewAnimUtils.measureHeight(crewTypesPanel));
            // Without crew types only the bottom container is subtracted; with them, crew types
            // height and the main corner are subtracted and a micro margin added back, e.g. 1600 -
            // 200 - 240 - 24 + 4 = 1140.
            int targetHeight = containerHeight - headerHeight
                    - (!isCrewTypesAvailable() ? bottomViewContainer.getMeasuredHeight() : crewTypesHeight)
                    - (!isCrewTypesAvailable() ? 0 : mainCornerRadius)
                    + (!isCrewTypesAvailable() ? 0 : microMargin);
            ViewAnimUtils.AnimProperty height = ViewAnimUtils.AnimProperty.HEIGHT;
            resize.add(ViewAnimUtils.createAnimator(mainViewContainer, height,
                    mainViewContainer.getMeasuredHeight() + maxHeight, targetHeight, DURATION));
            resize.add(ViewAnimUtils.createAnimator(bottomSeparator, height, 0, cornerRadius, DURATION));
            if (isSpecialModeEnabled()) {
                resize.add(ViewAnimUtils.createAnimator(additionalGroup, height, 0, maxHeight, DURATION));
            }
            queue.offer(new AnimationGroup(resize, getEndListener(callbacks, 1)));

            List<PropertyAnimation> fadeIn = new ArrayList<>();
            fadeIn.add(ViewAnimUtils.createAnimator(bottomSeparator, alpha, 0, 1, DURATION));
            fadeIn.add(ViewAnimUtils.createAnimator(additionalGroup, alpha, 0, 1, DURATION));
            queue.offer(new AnimationGroup(fadeIn, getEndListener(callbacks, 2)));
            return queue;
        }

        /**
         * From the main screen to options in two steps, with no fade-in; the target matches the
         * invoice variant but also subtracts the top bond margin when crew types are available.
         */
        private Queue buildOptionsFromMainQueue(List callbacks) {
            Queue queue = new LinkedList<>();
            List<PropertyAnimation> fadeOut = new ArrayList<>();
            ViewAnimUtils.AnimProperty alpha = ViewAnimUtils.AnimProperty.ALPHA;
            fadeOut.add(ViewAnimUtils.createAnimator(mainViewContainer.getChildAt(0), alpha, 1, 0, DURATION));
            if (isCrewTypesAvailable()) {
                fadeOut.add(ViewAnimUtils.createAnimator(crewTypesViewContainer.getChildAt(0), alpha, 1, 0,
                        DURATION));
            }
            queue.offer(new AnimationGroup(fadeOut, getEndListener(callbacks, 0)));

            List<PropertyAnimation> resize = new ArrayList<>();
            int mainCornerRadius = (int) TaxophoneApplication.instance().getResources()
                    .getDimension(R.dimen.main_screen_default_corner_radius);
            int microMargin = (int) TaxophoneApplication.instance().getResources()
                    .getDimension(R.dimen.micro_margin);
            int crewTypesHeight = Math.max(crewTypesViewContainer.getMeasuredHeight(),
                    ViewAnimUtils.measureHeight(crewTypesPanel));
            int targetHeight = containerHeight - headerHeight
                    - (isCrewTypesAvailable() ? (int) resources.getDimension(R.dimen.main_menu_top_bond_margin) : 0)
                    - (!isCrewTypesAvailable() ? bottomViewContainer.getMeasuredHeight() : crewTypesHeight)
                    - (!isCrewTypesAvailable() ? 0 : mainCornerRadius)
                    + (!isCrewTypesAvailable() ? 0 : microMargin);
            ViewAnimUtils.AnimProperty height = ViewAnimUtils.AnimProperty.HEIGHT;
            resize.add(ViewAnimUtils.createAnimator(mainViewContainer, height,
                    mainViewContainer.getMeasuredHeight(), targetHeight, DURATION));
            // Crew types collapse in the same step the main container grows, so the two movements
            // overlap.
            if (isCrewTypesAvailable()) {
                resize.add(ViewAnimUtils.createAnimator(crewTypesViewContainer, height,
                        crewTypesViewContainer.getMeasuredHeight(), 0, DURATION));
            }
            queue.offer(new AnimationGroup(resize, getEndListener(callbacks, 1)));
            return queue;
        }

        /**
         * Back to the main screen. Which parts fade and resize depends on the screen being left;
         * bottomPanelVisible and specialMode are read once so all three steps agree even though
         * state is unchanged until the caller returns.
         */
        private Queue buildNothingSelectedQueue(List callbacks) {
            Queue queue = new LinkedList<>();
            View bottomSeparator = bottomPanel.getBottomSeparator();
            int cornerRadius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            boolean bottomPanelVisible = isBottomPanelVisible();
            boolean specialMode = isSpecialModeEnabled();
            List<PropertyAnimation> fadeOut = new ArrayList<>();
            ViewAnimUtils.AnimProperty alpha = ViewAnimUtils.AnimProperty.ALPHA;
            fadeOut.add(ViewAnimUtils.createAnimator(mainViewContainer.getChildAt(0), alpha, 1, 0, DURATION));
            // Leaving crew type or address editing fades the panel and, when the bottom is
            // visible, the crew types; leaving SELECTING_CREW fades only the panel.
            if (state == OrderScreen.SELECTING_CREW_TYPE || state == OrderScreen.EDITING_ALL_ADDRESS
                    || state == OrderScreen.ADDING_ENTRANCE) {
                if (bottomPanelVisible) {
                    fadeOut.add(ViewAnimUtils.createAnimator(crewTypesViewContainer.getChildAt(0), alpha, 1, 0,
                            DURATION));
                }
                fadeOut.add(ViewAnimUtils.createAnimator(bottomPanel, alpha, 1, 0, DURATION));
            } else if (state == OrderScreen.SELECTING_CREW) {
                fadeOut.add(ViewAnimUtils.createAnimator(bottomPanel, alpha, 1, 0, DURATION));
            }
            // Outside special mode the separator fades; in special mode only leaving the auction
            // screen fades the additional group.
            if (!specialMode) {
                fadeOut.add(ViewAnimUtils.createAnimator(bottomSeparator, alpha, 1, 0, DURATION));
            } else if (state == OrderScreen.AUCTION) {
                fadeOut.add(ViewAnimUtils.createAnimator(bottomPanel.getAdditionalGroup(), alpha, 1, 0, DURATION));
            }
            queue.offer(new AnimationGroup(fadeOut, getEndListener(callbacks, 0)));

            List<PropertyAnimation> resize = new ArrayList<>();
            ViewAnimUtils.AnimProperty height = ViewAnimUtils.AnimProperty.HEIGHT;
            // The main container collapses to the fixed content height from getMainContentHeight.
            resize.add(ViewAnimUtils.createAnimator(mainViewContainer, height,
                    mainViewContainer.getMeasuredHeight(), getMainContentHeight(), DURATION));
            // Crew types reopen to the larger of the panel's original height and its measured
            // child; from BUS_SELECTED the container starts at its current height instead of 0.
            if (bottomPanelVisible) {
                int viewOriginalHeight = crewTypesPanel.getViewOriginalHeight();
                int crewTypesHeight = ViewAnimUtils.measureHeight(crewTypesViewContainer.getChildAt(0));
                resize.add(ViewAnimUtils.createAnimator(crewTypesViewContainer, height,
                        state != OrderScreen.BUS_SELECTED ? 0 : crewTypesViewContainer.getHeight(),
                        Math.max(viewOriginalHeight, crewTypesHeight), DURATION));
                resize.add(ViewAnimUtils.createAnimator(crewTypesPanel, height, 0,
                        Math.max(viewOriginalHeight, crewTypesHeight), DURATION));
            }
            // For screens not listed, the bottom container grows from getBottomPanelHeight to the
            // panel's full height, and only if it is shorter. Example: leaving
            // SELECTING_PAYMENT_OPTIONS, the start already equals the measured panel height, so
            // nothing is added unless the laid-out height is larger.
            if (state != OrderScreen.SELECTING_CREW_TYPE && state != OrderScreen.EDITING_ALL_ADDRESS
                    && state != OrderScreen.ADDING_ENTRANCE && state != OrderScreen.BUS_SELECTED
                    && state != OrderScreen.SELECTING_CREW
                    && state != OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED
                    && state != OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED && state != OrderScreen.AUCTION
                    && state != OrderScreen.BONUS_SELECT) {
                int currentHeight = getBottomPanelHeight();
                int maxHeight = Math.max(ViewAnimUtils.measureHeight(bottomPanel), bottomPanel.getHeight());
                if (currentHeight < maxHeight) {
                    resize.add(ViewAnimUtils.createAnimator(bottomViewContainer, height, currentHeight, maxHeight,
                            DURATION));
                }
            } else if (specialMode) {
                resize.add(ViewAnimUtils.createAnimator(bottomPanel.getAdditionalGroup(), height, 0,
                        bottomPanel.getButtonsViewHeight(), DURATION));
                resize.add(ViewAnimUtils.createAnimator(bottomViewContainer, height,
                        ViewAnimUtils.measureHeight(bottomViewContainer),
                        bottomPanel.getButtonsViewHeight() + getRequiredBottomHeight() - cornerRadius, DURATION));
                resize.add(ViewAnimUtils.createAnimator(bottomPanel, height,
                        ViewAnimUtils.measureHeight(bottomViewContainer),
                        bottomPanel.getButtonsViewHeight() + getRequiredBottomHeight() - cornerRadius, DURATION));
                resize.add(ViewAnimUtils.createAnimator(bottomSeparator, height, cornerRadius, 0, DURATION));
            }
            // The selected view's bottom margin moves to clear main content, crew types' original
            // height, the measured panel, a normal margin and the corner, e.g. 120 + 200 + 300 +
            // 16 + 12 = 648.
            if (state == OrderScreen.BUS_SELECTED && selectedView != null) {
                ViewGroup.MarginLayoutParams layoutParams =
                        (ViewGroup.MarginLayoutParams) selectedView.getLayoutParams();
                resize.add(ViewAnimUtils.createAnimator(selectedView, ViewAnimUtils.AnimProperty.MARGIN_BOTTOM,
                        layoutParams.bottomMargin,
                        getMainContentHeight() + crewTypesPanel.getViewOriginalHeight()
                                + ViewAnimUtils.measureHeight(bottomPanel)
                                + (int) resources.getDimension(R.dimen.normal_margin) + cornerRadius, DURATION));
            }
            queue.offer(new AnimationGroup(resize, getEndListener(callbacks, 1)));

            List<PropertyAnimation> fadeIn = new ArrayList<>();
            // Fade-ins use SLOW_DURATION except for the separator; which parts return mirrors the
            // fade-out rules above.
            if (state == OrderScreen.SELECTING_CREW_TYPE || state == OrderScreen.EDITING_ALL_ADDRESS
                    || state == OrderScreen.ADDING_ENTRANCE || state == OrderScreen.SELECTING_PAYMENT_OPTIONS
                    || state == OrderScreen.BONUS_SELECT) {
                if (bottomPanelVisible) {
                    fadeIn.add(ViewAnimUtils.createAnimator(crewTypesViewContainer.getChildAt(0), alpha, 0, 1,
                            SLOW_DURATION));
                }
                fadeIn.add(ViewAnimUtils.createAnimator(bottomPanel, alpha, 0, 1, SLOW_DURATION));
            } else if (state == OrderScreen.SELECTING_CREW) {
                fadeIn.add(ViewAnimUtils.createAnimator(bottomPanel, alpha, 0, 1, SLOW_DURATION));
            }
            // Returning from SELECTING_CREW in special mode also brings the additional group back.
            if (state == OrderScreen.SELECTING_CREW && specialMode) {
                fadeIn.add(ViewAnimUtils.createAnimator(bottomPanel.getAdditionalGroup(), alpha, 0, 1,
                        SLOW_DURATION));
            }
            if (!specialMode) {
                fadeIn.add(ViewAnimUtils.createAnimator(bottomSeparator, alpha, 0, 1, DURATION));
            }
            if (state == OrderScreen.BUS_SELECTED) {
                fadeIn.add(ViewAnimUtils.createAnimator(bottomPanel, alpha, 0, 1, SLOW_DURATION));
            }
            // The third step is queued only when something fades in, so in special mode from a
            // screen not covered above the queue has two steps.
            if (!fadeIn.isEmpty()) {
                queue.offer(new AnimationGroup(fadeIn, getEndListener(callbacks, 2)));
            }
            return queue;
        }

        /**
         * Into an input screen: the main container grows to the options-style target plus buttons
         * height minus the corner, crew types collapse if they have height, the additional group
         * closes and the separator opens.
         */
        private Queue buildInputQueue(List callbacks) {
            Queue queue = new LinkedList<>();
            View additionalGroup = bottomPanel.getAdditionalGroup();
            int buttonsViewHeight = bottomPanel.getButtonsViewHeight();
            View bottomSeparator = bottomPanel.getBottomSeparator();
            int cornerRadius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            boolean crewTypesAvailable = isCrewTypesAvailable();
            List<PropertyAnimation> fadeOut = new ArrayList<>();
            ViewAnimUtils.AnimProperty alpha = ViewAnimUtils.AnimProperty.ALPHA;
            fadeOut.add(ViewAnimUtils.createAnimator(mainViewContainer.getChildAt(0), alpha, 1, 0, DURATION));
            // Skipped when the crew-types container has no child or no crew types are available.
            if (crewTypesViewContainer.getChildAt(0) != null && crewTypesAvailable) {
                fadeOut.add(ViewAnimUtils.createAnimator(crewTypesViewContainer.getChildAt(0), alpha, 1, 0,
                        DURATION));
            }
            fadeOut.add(ViewAnimUtils.createAnimator(additionalGroup, alpha, 1, 0, DURATION));
            queue.offer(new AnimationGroup(fadeOut, getEndListener(callbacks, 0)));

            List<PropertyAnimation> resize = new ArrayList<>();
            int crewTypesHeight = Math.max(crewTypesViewContainer.getMeasuredHeight(),
                    ViewAnimUtils.measureHeight(crewTypesPanel));
            int mainCornerRadius = (int) TaxophoneApplication.instance().getResources()
                    .getDimension(R.dimen.main_screen_default_corner_radius);
            int microMargin = (int) TaxophoneApplication.instance().getResources()
                    .getDimension(R.dimen.micro_margin);
            // Same target as the options-from-main case; the line below adds the buttons height
            // the additional group gives up, less the corner the separator takes.
            int targetHeight = containerHeight - headerHeight
                    - (crewTypesAvailable ? (int) resources.getDimension(R.dimen.main_menu_top_bond_margin) : 0)
                    - (!crewTypesAvailable ? bottomViewContainer.getMeasuredHeight() : crewTypesHeight)
                    - (!crewTypesAvailable ? 0 : mainCornerRadius) + (!crewTypesAvailable ? 0 : microMargin);
            ViewAnimUtils.AnimProperty height = ViewAnimUtils.AnimProperty.HEIGHT;
            resize.add(ViewAnimUtils.createAnimator(mainViewContainer, height,
                    mainViewContainer.getMeasuredHeight(), targetHeight + buttonsViewHeight - cornerRadius,
                    DURATION));
            // Collapsed only when the container currently has height, read with getHeight rather
            // than the measured height.
            if (crewTypesViewContainer.getHeight() > 0 && crewTypesAvailable) {
                resize.add(ViewAnimUtils.createAnimator(crewTypesViewContainer, height,
                        crewTypesViewContainer.getHeight(), 0, DURATION));
                resize.add(ViewAnimUtils.createAnimator(crewTypesPanel, height, crewTypesPanel.getHeight(), 0,
                        DURATION));
            }
            resize.add(ViewAnimUtils.createAnimator(additionalGroup, height, buttonsViewHeight, 0, DURATION));
            resize.add(ViewAnimUtils.createAnimator(bottomSeparator, height, 0, cornerRadius, DURATION));
            queue.offer(new AnimationGroup(resize, getEndListener(callbacks, 1)));

            List<PropertyAnimation> fadeIn = new ArrayList<>();
            fadeIn.add(ViewAnimUtils.createAnimator(bottomSeparator, alpha, 0, 1, DURATION));
            queue.offer(new AnimationGroup(fadeIn, getEndListener(callbacks, 2)));
            return queue;
        }

        /**
         * To a suggested-address list: the main container takes all space under the header, crew
         * types and bottom container collapse to 0, and no fade-in step is queued.
         */
        private Queue buildSuggestedAddressQueue(List callbacks) {
            Queue queue = new LinkedList<>();
            List<PropertyAnimation> fadeOut = new ArrayList<>();
            ViewAnimUtils.AnimProperty alpha = ViewAnimUtils.AnimProperty.ALPHA;
            fadeOut.add(ViewAnimUtils.createAnimator(mainViewContainer.getChildAt(0), alpha, 1, 0, DURATION));
            fadeOut.add(ViewAnimUtils.createAnimator(crewTypesViewContainer.getChildAt(0), alpha, 1, 0, DURATION));
            fadeOut.add(ViewAnimUtils.createAnimator(bottomPanel, alpha, 1, 0, DURATION));
            queue.offer(new AnimationGroup(fadeOut, getEndListener(callbacks, 0)));

            List<PropertyAnimation> resize = new ArrayList<>();
            ViewAnimUtils.AnimProperty height = ViewAnimUtils.AnimProperty.HEIGHT;
            resize.add(ViewAnimUtils.createAnimator(mainViewContainer, height,
                    mainViewContainer.getMeasuredHeight(), containerHeight - headerHeight, DURATION));
            resize.add(ViewAnimUtils.createAnimator(crewTypesViewContainer, height,
                    crewTypesViewContainer.getMeasuredHeight(), 0, DURATION));
            resize.add(ViewAnimUtils.createAnimator(bottomViewContainer, height,
                    bottomViewContainer.getMeasuredHeight(), 0, DURATION));
            queue.offer(new AnimationGroup(resize, getEndListener(callbacks, 1)));
            return queue;
        }

        /**
         * To the crew-type screen. busesSelected chooses whether the whole panel or only its
         * additional group fades out. Leaving SHOW_STOPS_LIST, the draggable container shrinks
         * from the main corner radius to 0 while the main container starts that much taller.
         */
        private Queue buildCrewTypeQueue(List callbacks) {
            Queue queue = new LinkedList<>();
            boolean busesSelected = CrewTypesCache.getInstance().isBusesSelected();
            boolean specialMode = isSpecialModeEnabled();
            List<PropertyAnimation> fadeOut = new ArrayList<>();
            ViewAnimUtils.AnimProperty alpha = ViewAnimUtils.AnimProperty.ALPHA;
            fadeOut.add(ViewAnimUtils.createAnimator(mainViewContainer.getChildAt(0), alpha, 1, 0, DURATION));
            if (isCrewTypesAvailable()) {
                fadeOut.add(ViewAnimUtils.createAnimator(crewTypesPanel, alpha, 1, 0, DURATION));
            }
            fadeOut.add(ViewAnimUtils.createAnimator(busesSelected ? bottomPanel
                    : bottomPanel.getAdditionalGroup(), alpha, 1, 0, DURATION));
            queue.offer(new AnimationGroup(fadeOut, getEndListener(callbacks, 0)));

            List<PropertyAnimation> resize = new ArrayList<>();
            View additionalGroup = bottomPanel.getAdditionalGroup();
            View bottomSeparator = bottomPanel.getBottomSeparator();
            int additionalButtonsHeight = (int) resources.getDimension(R.dimen.additional_buttons_approximate_height);
            int cornerRadius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            int mediumMargin = (int) resources.getDimension(R.dimen.medium_margin);
            int handleHeight;
            if (state == OrderScreen.SHOW_STOPS_LIST) {
                handleHeight = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);
            } else {
                handleHeight = 0;
            }
            if (state == OrderScreen.SHOW_STOPS_LIST) {
                resize.add(ViewAnimUtils.createAnimator(draggableContainer,
                        ViewAnimUtils.AnimProperty.HEIGHT, handleHeight, 0, DURATION));
            }
            ViewAnimUtils.AnimProperty height = ViewAnimUtils.AnimProperty.HEIGHT;
            // Target: container minus header plus medium margin minus required bottom height, e.g.
            // 1600 - 200 + 8 - 84 = 1324.
            resize.add(ViewAnimUtils.createAnimator(mainViewContainer, height,
                    mainViewContainer.getMeasuredHeight() + handleHeight,
                    containerHeight - headerHeight + mediumMargin - getRequiredBottomHeight(), DURATION));
            if (isCrewTypesAvailable()) {
                resize.add(ViewAnimUtils.createAnimator(crewTypesViewContainer, height,
                        crewTypesViewContainer.getMeasuredHeight(), 0, DURATION));
            }
            // The additional group closes from an approximate dimension rather than its measured
            // height.
            resize.add(ViewAnimUtils.createAnimator(additionalGroup, height, additionalButtonsHeight, 0, DURATION));
            // In special mode bottom container and panel settle on the required bottom height, the
            // container starting from its measurement less the nano margin.
            if (specialMode) {
                resize.add(ViewAnimUtils.createAnimator(bottomViewContainer, height,
                        bottomViewContainer.getMeasuredHeight() - (int) resources.getDimension(R.dimen.nano_margin),
                        getRequiredBottomHeight(), DURATION));
                resize.add(ViewAnimUtils.createAnimator(bottomPanel, height,
                        bottomViewContainer.getMeasuredHeight(), getRequiredBottomHeight(), DURATION));
            }
            resize.add(ViewAnimUtils.createAnimator(bottomSeparator, height, 0, cornerRadius, DURATION));
            // Leaving BUS_SELECTED they are resized again from their laid-out heights, and the
            // panel fades in at the end.
            if (state == OrderScreen.BUS_SELECTED) {
                resize.add(ViewAnimUtils.createAnimator(bottomViewContainer, height,
                        bottomViewContainer.getHeight(), getRequiredBottomHeight(), DURATION));
                resize.add(ViewAnimUtils.createAnimator(bottomPanel, height, bottomPanel.getHeight(),
                        getRequiredBottomHeight(), DURATION));
            }
            queue.offer(new AnimationGroup(resize, getEndListener(callbacks, 1)));

            List<PropertyAnimation> fadeIn = new ArrayList<>();
            if (state == OrderScreen.BUS_SELECTED) {
                fadeIn.add(ViewAnimUtils.createAnimator(bottomPanel, alpha, 0, 1, DURATION));
            }
            fadeIn.add(ViewAnimUtils.createAnimator(bottomSeparator, alpha, 0, 1, DURATION));
            queue.offer(new AnimationGroup(fadeIn, getEndListener(callbacks, 2)));
            return queue;
        }

        /**
         * To the auction screen in two steps. The main target subtracts the additional group's
         * measured height and adds back minHeight, e.g. additional 100 and buttons 120 give +20.
         * Separator steps are skipped when it is GONE; crew types collapse only with fewer than
         * two options.
         */
        public Queue buildAuctionQueue(List callbacks) {
            Queue queue = new LinkedList<>();
            List<PropertyAnimation> animations = new ArrayList<>();
            boolean expandAdditionalPanel = isSpecialModeEnabled();
            View additionalContainer = bottomPanel.getAdditionalGroup();
            animations.add(ViewAnimUtils.createAnimator(mainViewContainer.getChildAt(0),
                    ViewAnimUtils.AnimProperty.ALPHA, 1, 0, DURATION));

            if (isSpecialModeEnabled()) {
                animations.add(ViewAnimUtils.createAnimator(additionalContainer,
                        ViewAnimUtils.AnimProperty.ALPHA, 1, 0, DURATION));
            }

            View bottomSeparator = bottomPanel.getBottomSeparator();
            if (bottomSeparator.getVisibility() != View.GONE) {
                animations.add(ViewAnimUtils.createAnimator(bottomSeparator,
                        ViewAnimUtils.AnimProperty.ALPHA, 1, 0, DURATION));
            }
            if (isCrewTypesAvailable()) {
                animations.add(ViewAnimUtils.createAnimator(crewTypesViewContainer.getChildAt(0),
                        ViewAnimUtils.AnimProperty.ALPHA, 1, 0, DURATION));
            }
            queue.offer(new AnimationGroup(animations, getEndListener(callbacks, 0)));
            animations = new ArrayList<>();

            int dialogTopMargin = (int) resources.getDimension(R.dimen.invoice_request_top_margin);
            int cornerRadius = (int) resources.getDimension(
                    R.dimen.main_screen_default_corner_radius);
            int minHeight = Math.max(additionalContainer.getMeasuredHeight(),
                    bottomPanel.getButtonsViewHeight());
            int mainViewHeight = containerHeight - dialogTopMargin - getAuctionBlockHeight()
                    - cornerRadius - bottomPanel.getAdditionalGroup().getMeasuredHeight();
            mainViewHeight += minHeight;
            animations.add(ViewAnimUtils.createAnimator(mainViewContainer,
                    ViewAnimUtils.AnimProperty.HEIGHT, mainViewContainer.getMeasuredHeight(),
                    mainViewHeight, DURATION));

            if (bottomSeparator.getVisibility() != View.GONE) {
                animations.add(ViewAnimUtils.createAnimator(bottomSeparator,
                        ViewAnimUtils.AnimProperty.HEIGHT,
                        (int) resources.getDimension(R.dimen.screen_default_corner_radius),
                        0, DURATION));
            }

            if (expandAdditionalPanel) {
                animations.add(ViewAnimUtils.createAnimator(additionalContainer,
                        ViewAnimUtils.AnimProperty.HEIGHT, minHeight, 0, DURATION));
            }
            if (!hasMultipleOptions() && isCrewTypesAvailable()) {
                animations.add(ViewAnimUtils.createAnimator(crewTypesViewContainer,
                        ViewAnimUtils.AnimProperty.HEIGHT, crewTypesViewContainer.getMeasuredHeight(),
                        0, DURATION));
            }
            queue.offer(new AnimationGroup(animations, getEndListener(callbacks, 1)));

            return queue;
        }

        /**
         * Auto mode reuses the crew family's full-screen transition here and for offers.
         */
        public Queue buildBecomeDriverQueue(List callbacks) {
            return crewTransitions.buildFullScreenQueue(callbacks);
        }

        /**
         * Bus transition is shared with crew mode, including its selected-view margin move.
         */
        public Queue buildBusQueue(List callbacks) {
            return crewTransitions.buildBusQueue(callbacks);
        }

        /**
         * To SELECTING_CREW. The main target subtracts required bottom height and crew types
         * height, then adds the panel's measured height back when no crew types are available;
         * e.g. container 0 and panel 200 without crew types: -200 + 200 nets 0.
         */
        public Queue buildSelectingCrewQueue(List callbacks) {
            Queue queue = new LinkedList<>();
            View additionalGroup = bottomPanel.getAdditionalGroup();
            int buttonsViewHeight = bottomPanel.getButtonsViewHeight();
            View bottomSeparator = bottomPanel.getBottomSeparator();
            int cornerRadius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            List<PropertyAnimation> fadeOut = new ArrayList<>();
            ViewAnimUtils.AnimProperty alpha = ViewAnimUtils.AnimProperty.ALPHA;
            fadeOut.add(ViewAnimUtils.createAnimator(mainViewContainer.getChildAt(0), alpha, 1, 0, DURATION));
            if (isSpecialModeEnabled()) {
                fadeOut.add(ViewAnimUtils.createAnimator(additionalGroup, alpha, 1, 0, DURATION));
            }
            if (isCrewTypesAvailable()) {
                fadeOut.add(ViewAnimUtils.createAnimator(crewTypesViewContainer.getChildAt(0), alpha, 1, 0,
                        DURATION));
            }
            queue.offer(new AnimationGroup(fadeOut, getEndListener(callbacks, 0)));

            List<PropertyAnimation> resize = new ArrayList<>();
            ViewAnimUtils.AnimProperty height = ViewAnimUtils.AnimProperty.HEIGHT;
            resize.add(ViewAnimUtils.createAnimator(mainViewContainer, height,
                    mainViewContainer.getMeasuredHeight(),
                    containerHeight - headerHeight - getRequiredBottomHeight()
                            - Math.max(crewTypesViewContainer.getMeasuredHeight(),
                            ViewAnimUtils.measureHeight(crewTypesPanel))
                            + (!isCrewTypesAvailable() ? ViewAnimUtils.measureHeight(crewTypesPanel) : 0),
                    DURATION));
            resize.add(ViewAnimUtils.createAnimator(additionalGroup, height, buttonsViewHeight, 0, DURATION));
            resize.add(ViewAnimUtils.createAnimator(bottomSeparator, height, 0, cornerRadius, DURATION));
            queue.offer(new AnimationGroup(resize, getEndListener(callbacks, 1)));

            List<PropertyAnimation> fadeIn = new ArrayList<>();
            if (isCrewTypesAvailable()) {
                fadeIn.add(ViewAnimUtils.createAnimator(crewTypesViewContainer.getChildAt(0), alpha, 0, 1,
                        DURATION));
            }
            // The bottom container's first child fades in, not the panel view itself.
            fadeIn.add(ViewAnimUtils.createAnimator(bottomViewContainer.getChildAt(0), alpha, 0, 1, DURATION));
            fadeIn.add(ViewAnimUtils.createAnimator(bottomSeparator, alpha, 0, 1, DURATION));
            queue.offer(new AnimationGroup(fadeIn, getEndListener(callbacks, 2)));
            return queue;
        }

        /**
         * From an options screen to address editing: the main target is container minus header
         * minus required bottom height, and the additional group closes only in special mode.
         */
        public Queue buildEditAddressFromOptionsQueue(List callbacks) {
            Queue queue = new LinkedList<>();
            View additionalGroup = bottomPanel.getAdditionalGroup();
            int buttonsViewHeight = bottomPanel.getButtonsViewHeight();
            View bottomSeparator = bottomPanel.getBottomSeparator();
            int cornerRadius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            List<PropertyAnimation> fadeOut = new ArrayList<>();
            ViewAnimUtils.AnimProperty alpha = ViewAnimUtils.AnimProperty.ALPHA;
            fadeOut.add(ViewAnimUtils.createAnimator(mainViewContainer.getChildAt(0), alpha, 1, 0, DURATION));
            if (isSpecialModeEnabled()) {
                fadeOut.add(ViewAnimUtils.createAnimator(additionalGroup, alpha, 1, 0, DURATION));
            }
            queue.offer(new AnimationGroup(fadeOut, getEndListener(callbacks, 0)));

            List<PropertyAnimation> resize = new ArrayList<>();
            ViewAnimUtils.AnimProperty height = ViewAnimUtils.AnimProperty.HEIGHT;
            resize.add(ViewAnimUtils.createAnimator(mainViewContainer, height,
                    mainViewContainer.getMeasuredHeight(),
                    containerHeight - headerHeight - getRequiredBottomHeight(), DURATION));
            if (isSpecialModeEnabled()) {
                resize.add(ViewAnimUtils.createAnimator(additionalGroup, height, buttonsViewHeight, 0, DURATION));
            }
            resize.add(ViewAnimUtils.createAnimator(bottomSeparator, height, 0, cornerRadius, DURATION));
            queue.offer(new AnimationGroup(resize, getEndListener(callbacks, 1)));

            List<PropertyAnimation> fadeIn = new ArrayList<>();
            fadeIn.add(ViewAnimUtils.createAnimator(bottomSeparator, alpha, 0, 1, DURATION));
            queue.offer(new AnimationGroup(fadeIn, getEndListener(callbacks, 2)));
            return queue;
        }

        /**
         * To the invoice screen in two steps with no fade-in. Target: container - dialog top
         * margin - auction block - main corner - additional group, e.g. 1600 - 300 - 72 - 24 - 120
         * = 1084.
         */
        public Queue buildInvoiceQueue(List callbacks) {
            Queue queue = new LinkedList<>();
            List<PropertyAnimation> fadeOut = new ArrayList<>();
            ViewAnimUtils.AnimProperty alpha = ViewAnimUtils.AnimProperty.ALPHA;
            fadeOut.add(ViewAnimUtils.createAnimator(mainViewContainer.getChildAt(0), alpha, 1, 0, DURATION));
            if (isSpecialModeEnabled()) {
                fadeOut.add(ViewAnimUtils.createAnimator(bottomPanel.getAdditionalGroup(), alpha, 1, 0, DURATION));
            }
            View bottomSeparator = bottomPanel.getBottomSeparator();
            // A GONE separator is neither faded nor resized.
            if (bottomSeparator.getVisibility() != View.GONE) {
                fadeOut.add(ViewAnimUtils.createAnimator(bottomSeparator, alpha, 1, 0, DURATION));
            }
            queue.offer(new AnimationGroup(fadeOut, getEndListener(callbacks, 0)));

            List<PropertyAnimation> resize = new ArrayList<>();
            int dialogTopMargin = (int) resources.getDimension(R.dimen.invoice_request_top_margin);
            int mainCornerRadius = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);
            ViewAnimUtils.AnimProperty height = ViewAnimUtils.AnimProperty.HEIGHT;
            resize.add(ViewAnimUtils.createAnimator(mainViewContainer, height,
                    mainViewContainer.getMeasuredHeight(),
                    containerHeight - dialogTopMargin - getAuctionBlockHeight() - mainCornerRadius
                            - bottomPanel.getAdditionalGroup().getMeasuredHeight(), DURATION));
            if (bottomSeparator.getVisibility() != View.GONE) {
                resize.add(ViewAnimUtils.createAnimator(bottomSeparator, height,
                        (int) resources.getDimension(R.dimen.screen_default_corner_radius), 0, DURATION));
            }
            queue.offer(new AnimationGroup(resize, getEndListener(callbacks, 1)));
            return queue;
        }

        public Queue buildOfferQueue(List callbacks) {
            return crewTransitions.buildFullScreenQueue(callbacks);
        }

        /**
         * Route reuses the crew-type queue, so it also reacts to a previous SHOW_STOPS_LIST or
         * BUS_SELECTED screen.
         */
        public Queue buildRouteQueue(List callbacks) {
            return autoTransitions.buildCrewTypeQueue(callbacks);
        }

        /**
         * From the route screen to its stops: the main container takes the bottom container's
         * height minus the main corner, which the draggable container gains from 0, so total
         * height holds; e.g. main 900, bottom 300, corner 24 give main 1176 and draggable 24.
         */
        public Queue buildRouteStopsQueue(List callbacks) {
            Queue queue = new LinkedList<>();
            List<PropertyAnimation> fadeOut = new ArrayList<>();
            ViewAnimUtils.AnimProperty alpha = ViewAnimUtils.AnimProperty.ALPHA;
            fadeOut.add(ViewAnimUtils.createAnimator(mainViewContainer.getChildAt(0), alpha, 1, 0, DURATION));
            fadeOut.add(ViewAnimUtils.createAnimator(bottomPanel.getAdditionalGroup(), alpha, 1, 0, DURATION));
            queue.offer(new AnimationGroup(fadeOut, getEndListener(callbacks, 0)));

            List<PropertyAnimation> resize = new ArrayList<>();
            int mainCornerRadius = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);
            ViewAnimUtils.AnimProperty height = ViewAnimUtils.AnimProperty.HEIGHT;
            resize.add(ViewAnimUtils.createAnimator(mainViewContainer, height,
                    mainViewContainer.getMeasuredHeight(),
                    mainViewContainer.getMeasuredHeight() + bottomViewContainer.getMeasuredHeight()
                            - mainCornerRadius, DURATION));
            resize.add(ViewAnimUtils.createAnimator(bottomViewContainer, height,
                    bottomViewContainer.getMeasuredHeight(), 0, DURATION));
            resize.add(ViewAnimUtils.createAnimator(draggableContainer, height, 0, mainCornerRadius, DURATION));
            queue.offer(new AnimationGroup(resize, getEndListener(callbacks, 1)));
            return queue;
        }

        /**
         * To the stops list from anywhere but the route: the draggable container settles at the
         * main corner radius from its current height, the main fills below the header and the
         * bottom closes; crew types collapse only when leaving BUS_SELECTED.
         */
        public Queue buildStopsListQueue(List callbacks) {
            Queue queue = new LinkedList<>();
            List<PropertyAnimation> fadeOut = new ArrayList<>();
            fadeOut.add(ViewAnimUtils.createAnimator(crewTypesViewContainer.getChildAt(0),
                    ViewAnimUtils.AnimProperty.ALPHA, 1, 0, DURATION));
            queue.offer(new AnimationGroup(fadeOut, getEndListener(callbacks, 0)));

            List<PropertyAnimation> resize = new ArrayList<>();
            int mainCornerRadius = (int) TaxophoneApplication.instance().getResources()
                    .getDimension(R.dimen.main_screen_default_corner_radius);
            ViewAnimUtils.AnimProperty height = ViewAnimUtils.AnimProperty.HEIGHT;
            resize.add(ViewAnimUtils.createAnimator(draggableContainer, height, draggableContainer.getHeight(),
                    mainCornerRadius, DURATION));
            resize.add(ViewAnimUtils.createAnimator(mainViewContainer, height,
                    mainViewContainer.getMeasuredHeight(), containerHeight - headerHeight, DURATION));
            if (state == OrderScreen.BUS_SELECTED) {
                resize.add(ViewAnimUtils.createAnimator(crewTypesViewContainer, height,
                        crewTypesViewContainer.getMeasuredHeight(), 0, DURATION));
            }
            resize.add(ViewAnimUtils.createAnimator(bottomViewContainer, height,
                    bottomViewContainer.getMeasuredHeight(), 0, DURATION));
            queue.offer(new AnimationGroup(resize, getEndListener(callbacks, 1)));
            return queue;
        }
    }

    /**
     * Remote-order transitions, also reached from the transport family for its main and suggested
     * screens and from the auto family for full-screen and bus screens.
     */
    private class CrewTransitions {
        /**
         * Options reached from an input screen. growBottom holds only in special mode with crew
         * types not hidden and when leaving comment or phone input; then the main container also
         * gives up the corner radius, which separator and panel gain.
         */
        private Queue buildOptionsFromInputQueue(List callbacks) {
            Queue queue = new LinkedList<>();
            View bottomSeparator = bottomPanel.getBottomSeparator();
            int cornerRadius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            boolean growBottom = isSpecialModeEnabled() && !isCrewTypesHidden()
                    && (state == OrderScreen.ADDING_COMMENT || state == OrderScreen.ADDING_PHONE);
            int extraHeight = growBottom ? cornerRadius : 0;
            List<PropertyAnimation> fadeOut = new ArrayList<>();
            ViewAnimUtils.AnimProperty alpha = ViewAnimUtils.AnimProperty.ALPHA;
            fadeOut.add(ViewAnimUtils.createAnimator(mainViewContainer.getChildAt(0), alpha, 1, 0, DURATION));
            fadeOut.add(ViewAnimUtils.createAnimator(bottomSeparator, alpha, 1, 0, DURATION));
            View crewTypesView = crewTypesViewContainer.getChildAt(0);
            // Guarded because the crew-types container may have no child here.
            if (crewTypesView != null) {
                fadeOut.add(ViewAnimUtils.createAnimator(crewTypesView, alpha, 1, 0, DURATION));
            }
            if (isSpecialModeEnabled() && !isCrewTypesAvailable()) {
                fadeOut.add(ViewAnimUtils.createAnimator(bottomSeparator, alpha, 1, 0, DURATION));
            }
            queue.offer(new AnimationGroup(fadeOut, getEndListener(callbacks, 0)));

            List<PropertyAnimation> resize = new ArrayList<>();
            // Crew types reopen to their child's measured height and the main container shrinks by
            // the same amount plus extraHeight; e.g. child 240 and extra 12 take main from 1000 to
            // 748.
            int crewTypesHeight = ViewAnimUtils.measureHeight(crewTypesViewContainer.getChildAt(0));
            ViewAnimUtils.AnimProperty height = ViewAnimUtils.AnimProperty.HEIGHT;
            resize.add(ViewAnimUtils.createAnimator(crewTypesViewContainer, height, 0, crewTypesHeight, DURATION));
            resize.add(ViewAnimUtils.createAnimator(crewTypesViewContainer.getChildAt(0), height, 0,
                    crewTypesHeight, DURATION));
            // Outside special mode the separator closes from the corner radius.
            if (!isSpecialModeEnabled()) {
                resize.add(ViewAnimUtils.createAnimator(bottomSeparator, height, cornerRadius, 0, DURATION));
            }
            resize.add(ViewAnimUtils.createAnimator(mainViewContainer, height,
                    mainViewContainer.getMeasuredHeight(),
                    mainViewContainer.getMeasuredHeight() - crewTypesHeight - extraHeight, DURATION));
            if (growBottom) {
                resize.add(ViewAnimUtils.createAnimator(bottomSeparator, height, bottomSeparator.getHeight(),
                        cornerRadius, DURATION));
            }
            if (growBottom) {
                resize.add(ViewAnimUtils.createAnimator(bottomPanel, height,
                        bottomViewContainer.getMeasuredHeight(),
                        bottomViewContainer.getMeasuredHeight() + cornerRadius, DURATION));
            }
            queue.offer(new AnimationGroup(resize, getEndListener(callbacks, 1)));

            List<PropertyAnimation> fadeIn = new ArrayList<>();
            fadeIn.add(ViewAnimUtils.createAnimator(crewTypesViewContainer.getChildAt(0), alpha, 0, 1, DURATION));
            if (isSpecialModeEnabled() && !isCrewTypesAvailable()) {
                fadeIn.add(ViewAnimUtils.createAnimator(bottomSeparator, alpha, 0, 1, DURATION));
            }
            queue.offer(new AnimationGroup(fadeIn, getEndListener(callbacks, 2)));
            return queue;
        }

        /**
         * Options reached from the main screen. With crew types available and fewer than two
         * options, crew types fade and collapse into the main container; with two or more they
         * stay, and a third step fades them back in.
         */
        private Queue buildOptionsFromMainQueue(List callbacks) {
            Queue queue = new LinkedList<>();
            View bottomSeparator = bottomPanel.getBottomSeparator();
            int cornerRadius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            List<PropertyAnimation> fadeOut = new ArrayList<>();
            ViewAnimUtils.AnimProperty alpha = ViewAnimUtils.AnimProperty.ALPHA;
            fadeOut.add(ViewAnimUtils.createAnimator(mainViewContainer.getChildAt(0), alpha, 1, 0, DURATION));
            if (!hasMultipleOptions() && isCrewTypesAvailable()) {
                fadeOut.add(ViewAnimUtils.createAnimator(crewTypesViewContainer.getChildAt(0), alpha, 1, 0,
                        DURATION));
            }
            if (isSpecialModeEnabled() && (isCrewTypesAvailable() || isCrewTypesHidden())) {
                fadeOut.add(ViewAnimUtils.createAnimator(bottomSeparator, alpha, 1, 0, DURATION));
            }
            queue.offer(new AnimationGroup(fadeOut, getEndListener(callbacks, 0)));

            List<PropertyAnimation> resize = new ArrayList<>();
            // Target: container - header + small margin - (crew types, or footer in special mode,
            // or 0) + (crew types again when they collapse) - bottom + (buttons height in special
            // mode with none available or hidden) + corner. Available with one option cancels the
            // crew terms: 1600 - 200 + 8 - 300 + 12 = 1120.
            int targetHeight = containerHeight - headerHeight
                    + (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.small_margin)
                    - (isCrewTypesAvailable() ? crewTypesViewContainer.getMeasuredHeight()
                    : isSpecialModeEnabled() ? ViewAnimUtils.measureHeight(footerPanel) : 0)
                    + (!hasMultipleOptions() && isCrewTypesAvailable() ? crewTypesViewContainer.getMeasuredHeight() : 0)
                    - bottomViewContainer.getMeasuredHeight()
                    + (isSpecialModeEnabled() && !isCrewTypesAvailable() && !isCrewTypesHidden()
                    ? bottomPanel.getButtonsViewHeight() : 0) + cornerRadius;
            ViewAnimUtils.AnimProperty height = ViewAnimUtils.AnimProperty.HEIGHT;
            resize.add(ViewAnimUtils.createAnimator(mainViewContainer, height,
                    mainViewContainer.getMeasuredHeight(), targetHeight, DURATION));
            if (!hasMultipleOptions() && isCrewTypesAvailable()) {
                resize.add(ViewAnimUtils.createAnimator(crewTypesViewContainer, height,
                        crewTypesViewContainer.getMeasuredHeight(), 0, DURATION));
            }
            PropertyAnimation bottomAnimation;
            // In special mode with crew types available or hidden the separator closes; otherwise
            // the bottom container gets its resize from its measured height.
            if (isSpecialModeEnabled() && (isCrewTypesAvailable() || isCrewTypesHidden())) {
                bottomAnimation = ViewAnimUtils.createAnimator(bottomSeparator, height, cornerRadius, 0, DURATION);
            } else {
                int shrink = !isSpecialModeEnabled() || !isCrewTypesAvailable() ? 0 : cornerRadius;
                bottomAnimation = ViewAnimUtils.createAnimator(bottomViewContainer, height,
                        ViewAnimUtils.measureHeight(bottomViewContainer),
                        ViewAnimUtils.measureHeight(bottomViewContainer) - shrink, DURATION);
            }
            resize.add(bottomAnimation);
            queue.offer(new AnimationGroup(resize, getEndListener(callbacks, 1)));

            List<PropertyAnimation> fadeIn = new ArrayList<>();
            // The fade-in step exists only with two or more options, so otherwise the queue has
            // two steps.
            if (hasMultipleOptions()) {
                fadeIn.add(ViewAnimUtils.createAnimator(crewTypesViewContainer.getChildAt(0), alpha, 0, 1,
                        DURATION));
                queue.offer(new AnimationGroup(fadeIn, getEndListener(callbacks, 2)));
            }
            return queue;
        }

        /**
         * Options from the crew-type screen, balanced: main loses footer (with several options)
         * plus main corner minus corner, while crew types gain the footer, the draggable container
         * gains the main corner and the separator loses the corner; e.g. footer 200, main corner
         * 24, corner 12: main -212, others +200, +24, -12.
         */
        private Queue buildOptionsFromCrewTypeQueue(List callbacks) {
            Queue queue = new LinkedList<>();
            int cornerRadius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            View bottomSeparator = bottomPanel.getBottomSeparator();
            List<PropertyAnimation> fadeOut = new ArrayList<>();
            ViewAnimUtils.AnimProperty alpha = ViewAnimUtils.AnimProperty.ALPHA;
            fadeOut.add(ViewAnimUtils.createAnimator(mainViewContainer.getChildAt(0), alpha, 1, 0, DURATION));
            queue.offer(new AnimationGroup(fadeOut, getEndListener(callbacks, 0)));

            int mainCornerRadius = (int) TaxophoneApplication.instance().getResources()
                    .getDimension(R.dimen.main_screen_default_corner_radius);
            List<PropertyAnimation> resize = new ArrayList<>();
            // Footer height is measured now, so the crew-types container opens to the footer
            // panel's size rather than its own.
            int footerHeight = ViewAnimUtils.measureHeight(footerPanel);
            if (hasMultipleOptions()) {
                resize.add(ViewAnimUtils.createAnimator(crewTypesViewContainer,
                        ViewAnimUtils.AnimProperty.HEIGHT, 0, footerHeight, DURATION));
            }
            ViewAnimUtils.AnimProperty height = ViewAnimUtils.AnimProperty.HEIGHT;
            resize.add(ViewAnimUtils.createAnimator(bottomSeparator, height, cornerRadius, 0, DURATION));
            resize.add(ViewAnimUtils.createAnimator(draggableContainer, height, 0, mainCornerRadius, DURATION));
            resize.add(ViewAnimUtils.createAnimator(mainViewContainer, height,
                    mainViewContainer.getMeasuredHeight(),
                    mainViewContainer.getMeasuredHeight() - (!hasMultipleOptions() ? 0 : footerHeight)
                            - mainCornerRadius + cornerRadius, DURATION));
            queue.offer(new AnimationGroup(resize, getEndListener(callbacks, 1)));

            List<PropertyAnimation> fadeIn = new ArrayList<>();
            fadeIn.add(ViewAnimUtils.createAnimator(footerPanel, alpha, 0, 1, DURATION));
            queue.offer(new AnimationGroup(fadeIn, getEndListener(callbacks, 2)));
            return queue;
        }

        public Queue buildAuctionQueue(List callbacks) {
            return buildInvoiceQueue(callbacks);
        }

        public Queue buildBecomeDriverQueue(List callbacks) {
            return buildFullScreenQueue(callbacks);
        }

        /**
         * Into BUS_SELECTED: the main container closes to 0, the bottom keeps one normal margin,
         * and crew types return to the panel's original height when available.
         */
        public Queue buildBusQueue(List callbacks) {
            Queue queue = new LinkedList<>();
            View bottomSeparator = bottomPanel.getBottomSeparator();
            List<PropertyAnimation> fadeOut = new ArrayList<>();
            ViewAnimUtils.AnimProperty alpha = ViewAnimUtils.AnimProperty.ALPHA;
            fadeOut.add(ViewAnimUtils.createAnimator(mainViewContainer.getChildAt(0), alpha, 1, 0, DURATION));
            fadeOut.add(ViewAnimUtils.createAnimator(bottomViewContainer.getChildAt(0), alpha, 1, 0, DURATION));
            fadeOut.add(ViewAnimUtils.createAnimator(bottomSeparator, alpha, 1, 0, DURATION));
            queue.offer(new AnimationGroup(fadeOut, getEndListener(callbacks, 0)));

            List<PropertyAnimation> resize = new ArrayList<>();
            ViewAnimUtils.AnimProperty height = ViewAnimUtils.AnimProperty.HEIGHT;
            resize.add(ViewAnimUtils.createAnimator(mainViewContainer, height, mainViewContainer.getHeight(), 0,
                    DURATION));
            resize.add(ViewAnimUtils.createAnimator(bottomViewContainer, height, bottomViewContainer.getHeight(),
                    (int) resources.getDimension(R.dimen.normal_margin), DURATION));
            if (isCrewTypesAvailable()) {
                resize.add(ViewAnimUtils.createAnimator(crewTypesViewContainer, height,
                        crewTypesViewContainer.getHeight(), crewTypesPanel.getViewOriginalHeight(), DURATION));
            }
            if (selectedView != null) {
                ViewGroup.MarginLayoutParams layoutParams =
                        (ViewGroup.MarginLayoutParams) selectedView.getLayoutParams();
                int bottomMargin = layoutParams.bottomMargin;
                int targetMargin;
                // New bottom margin: from the crew-type screen, three times the draggable
                // container's measured height plus crew types' original height; otherwise the
                // current margin less the main and bottom heights. A normal margin is added either
                // way, e.g. 60 + 200 + 16 = 276.
                if (state == OrderScreen.SELECTING_CREW_TYPE) {
                    targetMargin = ViewAnimUtils.measureHeight(draggableContainer) * 3
                            + crewTypesPanel.getViewOriginalHeight();
                } else {
                    targetMargin = bottomMargin - mainViewContainer.getHeight() - bottomViewContainer.getHeight();
                }
                resize.add(ViewAnimUtils.createAnimator(selectedView, ViewAnimUtils.AnimProperty.MARGIN_BOTTOM,
                        bottomMargin, targetMargin + (int) resources.getDimension(R.dimen.normal_margin),
                        DURATION));
            }
            queue.offer(new AnimationGroup(resize, getEndListener(callbacks, 1)));

            // Crew types fade back in only when leaving the crew-type screen; otherwise two steps.
            if (state == OrderScreen.SELECTING_CREW_TYPE) {
                List<PropertyAnimation> fadeIn = new ArrayList<>();
                fadeIn.add(ViewAnimUtils.createAnimator(crewTypesViewContainer.getChildAt(0), alpha, 0, 1,
                        DURATION));
                queue.offer(new AnimationGroup(fadeIn, getEndListener(callbacks, 2)));
            }
            return queue;
        }

        /**
         * To invoice, and auction, in crew mode: the main target subtracts the additional group's
         * height twice and adds back crew types' height, which collapses in the same step along
         * with the footer.
         */
        public Queue buildInvoiceQueue(List callbacks) {
            Queue queue = new LinkedList<>();
            List<PropertyAnimation> fadeOut = new ArrayList<>();
            ViewAnimUtils.AnimProperty alpha = ViewAnimUtils.AnimProperty.ALPHA;
            fadeOut.add(ViewAnimUtils.createAnimator(mainViewContainer.getChildAt(0), alpha, 1, 0, DURATION));
            fadeOut.add(ViewAnimUtils.createAnimator(crewTypesViewContainer.getChildAt(0), alpha, 1, 0, DURATION));
            queue.offer(new AnimationGroup(fadeOut, getEndListener(callbacks, 0)));

            List<PropertyAnimation> resize = new ArrayList<>();
            int dialogTopMargin = (int) resources.getDimension(R.dimen.invoice_request_top_margin);
            int mainCornerRadius = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);
            ViewAnimUtils.AnimProperty height = ViewAnimUtils.AnimProperty.HEIGHT;
            resize.add(ViewAnimUtils.createAnimator(mainViewContainer, height,
                    mainViewContainer.getMeasuredHeight(),
                    containerHeight - dialogTopMargin - getAuctionBlockHeight() - mainCornerRadius
                            - bottomPanel.getAdditionalGroup().getMeasuredHeight() * 2
                            + crewTypesViewContainer.getMeasuredHeight(), DURATION));
            resize.add(ViewAnimUtils.createAnimator(crewTypesViewContainer, height,
                    crewTypesViewContainer.getMeasuredHeight(), 0, DURATION));
            // The footer closes starting from the crew-types panel's measured height, not its own.
            resize.add(ViewAnimUtils.createAnimator(footerPanel, height,
                    crewTypesPanel.getMeasuredHeight(), 0, DURATION));
            queue.offer(new AnimationGroup(resize, getEndListener(callbacks, 1)));
            return queue;
        }

        /**
         * Back to options from invoice: crew types and footer return to the panel's original
         * height and the main takes what remains under the header less the auction block, e.g.
         * 1600 - 200 - 200 - 72 = 1128.
         */
        public Queue buildOptionsFromInvoiceQueue(List callbacks) {
            Queue queue = new LinkedList<>();
            List<PropertyAnimation> fadeOut = new ArrayList<>();
            ViewAnimUtils.AnimProperty alpha = ViewAnimUtils.AnimProperty.ALPHA;
            fadeOut.add(ViewAnimUtils.createAnimator(mainViewContainer.getChildAt(0), alpha, 1, 0, DURATION));
            fadeOut.add(ViewAnimUtils.createAnimator(crewTypesPanel, alpha, 1, 0, DURATION));
            queue.offer(new AnimationGroup(fadeOut, getEndListener(callbacks, 0)));

            List<PropertyAnimation> resize = new ArrayList<>();
            int targetHeight = containerHeight - headerHeight - crewTypesPanel.getViewOriginalHeight()
                    - getAuctionBlockHeight();
            ViewAnimUtils.AnimProperty height = ViewAnimUtils.AnimProperty.HEIGHT;
            resize.add(ViewAnimUtils.createAnimator(mainViewContainer, height,
                    mainViewContainer.getMeasuredHeight(), targetHeight, DURATION));
            resize.add(ViewAnimUtils.createAnimator(crewTypesViewContainer, height,
                    crewTypesViewContainer.getMeasuredHeight(), crewTypesPanel.getViewOriginalHeight(), DURATION));
            resize.add(ViewAnimUtils.createAnimator(footerPanel, height,
                    crewTypesViewContainer.getMeasuredHeight(), crewTypesPanel.getViewOriginalHeight(), DURATION));
            queue.offer(new AnimationGroup(resize, getEndListener(callbacks, 1)));
            return queue;
        }

        /**
         * Back to the main screen in crew mode. panelFaded records whether step one already fades
         * the bottom panel, so the crew-type check below does not add a second fade and the resize
         * branch knows the panel is hidden.
         */
        public Queue buildNothingSelectedQueue(List callbacks) {
            Queue queue = new LinkedList<>();
            View bottomSeparator = bottomPanel.getBottomSeparator();
            int cornerRadius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            List<PropertyAnimation> fadeOut = new ArrayList<>();
            ViewAnimUtils.AnimProperty alpha = ViewAnimUtils.AnimProperty.ALPHA;
            fadeOut.add(ViewAnimUtils.createAnimator(mainViewContainer.getChildAt(0), alpha, 1, 0, DURATION));
            if (isSpecialModeEnabled()) {
                fadeOut.add(ViewAnimUtils.createAnimator(crewTypesViewContainer.getChildAt(0), alpha, 1, 0,
                        DURATION));
                // The inner special-mode test repeats the outer one; the separator fades only when
                // leaving an options screen with crew types available.
                if (isSpecialModeEnabled() && isCrewTypesAvailable() && (state == OrderScreen.SELECTING_REQUIREMENTS
                        || state == OrderScreen.SELECTING_PAYMENT_OPTIONS
                        || state == OrderScreen.SELECTING_PRE_ORDER_TIME)) {
                    fadeOut.add(ViewAnimUtils.createAnimator(bottomSeparator, alpha, 1, 0, DURATION));
                }
            }
            boolean panelFaded;
            // The panel fades when leaving the frame partner screen without a partner site, when
            // leaving BUS_SELECTED, or when leaving the crew-type screen with a zero-height panel.
            if (state == OrderScreen.FRAME_PARTNER && !hasPartnerSite()) {
                fadeOut.add(ViewAnimUtils.createAnimator(bottomPanel, alpha, 1, 0, DURATION));
                panelFaded = true;
            } else {
                panelFaded = false;
            }
            if (OrderProvider.getInstance().isRemoteOrderEnabled() && state == OrderScreen.BUS_SELECTED) {
                fadeOut.add(ViewAnimUtils.createAnimator(bottomPanel, alpha, 1, 0, DURATION));
                panelFaded = true;
            }
            if (state == OrderScreen.BUS_SELECTED) {
                fadeOut.add(ViewAnimUtils.createAnimator(bottomSeparator, alpha, 1, 0, DURATION));
                fadeOut.add(ViewAnimUtils.createAnimator(bottomPanel, alpha, 1, 0, DURATION));
                panelFaded = true;
            }
            if (!panelFaded && bottomPanel.getHeight() == 0 && state == OrderScreen.SELECTING_CREW_TYPE) {
                fadeOut.add(ViewAnimUtils.createAnimator(bottomPanel, alpha, 1, 0, DURATION));
                panelFaded = true;
            }
            queue.offer(new AnimationGroup(fadeOut, getEndListener(callbacks, 0)));

            List<PropertyAnimation> resize = new ArrayList<>();
            ViewAnimUtils.AnimProperty height = ViewAnimUtils.AnimProperty.HEIGHT;
            // The main container collapses to getMainContentHeight in every case.
            resize.add(ViewAnimUtils.createAnimator(mainViewContainer, height,
                    mainViewContainer.getMeasuredHeight(), getMainContentHeight(), DURATION));
            // Start height is the smaller of the expected and laid-out panel heights; the bottom
            // grows from it only in the else branch below.
            int currentHeight = Math.min(getBottomPanelHeight(), bottomPanel.getHeight());
            int panelHeight = ViewAnimUtils.measureHeight(bottomPanel);
            // The else branch covers suggested-address lists, frame partner, partner without a
            // site, and a faded zero-height panel on the crew-type screen; there the bottom grows
            // to the measured panel height if shorter.
            if (state != OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED
                    && state != OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED && state != OrderScreen.FRAME_PARTNER
                    && (state != OrderScreen.PARTNER || hasPartnerSite())
                    && (!panelFaded || bottomPanel.getHeight() != 0 || state != OrderScreen.SELECTING_CREW_TYPE)) {
                // Options screens without crew types collapse the crew-types container;
                // BUS_SELECTED moves the selected view and, with remote ordering, sizes bottom
                // container and panel to the required bottom height.
                if (!isCrewTypesAvailable() && (state == OrderScreen.SELECTING_REQUIREMENTS
                        || state == OrderScreen.SELECTING_PAYMENT_OPTIONS
                        || state == OrderScreen.SELECTING_PRE_ORDER_TIME)) {
                    resize.add(ViewAnimUtils.createAnimator(crewTypesViewContainer, height,
                            crewTypesViewContainer.getMeasuredHeight(), 0, DURATION));
                } else if (state == OrderScreen.BUS_SELECTED) {
                    if (selectedView != null) {
                        ViewGroup.MarginLayoutParams layoutParams =
                                (ViewGroup.MarginLayoutParams) selectedView.getLayoutParams();
                        resize.add(ViewAnimUtils.createAnimator(selectedView,
                                ViewAnimUtils.AnimProperty.MARGIN_BOTTOM,
                                layoutParams.bottomMargin,
                                getMainContentHeight() + crewTypesPanel.getViewOriginalHeight()
                                        + ViewAnimUtils.measureHeight(bottomPanel)
                                        + (int) resources.getDimension(R.dimen.normal_margin) + cornerRadius,
                                DURATION));
                    }
                    if (OrderProvider.getInstance().isRemoteOrderEnabled()) {
                        resize.add(ViewAnimUtils.createAnimator(bottomViewContainer, height,
                                bottomViewContainer.getHeight(), getRequiredBottomHeight(), DURATION));
                        resize.add(ViewAnimUtils.createAnimator(bottomPanel, height, bottomPanel.getHeight(),
                                getRequiredBottomHeight(), DURATION));
                    }
                }
            } else if (currentHeight < panelHeight) {
                resize.add(ViewAnimUtils.createAnimator(bottomViewContainer, height, currentHeight, panelHeight,
                        DURATION));
            }
            // Leaving an options screen in special mode with crew types, the separator reopens to
            // the corner radius, matching its fade-out in step one.
            if (isSpecialModeEnabled() && isCrewTypesAvailable() && (state == OrderScreen.SELECTING_REQUIREMENTS
                    || state == OrderScreen.SELECTING_PAYMENT_OPTIONS
                    || state == OrderScreen.SELECTING_PRE_ORDER_TIME)) {
                resize.add(ViewAnimUtils.createAnimator(bottomSeparator, height, 0, cornerRadius, DURATION));
            }
            // With transport destinations on, crew types reopen to their child's measured height.
            if (JaldaToService.getInstance().areDestinationsEnabled() && isCrewTypesAvailable()) {
                resize.add(ViewAnimUtils.createAnimator(crewTypesViewContainer, height, 0,
                        ViewAnimUtils.measureHeight(crewTypesViewContainer.getChildAt(0)), DURATION));
            }
            queue.offer(new AnimationGroup(resize, getEndListener(callbacks, 1)));

            List<PropertyAnimation> fadeIn = new ArrayList<>();
            // Screens outside the crew-type, address, frame-partner and partner-without-site group
            // fade in only the separator for options screens or bottom child and separator for
            // BUS_SELECTED; any other screen returns after two steps.
            if (state != OrderScreen.SELECTING_CREW_TYPE && state != OrderScreen.EDITING_ALL_ADDRESS
                    && state != OrderScreen.ADDING_ENTRANCE && state != OrderScreen.FRAME_PARTNER
                    && (state != OrderScreen.PARTNER || hasPartnerSite())) {
                if (state != OrderScreen.SELECTING_REQUIREMENTS && state != OrderScreen.SELECTING_PAYMENT_OPTIONS
                        && state != OrderScreen.SELECTING_PRE_ORDER_TIME) {
                    if (state != OrderScreen.BUS_SELECTED) {
                        return queue;
                    }
                    fadeIn.add(ViewAnimUtils.createAnimator(bottomViewContainer.getChildAt(0), alpha, 0, 1,
                            SLOW_DURATION));
                    fadeIn.add(ViewAnimUtils.createAnimator(bottomSeparator, alpha, 0, 1, SLOW_DURATION));
                } else {
                    fadeIn.add(ViewAnimUtils.createAnimator(bottomSeparator, alpha, 0, 1, SLOW_DURATION));
                }
            } else {
                if (isBottomPanelVisible()) {
                    fadeIn.add(ViewAnimUtils.createAnimator(crewTypesViewContainer.getChildAt(0), alpha, 0, 1,
                            SLOW_DURATION));
                    // The separator fades in only when it is not already fully opaque.
                    if (bottomSeparator.getAlpha() < 1.0F) {
                        fadeIn.add(ViewAnimUtils.createAnimator(bottomSeparator, alpha, 0, 1, SLOW_DURATION));
                    }
                }
                fadeIn.add(ViewAnimUtils.createAnimator(bottomPanel, alpha, 0, 1, SLOW_DURATION));
                // && binds tighter than ||, so the panel's first child fades for frame partner
                // always, and for partner only without a site.
                if (state == OrderScreen.FRAME_PARTNER || state == OrderScreen.PARTNER && !hasPartnerSite()) {
                    fadeIn.add(ViewAnimUtils.createAnimator(bottomPanel.getChildAt(0), alpha, 0, 1,
                            SLOW_DURATION));
                }
            }
            queue.offer(new AnimationGroup(fadeIn, getEndListener(callbacks, 2)));
            return queue;
        }

        /**
         * To the offer screen: the main grows to the full container height, header included, while
         * the bottom closes and crew types close only in special mode.
         */
        public Queue buildOfferQueue(List callbacks) {
            Queue queue = new LinkedList<>();
            List<PropertyAnimation> fadeOut = new ArrayList<>();
            ViewAnimUtils.AnimProperty alpha = ViewAnimUtils.AnimProperty.ALPHA;
            fadeOut.add(ViewAnimUtils.createAnimator(mainViewContainer.getChildAt(0), alpha, 1, 0, DURATION));
            fadeOut.add(ViewAnimUtils.createAnimator(bottomViewContainer.getChildAt(0), alpha, 1, 0, DURATION));
            fadeOut.add(ViewAnimUtils.createAnimator(crewTypesViewContainer.getChildAt(0), alpha, 1, 0, DURATION));
            queue.offer(new AnimationGroup(fadeOut, getEndListener(callbacks, 0)));

            List<PropertyAnimation> resize = new ArrayList<>();
            ViewAnimUtils.AnimProperty height = ViewAnimUtils.AnimProperty.HEIGHT;
            resize.add(ViewAnimUtils.createAnimator(mainViewContainer, height, mainViewContainer.getHeight(),
                    containerHeight, DURATION));
            if (isSpecialModeEnabled()) {
                resize.add(ViewAnimUtils.createAnimator(crewTypesViewContainer, height,
                        crewTypesViewContainer.getHeight(), 0, DURATION));
            }
            resize.add(ViewAnimUtils.createAnimator(bottomViewContainer, height, bottomViewContainer.getHeight(), 0,
                    DURATION));
            queue.offer(new AnimationGroup(resize, getEndListener(callbacks, 1)));
            return queue;
        }

        /**
         * Partner screen: with a partner site the main stops a required-bottom-height short of the
         * container and the bottom stays; without one, the bottom content fades and the container
         * closes from the required bottom height to 0. The main starts at least at the collapsed
         * content height.
         */
        public Queue buildPartnerQueue(List callbacks) {
            Queue queue = new LinkedList<>();
            List<PropertyAnimation> fadeOut = new ArrayList<>();
            ViewAnimUtils.AnimProperty alpha = ViewAnimUtils.AnimProperty.ALPHA;
            fadeOut.add(ViewAnimUtils.createAnimator(mainViewContainer.getChildAt(0), alpha, 1, 0, DURATION));
            if (isCrewTypesAvailable()) {
                fadeOut.add(ViewAnimUtils.createAnimator(crewTypesViewContainer.getChildAt(0), alpha, 1, 0,
                        DURATION));
            }
            if (!hasPartnerSite()) {
                fadeOut.add(ViewAnimUtils.createAnimator(bottomViewContainer.getChildAt(0), alpha, 1, 0, DURATION));
            }
            queue.offer(new AnimationGroup(fadeOut, getEndListener(callbacks, 0)));

            List<PropertyAnimation> resize = new ArrayList<>();
            ViewAnimUtils.AnimProperty height = ViewAnimUtils.AnimProperty.HEIGHT;
            resize.add(ViewAnimUtils.createAnimator(mainViewContainer, height,
                    Math.max(getMainContentHeight(), mainViewContainer.getMeasuredHeight()),
                    containerHeight - (hasPartnerSite() ? getRequiredBottomHeight() : 0), DURATION));
            if (isCrewTypesAvailable()) {
                resize.add(ViewAnimUtils.createAnimator(crewTypesViewContainer, height,
                        crewTypesViewContainer.getMeasuredHeight(), 0, DURATION));
            }
            if (!hasPartnerSite()) {
                resize.add(ViewAnimUtils.createAnimator(bottomViewContainer, height, getRequiredBottomHeight(), 0,
                        DURATION));
            }
            queue.offer(new AnimationGroup(resize, getEndListener(callbacks, 1)));
            return queue;
        }

        /**
         * Full-screen transition shared by frame partner, become-driver and, in auto mode, offer:
         * the main grows to the whole container, crew types close when available, and the bottom
         * closes only when it has height.
         */
        public Queue buildFullScreenQueue(List callbacks) {
            Queue queue = new LinkedList<>();
            List<PropertyAnimation> fadeOut = new ArrayList<>();
            ViewAnimUtils.AnimProperty alpha = ViewAnimUtils.AnimProperty.ALPHA;
            fadeOut.add(ViewAnimUtils.createAnimator(mainViewContainer.getChildAt(0), alpha, 1, 0, DURATION));
            if (isCrewTypesAvailable()) {
                fadeOut.add(ViewAnimUtils.createAnimator(crewTypesViewContainer.getChildAt(0), alpha, 1, 0,
                        DURATION));
            }
            fadeOut.add(ViewAnimUtils.createAnimator(bottomPanel, alpha, 1, 0, DURATION));
            queue.offer(new AnimationGroup(fadeOut, getEndListener(callbacks, 0)));

            List<PropertyAnimation> resize = new ArrayList<>();
            ViewAnimUtils.AnimProperty height = ViewAnimUtils.AnimProperty.HEIGHT;
            resize.add(ViewAnimUtils.createAnimator(mainViewContainer, height,
                    Math.max(getMainContentHeight(), mainViewContainer.getMeasuredHeight()), containerHeight,
                    DURATION));
            if (isCrewTypesAvailable()) {
                resize.add(ViewAnimUtils.createAnimator(crewTypesViewContainer, height,
                        crewTypesViewContainer.getMeasuredHeight(), 0, DURATION));
            }
            if (bottomViewContainer.getHeight() > 0) {
                resize.add(ViewAnimUtils.createAnimator(bottomViewContainer, height,
                        bottomViewContainer.getHeight(), 0, DURATION));
            }
            queue.offer(new AnimationGroup(resize, getEndListener(callbacks, 1)));
            return queue;
        }

        /**
         * Into an input screen. From the main screen the main gets a fixed target, container -
         * header - main corner - footer button height - normal margin + nano margin; from
         * elsewhere it absorbs crew types' height plus extraHeight.
         */
        public Queue buildInputQueue(List callbacks) {
            Queue queue = new LinkedList<>();
            View bottomSeparator = bottomPanel.getBottomSeparator();
            int cornerRadius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            List<PropertyAnimation> fadeOut = new ArrayList<>();
            ViewAnimUtils.AnimProperty alpha = ViewAnimUtils.AnimProperty.ALPHA;
            fadeOut.add(ViewAnimUtils.createAnimator(mainViewContainer.getChildAt(0), alpha, 1, 0, DURATION));
            fadeOut.add(ViewAnimUtils.createAnimator(crewTypesViewContainer.getChildAt(0), alpha, 1, 0, DURATION));
            fadeOut.add(ViewAnimUtils.createAnimator(bottomSeparator, alpha, 1, 0, DURATION));
            queue.offer(new AnimationGroup(fadeOut, getEndListener(callbacks, 0)));

            boolean specialMode = isSpecialModeEnabled();
            int mainCornerRadius = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);
            // shrinkBottom holds in special mode with crew types not hidden, none for the remote
            // flag, and when leaving an options screen; then bottom container and panel each lose
            // the corner radius that the main container gains.
            boolean shrinkBottom = specialMode && !isCrewTypesHidden()
                    && !CrewTypesCache.getInstance().hasCrewTypesWithFlag(true)
                    && (state == OrderScreen.SELECTING_PAYMENT_OPTIONS
                    || state == OrderScreen.SELECTING_PRE_ORDER_TIME || state == OrderScreen.SELECTING_REQUIREMENTS);
            int extraHeight = shrinkBottom ? cornerRadius : 0;
            List<PropertyAnimation> resize = new ArrayList<>();
            if (state == OrderScreen.NOTHING_SELECTED) {
                int targetHeight = containerHeight - headerHeight - mainCornerRadius
                        - (int) resources.getDimension(R.dimen.footer_button_main_screen_height)
                        - (int) resources.getDimension(R.dimen.normal_margin)
                        + (int) resources.getDimension(R.dimen.nano_margin);
                resize.add(ViewAnimUtils.createAnimator(mainViewContainer, ViewAnimUtils.AnimProperty.HEIGHT,
                        mainViewContainer.getMeasuredHeight(), targetHeight, DURATION));
                if (isCrewTypesAvailable()) {
                    resize.add(ViewAnimUtils.createAnimator(crewTypesViewContainer, ViewAnimUtils.AnimProperty.HEIGHT,
                            crewTypesViewContainer.getMeasuredHeight(), 0, DURATION));
                }
            } else {
                resize.add(ViewAnimUtils.createAnimator(mainViewContainer, ViewAnimUtils.AnimProperty.HEIGHT,
                        mainViewContainer.getMeasuredHeight(),
                        mainViewContainer.getMeasuredHeight() + crewTypesViewContainer.getMeasuredHeight()
                                + extraHeight, DURATION));
            }
            ViewAnimUtils.AnimProperty height = ViewAnimUtils.AnimProperty.HEIGHT;
            resize.add(ViewAnimUtils.createAnimator(crewTypesViewContainer, height,
                    crewTypesViewContainer.getMeasuredHeight(), 0, DURATION));
            if (shrinkBottom) {
                resize.add(ViewAnimUtils.createAnimator(bottomViewContainer, height,
                        bottomViewContainer.getMeasuredHeight(),
                        bottomViewContainer.getMeasuredHeight() - cornerRadius, DURATION));
                resize.add(ViewAnimUtils.createAnimator(bottomPanel, height, bottomPanel.getMeasuredHeight(),
                        bottomPanel.getMeasuredHeight() - cornerRadius, DURATION));
            }
            queue.offer(new AnimationGroup(resize, getEndListener(callbacks, 1)));
            return queue;
        }

        /**
         * Crew type from BUS_SELECTED: bottom container and panel return to the required bottom
         * height; the separator opens only when shorter than the corner radius and fades in only
         * when not fully opaque.
         */
        public Queue buildCrewTypeFromBusQueue(List callbacks) {
            Queue queue = new LinkedList<>();
            List<PropertyAnimation> fadeOut = new ArrayList<>();
            ViewAnimUtils.AnimProperty alpha = ViewAnimUtils.AnimProperty.ALPHA;
            fadeOut.add(ViewAnimUtils.createAnimator(mainViewContainer.getChildAt(0), alpha, 1, 0, DURATION));
            fadeOut.add(ViewAnimUtils.createAnimator(crewTypesViewContainer.getChildAt(0), alpha, 1, 0, DURATION));
            fadeOut.add(ViewAnimUtils.createAnimator(bottomViewContainer.getChildAt(0), alpha, 1, 0, DURATION));
            queue.offer(new AnimationGroup(fadeOut, getEndListener(callbacks, 0)));

            List<PropertyAnimation> resize = new ArrayList<>();
            int mediumMargin = (int) resources.getDimension(R.dimen.medium_margin);
            View bottomSeparator = bottomPanel.getBottomSeparator();
            int cornerRadius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            ViewAnimUtils.AnimProperty height = ViewAnimUtils.AnimProperty.HEIGHT;
            resize.add(ViewAnimUtils.createAnimator(mainViewContainer, height,
                    mainViewContainer.getMeasuredHeight(),
                    containerHeight - headerHeight + mediumMargin - getRequiredBottomHeight(), DURATION));
            resize.add(ViewAnimUtils.createAnimator(crewTypesViewContainer, height,
                    crewTypesViewContainer.getMeasuredHeight(), 0, DURATION));
            resize.add(ViewAnimUtils.createAnimator(bottomViewContainer, height,
                    bottomViewContainer.getMeasuredHeight(), getRequiredBottomHeight(), DURATION));
            resize.add(ViewAnimUtils.createAnimator(bottomPanel, height,
                    bottomViewContainer.getMeasuredHeight(), getRequiredBottomHeight(), DURATION));
            if (bottomSeparator.getHeight() < cornerRadius) {
                resize.add(ViewAnimUtils.createAnimator(bottomSeparator, height, 0, cornerRadius, DURATION));
            }
            queue.offer(new AnimationGroup(resize, getEndListener(callbacks, 1)));

            List<PropertyAnimation> fadeIn = new ArrayList<>();
            fadeIn.add(ViewAnimUtils.createAnimator(bottomPanel, alpha, 0, 1, DURATION));
            if (bottomSeparator.getAlpha() != 1.0F) {
                fadeIn.add(ViewAnimUtils.createAnimator(bottomSeparator, alpha, 0, 1, DURATION));
            }
            queue.offer(new AnimationGroup(fadeIn, getEndListener(callbacks, 2)));
            return queue;
        }

        /**
         * Crew type from the main screen: crew types collapse into the main container's target,
         * and a third step fades the separator in only when it is not opaque, otherwise two steps.
         */
        public Queue buildCrewTypeFromMainQueue(List callbacks) {
            Queue queue = new LinkedList<>();
            List<PropertyAnimation> fadeOut = new ArrayList<>();
            boolean crewTypesAvailable = isCrewTypesAvailable();
            ViewAnimUtils.AnimProperty alpha = ViewAnimUtils.AnimProperty.ALPHA;
            fadeOut.add(ViewAnimUtils.createAnimator(mainViewContainer.getChildAt(0), alpha, 1, 0, DURATION));
            if (crewTypesAvailable) {
                fadeOut.add(ViewAnimUtils.createAnimator(crewTypesViewContainer.getChildAt(0), alpha, 1, 0,
                        DURATION));
            }
            queue.offer(new AnimationGroup(fadeOut, getEndListener(callbacks, 0)));

            List<PropertyAnimation> resize = new ArrayList<>();
            int mediumMargin = (int) resources.getDimension(R.dimen.medium_margin);
            ViewAnimUtils.AnimProperty height = ViewAnimUtils.AnimProperty.HEIGHT;
            resize.add(ViewAnimUtils.createAnimator(mainViewContainer, height,
                    mainViewContainer.getMeasuredHeight(),
                    containerHeight - headerHeight + mediumMargin - getRequiredBottomHeight(), DURATION));
            if (crewTypesAvailable) {
                resize.add(ViewAnimUtils.createAnimator(crewTypesViewContainer, height,
                        crewTypesViewContainer.getMeasuredHeight(), 0, DURATION));
            }
            queue.offer(new AnimationGroup(resize, getEndListener(callbacks, 1)));

            View bottomSeparator = bottomPanel.getBottomSeparator();
            if (bottomSeparator.getAlpha() < 1.0F) {
                List<PropertyAnimation> fadeIn = new ArrayList<>();
                fadeIn.add(ViewAnimUtils.createAnimator(bottomSeparator, alpha, 0, 1, DURATION));
                queue.offer(new AnimationGroup(fadeIn, getEndListener(callbacks, 2)));
            }
            return queue;
        }

        /**
         * Crew type from a partner screen: the main leaves room for the panel's measured height
         * less a small margin, and the bottom reopens to that height only when fully collapsed.
         */
        public Queue buildCrewTypeFromPartnerQueue(List callbacks) {
            Queue queue = new LinkedList<>();
            List<PropertyAnimation> fadeOut = new ArrayList<>();
            ViewAnimUtils.AnimProperty alpha = ViewAnimUtils.AnimProperty.ALPHA;
            fadeOut.add(ViewAnimUtils.createAnimator(mainViewContainer.getChildAt(0), alpha, 1, 0, DURATION));
            queue.offer(new AnimationGroup(fadeOut, getEndListener(callbacks, 0)));

            List<PropertyAnimation> resize = new ArrayList<>();
            View bottomSeparator = bottomPanel.getBottomSeparator();
            int cornerRadius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            int panelHeight = ViewAnimUtils.measureHeight(bottomPanel);
            ViewAnimUtils.AnimProperty height = ViewAnimUtils.AnimProperty.HEIGHT;
            resize.add(ViewAnimUtils.createAnimator(mainViewContainer, height,
                    mainViewContainer.getMeasuredHeight(),
                    containerHeight - headerHeight - panelHeight
                            + (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.small_margin),
                    DURATION));
            if (bottomViewContainer.getHeight() == 0) {
                resize.add(ViewAnimUtils.createAnimator(bottomViewContainer, height, 0, panelHeight, DURATION));
            }
            resize.add(ViewAnimUtils.createAnimator(bottomSeparator, height, 0, cornerRadius, DURATION));
            queue.offer(new AnimationGroup(resize, getEndListener(callbacks, 1)));

            List<PropertyAnimation> fadeIn = new ArrayList<>();
            fadeIn.add(ViewAnimUtils.createAnimator(bottomSeparator, alpha, 0, 1, DURATION));
            fadeIn.add(ViewAnimUtils.createAnimator(bottomPanel, alpha, 0, 1, DURATION));
            queue.offer(new AnimationGroup(fadeIn, getEndListener(callbacks, 2)));
            return queue;
        }

        /**
         * Like the auto variant, except crew types fade only when available; both containers still
         * collapse to 0.
         */
        public Queue buildSuggestedAddressQueue(List callbacks) {
            Queue queue = new LinkedList<>();
            List<PropertyAnimation> fadeOut = new ArrayList<>();
            ViewAnimUtils.AnimProperty alpha = ViewAnimUtils.AnimProperty.ALPHA;
            fadeOut.add(ViewAnimUtils.createAnimator(mainViewContainer.getChildAt(0), alpha, 1, 0, DURATION));
            if (isCrewTypesAvailable()) {
                fadeOut.add(ViewAnimUtils.createAnimator(crewTypesViewContainer.getChildAt(0), alpha, 1, 0,
                        DURATION));
            }
            fadeOut.add(ViewAnimUtils.createAnimator(bottomPanel, alpha, 1, 0, DURATION));
            queue.offer(new AnimationGroup(fadeOut, getEndListener(callbacks, 0)));

            List<PropertyAnimation> resize = new ArrayList<>();
            ViewAnimUtils.AnimProperty height = ViewAnimUtils.AnimProperty.HEIGHT;
            resize.add(ViewAnimUtils.createAnimator(mainViewContainer, height,
                    mainViewContainer.getMeasuredHeight(), containerHeight - headerHeight, DURATION));
            resize.add(ViewAnimUtils.createAnimator(crewTypesViewContainer, height,
                    crewTypesViewContainer.getMeasuredHeight(), 0, DURATION));
            resize.add(ViewAnimUtils.createAnimator(bottomViewContainer, height,
                    bottomViewContainer.getMeasuredHeight(), 0, DURATION));
            queue.offer(new AnimationGroup(resize, getEndListener(callbacks, 1)));
            return queue;
        }

        /**
         * Buses selected: the main grows to container minus header plus medium margin, crew types,
         * bottom container and panel all close, and no fade-in step follows.
         */
        public Queue buildBusesSelectedQueue(List callbacks) {
            Queue queue = new LinkedList<>();
            List<PropertyAnimation> fadeOut = new ArrayList<>();
            ViewAnimUtils.AnimProperty alpha = ViewAnimUtils.AnimProperty.ALPHA;
            fadeOut.add(ViewAnimUtils.createAnimator(mainViewContainer.getChildAt(0), alpha, 1, 0, DURATION));
            fadeOut.add(ViewAnimUtils.createAnimator(crewTypesViewContainer.getChildAt(0), alpha, 1, 0, DURATION));
            fadeOut.add(ViewAnimUtils.createAnimator(bottomViewContainer.getChildAt(0), alpha, 1, 0, DURATION));
            queue.offer(new AnimationGroup(fadeOut, getEndListener(callbacks, 0)));

            List<PropertyAnimation> resize = new ArrayList<>();
            int mediumMargin = (int) resources.getDimension(R.dimen.medium_margin);
            ViewAnimUtils.AnimProperty height = ViewAnimUtils.AnimProperty.HEIGHT;
            resize.add(ViewAnimUtils.createAnimator(mainViewContainer, height,
                    mainViewContainer.getMeasuredHeight(), containerHeight - headerHeight + mediumMargin, DURATION));
            resize.add(ViewAnimUtils.createAnimator(crewTypesViewContainer, height,
                    crewTypesViewContainer.getMeasuredHeight(), 0, DURATION));
            resize.add(ViewAnimUtils.createAnimator(bottomViewContainer, height,
                    bottomViewContainer.getMeasuredHeight(), 0, DURATION));
            resize.add(ViewAnimUtils.createAnimator(bottomPanel, height,
                    bottomViewContainer.getMeasuredHeight(), 0, DURATION));
            queue.offer(new AnimationGroup(resize, getEndListener(callbacks, 1)));
            return queue;
        }

        /**
         * Super group from BUS_SELECTED: like crew type from bus, but the separator always fades
         * out, reopens to the corner radius and fades back in.
         */
        public Queue buildSuperGroupFromBusQueue(List callbacks) {
            Queue queue = new LinkedList<>();
            List<PropertyAnimation> fadeOut = new ArrayList<>();
            View bottomSeparator = bottomPanel.getBottomSeparator();
            int mediumMargin = (int) resources.getDimension(R.dimen.medium_margin);
            int cornerRadius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            ViewAnimUtils.AnimProperty alpha = ViewAnimUtils.AnimProperty.ALPHA;
            fadeOut.add(ViewAnimUtils.createAnimator(mainViewContainer.getChildAt(0), alpha, 1, 0, DURATION));
            fadeOut.add(ViewAnimUtils.createAnimator(crewTypesViewContainer.getChildAt(0), alpha, 1, 0, DURATION));
            fadeOut.add(ViewAnimUtils.createAnimator(bottomViewContainer.getChildAt(0), alpha, 1, 0, DURATION));
            fadeOut.add(ViewAnimUtils.createAnimator(bottomSeparator, alpha, 1, 0, DURATION));
            queue.offer(new AnimationGroup(fadeOut, getEndListener(callbacks, 0)));

            List<PropertyAnimation> resize = new ArrayList<>();
            ViewAnimUtils.AnimProperty height = ViewAnimUtils.AnimProperty.HEIGHT;
            resize.add(ViewAnimUtils.createAnimator(mainViewContainer, height,
                    mainViewContainer.getMeasuredHeight(),
                    containerHeight - headerHeight - getRequiredBottomHeight() + mediumMargin, DURATION));
            resize.add(ViewAnimUtils.createAnimator(crewTypesViewContainer, height,
                    crewTypesViewContainer.getMeasuredHeight(), 0, DURATION));
            resize.add(ViewAnimUtils.createAnimator(bottomViewContainer, height,
                    bottomViewContainer.getMeasuredHeight(), getRequiredBottomHeight(), DURATION));
            resize.add(ViewAnimUtils.createAnimator(bottomPanel, height,
                    bottomPanel.getMeasuredHeight(), getRequiredBottomHeight(), DURATION));
            resize.add(ViewAnimUtils.createAnimator(bottomSeparator, height, 0, cornerRadius, DURATION));
            queue.offer(new AnimationGroup(resize, getEndListener(callbacks, 1)));

            List<PropertyAnimation> fadeIn = new ArrayList<>();
            fadeIn.add(ViewAnimUtils.createAnimator(bottomPanel, alpha, 0, 1, DURATION));
            fadeIn.add(ViewAnimUtils.createAnimator(bottomSeparator, alpha, 0, 1, DURATION));
            queue.offer(new AnimationGroup(fadeIn, getEndListener(callbacks, 2)));
            return queue;
        }

        /**
         * Entering the super group from the main screen uses the crew-type path unchanged.
         */
        public Queue buildSuperGroupFromMainQueue(List callbacks) {
            return buildCrewTypeFromMainQueue(callbacks);
        }

        /**
         * Crew mode uses the auto family's address editing from a suggested list.
         */
        public Queue buildEditAddressFromSuggestedQueue(List callbacks) {
            return autoTransitions.buildEditAddressFromSuggestedQueue(callbacks);
        }

        /**
         * Address editing from the main screen: the main target subtracts the bottom container
         * and, with card payment, the corner radius; crew types collapse when available and main
         * content fades back in.
         */
        public Queue buildEditAddressFromMainQueue(List callbacks) {
            Queue queue = new LinkedList<>();
            List<PropertyAnimation> fadeOut = new ArrayList<>();
            ViewAnimUtils.AnimProperty alpha = ViewAnimUtils.AnimProperty.ALPHA;
            fadeOut.add(ViewAnimUtils.createAnimator(mainViewContainer.getChildAt(0), alpha, 1, 0, DURATION));
            fadeOut.add(ViewAnimUtils.createAnimator(crewTypesViewContainer.getChildAt(0), alpha, 1, 0, DURATION));
            queue.offer(new AnimationGroup(fadeOut, getEndListener(callbacks, 0)));

            List<PropertyAnimation> resize = new ArrayList<>();
            int cornerRadius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            ViewAnimUtils.AnimProperty height = ViewAnimUtils.AnimProperty.HEIGHT;
            resize.add(ViewAnimUtils.createAnimator(mainViewContainer, height,
                    mainViewContainer.getMeasuredHeight(),
                    containerHeight - headerHeight - bottomViewContainer.getMeasuredHeight()
                            - (!OrderProvider.getInstance().isPaymentOnCard() ? 0 : cornerRadius), DURATION));
            if (isCrewTypesAvailable()) {
                resize.add(ViewAnimUtils.createAnimator(crewTypesViewContainer, height,
                        crewTypesViewContainer.getMeasuredHeight(), 0, DURATION));
            }
            queue.offer(new AnimationGroup(resize, getEndListener(callbacks, 1)));

            List<PropertyAnimation> fadeIn = new ArrayList<>();
            fadeIn.add(ViewAnimUtils.createAnimator(mainViewContainer.getChildAt(0), alpha, 0, 1, DURATION));
            queue.offer(new AnimationGroup(fadeIn, getEndListener(callbacks, 2)));
            return queue;
        }
    }

    /**
     * Transport-destination transitions; the main and suggested screens reuse crew mode.
     */
    private class TransportTransitions {
        private Queue buildNothingSelectedQueue(List callbacks) {
            return crewTransitions.buildNothingSelectedQueue(callbacks);
        }

        /**
         * Into the transport list. Leaving SELECTING_AVAILABLE_SPECIAL_TRANSPORT, the additional
         * group fades and closes into the main container, which also cedes the corner radius to
         * the separator; e.g. additional 120, corner 12 add 108 to the main target.
         */
        private Queue buildTransportListQueue(List callbacks) {
            Queue queue = new LinkedList<>();
            List<PropertyAnimation> fadeOut = new ArrayList<>();
            ViewAnimUtils.AnimProperty alpha = ViewAnimUtils.AnimProperty.ALPHA;
            fadeOut.add(ViewAnimUtils.createAnimator(mainViewContainer.getChildAt(0), alpha, 1, 0, DURATION));
            fadeOut.add(ViewAnimUtils.createAnimator(crewTypesViewContainer.getChildAt(0), alpha, 1, 0, DURATION));
            fadeOut.add(ViewAnimUtils.createAnimator(bottomPanel, alpha, 1, 0, DURATION));
            if (state == OrderScreen.SELECTING_AVAILABLE_SPECIAL_TRANSPORT) {
                fadeOut.add(ViewAnimUtils.createAnimator(bottomPanel.getAdditionalGroup(), alpha, 1, 0, DURATION));
            }
            queue.offer(new AnimationGroup(fadeOut, getEndListener(callbacks, 0)));

            List<PropertyAnimation> resize = new ArrayList<>();
            View bottomSeparator = bottomPanel.getBottomSeparator();
            int cornerRadius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            boolean fromAvailableTransport = state == OrderScreen.SELECTING_AVAILABLE_SPECIAL_TRANSPORT;
            ViewAnimUtils.AnimProperty height = ViewAnimUtils.AnimProperty.HEIGHT;
            resize.add(ViewAnimUtils.createAnimator(mainViewContainer, height,
                    mainViewContainer.getMeasuredHeight(),
                    containerHeight - headerHeight - bottomViewContainer.getMeasuredHeight()
                            - (fromAvailableTransport ? cornerRadius : 0)
                            + (state == OrderScreen.SELECTING_AVAILABLE_SPECIAL_TRANSPORT
                            ? bottomPanel.getAdditionalGroup().getMeasuredHeight() : 0), DURATION));
            if (state == OrderScreen.SELECTING_AVAILABLE_SPECIAL_TRANSPORT) {
                resize.add(ViewAnimUtils.createAnimator(bottomPanel.getAdditionalGroup(), height,
                        bottomPanel.getAdditionalGroup().getMeasuredHeight(), 0, DURATION));
                resize.add(ViewAnimUtils.createAnimator(bottomSeparator, height, 0, cornerRadius, DURATION));
            }
            if (isCrewTypesAvailable()) {
                resize.add(ViewAnimUtils.createAnimator(crewTypesViewContainer, height,
                        crewTypesViewContainer.getMeasuredHeight(), 0, DURATION));
            }
            queue.offer(new AnimationGroup(resize, getEndListener(callbacks, 1)));

            List<PropertyAnimation> fadeIn = new ArrayList<>();
            fadeIn.add(ViewAnimUtils.createAnimator(mainViewContainer.getChildAt(0), alpha, 0, 1, DURATION));
            fadeIn.add(ViewAnimUtils.createAnimator(bottomPanel, alpha, 0, 1, DURATION));
            fadeIn.add(ViewAnimUtils.createAnimator(bottomSeparator, alpha, 0, 1, DURATION));
            queue.offer(new AnimationGroup(fadeIn, getEndListener(callbacks, 2)));
            return queue;
        }

        private Queue buildSuggestedAddressQueue(List callbacks) {
            return crewTransitions.buildSuggestedAddressQueue(callbacks);
        }

        /**
         * Hides options and the draggable strip: main gains additional + main corner - small
         * margin - corner, while additional and draggable close and the separator opens, so total
         * height falls by the small margin; e.g. 120 + 24 - 8 - 12 = +124 on main.
         */
        public Queue buildHideOptionsAndHandleQueue(List callbacks) {
            Queue queue = new LinkedList<>();
            View bottomSeparator = bottomPanel.getBottomSeparator();
            int cornerRadius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            int mainCornerRadius = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);
            List<PropertyAnimation> fadeOut = new ArrayList<>();
            ViewAnimUtils.AnimProperty alpha = ViewAnimUtils.AnimProperty.ALPHA;
            fadeOut.add(ViewAnimUtils.createAnimator(mainViewContainer.getChildAt(0), alpha, 1, 0, DURATION));
            fadeOut.add(ViewAnimUtils.createAnimator(bottomPanel.getAdditionalGroup(), alpha, 1, 0, DURATION));
            fadeOut.add(ViewAnimUtils.createAnimator(bottomSeparator, alpha, 1, 0, DURATION));
            queue.offer(new AnimationGroup(fadeOut, getEndListener(callbacks, 0)));

            List<PropertyAnimation> resize = new ArrayList<>();
            ViewAnimUtils.AnimProperty height = ViewAnimUtils.AnimProperty.HEIGHT;
            resize.add(ViewAnimUtils.createAnimator(mainViewContainer, height,
                    mainViewContainer.getMeasuredHeight(),
                    mainViewContainer.getMeasuredHeight() + bottomPanel.getAdditionalGroup().getMeasuredHeight()
                            + mainCornerRadius - (int) resources.getDimension(R.dimen.small_margin) - cornerRadius,
                    DURATION));
            resize.add(ViewAnimUtils.createAnimator(bottomPanel.getAdditionalGroup(), height,
                    bottomPanel.getAdditionalGroup().getMeasuredHeight(), 0, DURATION));
            resize.add(ViewAnimUtils.createAnimator(draggableContainer, height, mainCornerRadius, 0, DURATION));
            resize.add(ViewAnimUtils.createAnimator(draggableContainer, alpha, 1, 0, DURATION));
            resize.add(ViewAnimUtils.createAnimator(bottomSeparator, height, 0, cornerRadius, DURATION));
            queue.offer(new AnimationGroup(resize, getEndListener(callbacks, 1)));

            List<PropertyAnimation> fadeIn = new ArrayList<>();
            fadeIn.add(ViewAnimUtils.createAnimator(bottomSeparator, alpha, 0, 1, DURATION));
            queue.offer(new AnimationGroup(fadeIn, getEndListener(callbacks, 2)));
            return queue;
        }

        /**
         * Shows options: main gives up the additional group's measured height less the corner,
         * which the additional group takes from 0 while the separator closes. Leaving
         * ADDING_SPECIAL_TRANSPORT, main also loses main corner minus small margin as the
         * draggable strip opens and fades in; e.g. main 900, corner 12, additional 120 gives 792.
         */
        public Queue buildShowOptionsQueue(List callbacks) {
            Queue queue = new LinkedList<>();
            List<PropertyAnimation> fadeOut = new ArrayList<>();
            View bottomSeparator = bottomPanel.getBottomSeparator();
            int mainCornerRadius = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);
            ViewAnimUtils.AnimProperty alpha = ViewAnimUtils.AnimProperty.ALPHA;
            fadeOut.add(ViewAnimUtils.createAnimator(mainViewContainer.getChildAt(0), alpha, 1, 0, DURATION));
            fadeOut.add(ViewAnimUtils.createAnimator(bottomSeparator, alpha, 1, 0, DURATION));
            queue.offer(new AnimationGroup(fadeOut, getEndListener(callbacks, 0)));

            List<PropertyAnimation> resize = new ArrayList<>();
            int cornerRadius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            int smallMargin = (int) resources.getDimension(R.dimen.small_margin);
            ViewAnimUtils.AnimProperty height = ViewAnimUtils.AnimProperty.HEIGHT;
            int measuredHeight = mainViewContainer.getMeasuredHeight();
            int expandedHeight = mainViewContainer.getMeasuredHeight() + cornerRadius;
            resize.add(ViewAnimUtils.createAnimator(mainViewContainer, height, measuredHeight,
                    expandedHeight - (state == OrderScreen.ADDING_SPECIAL_TRANSPORT ? mainCornerRadius : 0)
                            + (state != OrderScreen.ADDING_SPECIAL_TRANSPORT ? 0 : smallMargin)
                            - ViewAnimUtils.measureHeight(bottomPanel.getAdditionalGroup()), DURATION));
            resize.add(ViewAnimUtils.createAnimator(bottomPanel.getAdditionalGroup(), height, 0,
                    ViewAnimUtils.measureHeight(bottomPanel.getAdditionalGroup()), DURATION));
            resize.add(ViewAnimUtils.createAnimator(bottomSeparator, height, cornerRadius, 0, DURATION));
            if (state == OrderScreen.ADDING_SPECIAL_TRANSPORT) {
                resize.add(ViewAnimUtils.createAnimator(draggableContainer, height, 0, mainCornerRadius, DURATION));
                resize.add(ViewAnimUtils.createAnimator(draggableContainer, alpha, 0, 1, DURATION));
            }
            queue.offer(new AnimationGroup(resize, getEndListener(callbacks, 1)));
            return queue;
        }

        /**
         * Hides options without touching the draggable container: main gains additional minus
         * corner, additional closes and the separator opens to the corner, so total height stays
         * the same.
         */
        public Queue buildHideOptionsQueue(List callbacks) {
            Queue queue = new LinkedList<>();
            View bottomSeparator = bottomPanel.getBottomSeparator();
            int cornerRadius = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
            List<PropertyAnimation> fadeOut = new ArrayList<>();
            ViewAnimUtils.AnimProperty alpha = ViewAnimUtils.AnimProperty.ALPHA;
            fadeOut.add(ViewAnimUtils.createAnimator(mainViewContainer.getChildAt(0), alpha, 1, 0, DURATION));
            fadeOut.add(ViewAnimUtils.createAnimator(bottomPanel.getAdditionalGroup(), alpha, 1, 0, DURATION));
            fadeOut.add(ViewAnimUtils.createAnimator(bottomSeparator, alpha, 1, 0, DURATION));
            queue.offer(new AnimationGroup(fadeOut, getEndListener(callbacks, 0)));

            List<PropertyAnimation> resize = new ArrayList<>();
            ViewAnimUtils.AnimProperty height = ViewAnimUtils.AnimProperty.HEIGHT;
            resize.add(ViewAnimUtils.createAnimator(mainViewContainer, height,
                    mainViewContainer.getMeasuredHeight(),
                    mainViewContainer.getMeasuredHeight() + bottomPanel.getAdditionalGroup().getMeasuredHeight()
                            - cornerRadius, DURATION));
            resize.add(ViewAnimUtils.createAnimator(bottomPanel.getAdditionalGroup(), height,
                    bottomPanel.getAdditionalGroup().getMeasuredHeight(), 0, DURATION));
            resize.add(ViewAnimUtils.createAnimator(bottomSeparator, height, 0, cornerRadius, DURATION));
            queue.offer(new AnimationGroup(resize, getEndListener(callbacks, 1)));

            List<PropertyAnimation> fadeIn = new ArrayList<>();
            fadeIn.add(ViewAnimUtils.createAnimator(bottomSeparator, alpha, 0, 1, DURATION));
            queue.offer(new AnimationGroup(fadeIn, getEndListener(callbacks, 2)));
            return queue;
        }
    }
}
