/*
 * Drives a bottom menu panel, both while the user drags it and when it animates on its own. onDrag
 * is fed each touch event of a gesture: DOWN records the start point and the drag limit, MOVE
 * resizes the main container and updates alphas, and UP or CANCEL picks a finish action from the
 * fling velocity or the panel's position and runs a short height animation. Separately, callers
 * set a target with updateState and then call animateToState, which runs collapse, expand or
 * main-screen animations tracked in the animators list. The end listeners empty that list and call
 * the caller's listener; the list being empty is what lets the next animation start.
 */
package ru.zenrenix.taxophone.utils.animation_utils;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;

import drag.DragEventInfo;
import app.format.ScreenUtils;
import app.logging.Logger2;
import app.order.OrderProvider;

import java.util.concurrent.CopyOnWriteArrayList;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.view.view.main_menu.CrewGroupDetailInfoPagerView;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuActionListener;

/**
 * Inherited fields dragLimit, lastRawY, headerHeight, moveDirection, isDragging, contentView and
 * finishAction hold the drag state shared between the touch handlers and the finish logic.
 */
public class MainMenuDragAnimator extends BaseDragAnimator {
    private final ViewGroup allMenuContainer;
    private final ViewGroup topViewContainer;
    private final ViewGroup mainViewContainer;
    private final ViewGroup crewTypesViewContainer;
    private final ViewGroup bottomViewContainer;
    /**
     * Every state animation in flight is held here until its end listener removes it, and
     * emptiness means idle. Its iterator walks a snapshot, so removals during cancelAnimations do
     * not break the loop.
     */
    private final CopyOnWriteArrayList animators = new CopyOnWriteArrayList<PropertyAnimation>();
    private final AccelerateInterpolator interpolator = new AccelerateInterpolator();
    /**
     * A negative full screen height, used as the bottom-margin end point when collapsing and as
     * the start point when sliding back in.
     */
    private final int bottomMarginOffset;
    private ViewPosition positionState = ViewPosition.NONE;
    private BaseDragAnimator.State currentState = BaseDragAnimator.State.NONE;
    private BaseDragAnimator.State previousState = BaseDragAnimator.State.NONE;
    private VelocityTracker velocityTracker;
    private float yVelocity;
    /**
     * Guards the caller's end listener so that, when several tracked animations run together, it
     * fires once, from the last one to finish.
     */
    private boolean isFinished;
    private int mainScreenMainHeight;
    private int expandedMainHeight;

    /**
     * Any container may come back null from findViewById; onDrag and canStartAnimation check all
     * five before use.
     */
    public MainMenuDragAnimator(ViewGroup contentView) {
        allMenuContainer = contentView.findViewById(R.id.all_menu_container);
        topViewContainer = contentView.findViewById(R.id.top_view_container);
        mainViewContainer = contentView.findViewById(R.id.main_view_container);
        crewTypesViewContainer = contentView.findViewById(R.id.crew_types_view_container);
        bottomViewContainer = contentView.findViewById(R.id.bottom_view_container);
        bottomMarginOffset = -ScreenUtils.getScreenHeight();
    }

    /**
     * Events must arrive in gesture order: DOWN sets lastRawY and dragLimit, which MOVE and UP
     * rely on. A MOVE without a preceding DOWN still has lastRawY at -1 after a reset and is
     * ignored in handleMoveEvent.
     */
    public void onDrag(DragEventInfo dragEvent, MenuActionListener menuActionListener) {
        if (dragEvent == null || dragEvent.motionEvent == null) {
            return;
        }

        // Any missing container or drag view makes the whole event a no-op rather than a partial
        // update.
        if (allMenuContainer == null || mainViewContainer == null || topViewContainer == null ||
                crewTypesViewContainer == null || bottomViewContainer == null ||
                dragEvent.secondView == null || dragEvent.firstView == null ||
                dragEvent.thirdView == null || dragEvent.fourthView == null) {
            return;
        }

        if (dragEvent.motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // The tracker is reused and cleared if one exists, so each gesture starts with a fresh
            // velocity history.
            initVelocityTracker();
            velocityTracker.addMovement(dragEvent.motionEvent);
            // The arguments map firstView to the mainMenuView parameter and secondView to
            // additionalView, whose tags serve as fallback heights.
            this.dragLimit = computeTargetHeight(allMenuContainer, mainViewContainer,
                    crewTypesViewContainer, bottomViewContainer, dragEvent.firstView, dragEvent.secondView, dragEvent.withoutButtons);
            this.lastRawY = (int) dragEvent.motionEvent.getRawY();

        } else if (dragEvent.motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            if (velocityTracker != null) {
                int pointerId = dragEvent.motionEvent.getPointerId(dragEvent.motionEvent.getActionIndex());
                velocityTracker.addMovement(dragEvent.motionEvent);
                // Units of 1000 give pixels per second, the scale of the 4000 fling threshold in
                // updateFinishAction; positive values mean the finger moves down the screen.
                velocityTracker.computeCurrentVelocity(1000);
                yVelocity = velocityTracker.getYVelocity(pointerId);
            }

            notifyDragBegin(menuActionListener);
            updateDirection(dragEvent.motionEvent);
            // Main container is passed as contentView, the top container as the overlay,
            // secondView as mainMenuViewField and firstView as secondView.
            handleMoveEvent(dragEvent.motionEvent, mainViewContainer, topViewContainer, dragEvent.secondView, dragEvent.firstView,
                    dragEvent, menuActionListener);

        } else if (dragEvent.motionEvent.getAction() == MotionEvent.ACTION_UP ||
                dragEvent.motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            // Recycling here does not clear yVelocity, which updateFinishAction still reads from
            // the last MOVE.
            recycleVelocityTracker();
            // Recomputed on release because measured heights may have changed during the drag.
            this.dragLimit = computeTargetHeight(allMenuContainer, mainViewContainer,
                    crewTypesViewContainer, bottomViewContainer, dragEvent.firstView, dragEvent.secondView, dragEvent.withoutButtons);

            updateFinishAction(allMenuContainer, mainViewContainer);
            animateFinish(dragEvent.motionEvent, allMenuContainer, topViewContainer, mainViewContainer,
                    crewTypesViewContainer, bottomViewContainer, menuActionListener, 200);
            // Must follow animateFinish, because the limit checks inside it read lastRawY and
            // moveDirection before they are cleared.
            resetDragState();
        }
    }

    /**
     * Runs only after updateState has changed the state and no tracked animation is running. NONE
     * and any state other than the three cases leave the views untouched.
     */
    public void animateToState(PropertyAnimation.EndListener endListener) {
        if (canStartAnimation())
            switch (currentState) {
                case EXPANDED:
                    animateExpand(endListener);
                    break;
                case MAIN_SCREEN:
                    animateToMainScreen(endListener);
                    break;
                case COLLAPSE:
                    animateCollapse(endListener);
                    break;
            }
    }

    /**
     * Stops every tracked animation, then clears the list. The list is emptied even if a cancel
     * triggers no end listener, so the next animation can start.
     */
    public void cancelAnimations() {
        if (!animators.isEmpty()) {
            for (Object obj : animators) {
                PropertyAnimation propertyAnimation = null;
                if (obj instanceof PropertyAnimation) {
                    propertyAnimation = (PropertyAnimation) obj;
                }

                if (propertyAnimation != null) {
                    propertyAnimation.cancelAnimation();
                }
            }

            animators.clear();
        }
    }

    /**
     * Refuses to start while any tracked animation is running. It shrinks the main container by
     * the button area and grows the bottom container by the same amount, over 100 ms. For example,
     * a current height of 600 with a buttonless height of 150 animates main 600 to 450 and bottom
     * 0 to 150, while the menu view and the optional extra view fade from 0 to 1.
     */
    public void animateWithoutButtons(MainMenuView mainMenuView, View additionalView, PropertyAnimation.EndListener endListener) {
        if (mainViewContainer == null || bottomViewContainer == null || mainMenuView == null || !animators.isEmpty()) {
            return;
        }
        isFinished = false;

        final ViewGroup mainHolder = mainViewContainer;
        // Falls back to the first child's integer tag when the container has not been measured
        // yet.
        final int currentHeight = getViewHeight(mainHolder, mainHolder.getChildAt(0));
        final int withoutButtonsHeight = mainMenuView.getWithoutButtonsViewHeight();
        final PropertyAnimation mainAnimator = new PropertyAnimation(mainViewContainer, ViewAnimUtils.AnimProperty.HEIGHT, currentHeight,
                currentHeight - withoutButtonsHeight, 100);

        // Every end listener here removes its own animator, and whichever empties the list calls
        // endListener, once, guarded by isFinished.
        mainAnimator.setEndListener(() -> MainMenuDragAnimator.this.onHeightAdjustEnd(mainAnimator, endListener));
        final PropertyAnimation additionalViewAnimator;

        if (additionalView != null) {
            additionalViewAnimator = new PropertyAnimation(additionalView, ViewAnimUtils.AnimProperty.ALPHA, 0, 1, 100);
        } else {
            additionalViewAnimator = null;
        }

        if (additionalViewAnimator != null) {
            additionalViewAnimator.setEndListener(() -> MainMenuDragAnimator.this.onButtonsAlphaEnd(additionalViewAnimator, endListener));
        }

        final PropertyAnimation bottomViewAnimator = new PropertyAnimation(bottomViewContainer, ViewAnimUtils.AnimProperty.HEIGHT,
                0, withoutButtonsHeight, 100);
        bottomViewAnimator.setEndListener(() -> MainMenuDragAnimator.this.onBottomSlideEnd(bottomViewAnimator, endListener));

        final PropertyAnimation mainMenuAnimator = new PropertyAnimation(mainMenuView, ViewAnimUtils.AnimProperty.ALPHA, 0, 1, 100);
        mainMenuAnimator.setEndListener(() -> MainMenuDragAnimator.this.onAdditionalAlphaEnd(mainMenuAnimator, endListener));

        animators.add(mainAnimator);
        mainAnimator.animateForward();
        animators.add(bottomViewAnimator);
        bottomViewAnimator.animateForward();
        animators.add(mainMenuAnimator);
        mainMenuAnimator.animateForward();

        if (additionalViewAnimator != null) {
            animators.add(additionalViewAnimator);
            additionalViewAnimator.animateForward();
        }
    }

    /**
     * Reads an integer height stored as the view's tag; "240" gives 240, while no tag or a
     * non-numeric tag gives 0 and the parse failure is logged.
     */
    public int getTagHeight(View target) {
        final Object tag = target.getTag();
        int returnValue = 0;

        if (tag != null) {
            try {
                returnValue = Integer.parseInt(tag.toString());
            } catch (NumberFormatException e) {
                Logger2.getInstance().logException(e);
            }
        }

        return returnValue;
    }

    /**
     * Prefers the measured height; only when that is 0 (for example before layout) does it use the
     * integer tag of container, leaving 0 if the tag is missing or unparsable.
     */
    public int getViewHeight(View mainView, View container) {
        int height = mainView.getMeasuredHeight();

        if (height == 0 && container != null) {
            Object tag = container.getTag();
            if (tag != null) {
                try {
                    height = Integer.parseInt(tag.toString());
                } catch (NumberFormatException ex) {
                    Logger2.getInstance().logException(ex);
                }
            }
        }

        return height;
    }

    public int getDefaultBottomInset() {
        // 120 dp when the order provider allows the privilege, otherwise 60 dp, converted to
        // pixels.
        return ScreenUtils.dpToPx(OrderProvider.getInstance().canUsePrivilege() ? 120 : 60);
    }

    public ViewPosition getPositionState() {
        return positionState;
    }

    public void setExpandedMainHeight(int height) {
        this.expandedMainHeight = height;
    }

    public void setMainScreenHeight(int height) {
        this.mainScreenMainHeight = height;
    }

    public void setPositionState(ViewPosition positionState) {
        this.positionState = positionState;
    }

    /**
     * Returns this so a call can chain into animateToState. Setting the same state twice makes
     * previousState equal currentState, which blocks canStartAnimation.
     */
    public MainMenuDragAnimator updateState(BaseDragAnimator.State newState) {
        previousState = currentState;
        currentState = newState == null ? BaseDragAnimator.State.NONE : newState;
        return this;
    }

    /**
     * Works out the drag limit. With buttons and outside PRE_POSITION it is the whole menu height
     * minus the bottom inset, crew types height and bottom height. For example, 2000 - 180 - 300 -
     * 200 = 1320. In PRE_POSITION it is the main container's tag height. Without buttons the
     * bottom height is not subtracted.
     */
    private int computeTargetHeight(View allMenuView, View mainView, View crewTypesView, View bottomView,
                                    View mainMenuView, View additionalView, boolean withoutButtons) {
        if (!withoutButtons) {
            return (positionState != ViewPosition.PRE_POSITION) ?
                    allMenuView.getMeasuredHeight() - getDefaultBottomInset() -
                            getViewHeight(crewTypesView, additionalView) - getViewHeight(bottomView, mainMenuView) :
                    getTagHeight(mainView);
        } else {
            return allMenuView.getMeasuredHeight() - getDefaultBottomInset() - getViewHeight(crewTypesView, additionalView);
        }
    }

    private void onDragMove(MotionEvent event, View contentView, View overlayContainer, View mainMenuViewField,
                            View secondView, DragEventInfo dragEvent) {
        // Resize first so that updateAlphas reads the container's current top; lastRawY is updated
        // last so both steps use the previous finger position.
        resizeByDrag(event, contentView);
        updateAlphas(overlayContainer, contentView, mainMenuViewField, secondView, dragEvent);
        this.lastRawY = (int) event.getRawY();
    }

    private void updateAlphas(View overlayContainer, View contentView, View mainMenuViewField, View secondView,
                              DragEventInfo dragEvent) {
        // The ratio of header height to the container's top drives every alpha. With header 100
        // and top 400 the overlay gets 0.25 and the inverse 0.75. A top of 0 with a positive
        // header gives Infinity, which clamps to 1.
        float topRatio = (float) this.headerHeight / contentView.getTop();
        float overlayAlpha = Math.min(Math.max(topRatio, 0.0f), 1.0f);
        float inverseAlpha = 1.0f - overlayAlpha;
        // While the direction is up or down, the field fades with the inverse ratio; otherwise the
        // raw ratio is used. Either way it passes through the inherited applyResistance.
        float fieldAlpha = applyResistance(this.moveDirection == MoveDirection.MOVE_UP
                || this.moveDirection == MoveDirection.MOVE_DOWN ? inverseAlpha : topRatio);

        overlayContainer.setAlpha(overlayAlpha);
        if (overlayContainer.getVisibility() != View.VISIBLE) {
            overlayContainer.setVisibility(View.VISIBLE);
        }

        if (mainMenuViewField.getVisibility() != View.VISIBLE) {
            mainMenuViewField.setVisibility(View.VISIBLE);
        }
        mainMenuViewField.setAlpha(fieldAlpha);

        // The cast holds because contentView is the main container ViewGroup passed from onDrag.
        View firstChild = ((ViewGroup) contentView).getChildAt(0);
        // Either the whole second view fades, or, when it is a MainMenuView, only its additional
        // group fades. The second case is skipped when the first child is the crew group pager.
        if (dragEvent.fadeFirstView) {
            if (secondView.getVisibility() != View.VISIBLE) {
                secondView.setVisibility(View.VISIBLE);
            }
            secondView.setAlpha(fieldAlpha);
        } else if (secondView instanceof MainMenuView && dragEvent.fadeAdditionalGroup
                && !(firstChild instanceof CrewGroupDetailInfoPagerView)) {
            View additionalGroup = ((MainMenuView) secondView).getAdditionalGroup();
            if (additionalGroup.getVisibility() != View.VISIBLE) {
                additionalGroup.setVisibility(View.VISIBLE);
            }
            additionalGroup.setAlpha(fieldAlpha);
        }

        if (firstChild != null) {
            float childAlpha;
            // With overlay 0.25, moving up gives 0.75 * 0.45 = 0.3375 and moving down gives 0.25 /
            // 0.85 ≈ 0.294. With no direction the child alpha is left unchanged.
            if (this.moveDirection == MoveDirection.MOVE_UP) {
                childAlpha = Math.max(inverseAlpha * 0.45f, 0.0f);
            } else if (this.moveDirection == MoveDirection.MOVE_DOWN) {
                childAlpha = Math.max(overlayAlpha / 0.85f, 0.0f);
            } else {
                return;
            }
            firstChild.setAlpha(Math.min(childAlpha, 1.0f));
        }
    }

    /**
     * Skipped when the overlay is already fully transparent. The animation is tracked so it blocks
     * new state animations, but its end listener only removes it and never calls a caller's end
     * listener.
     */
    private void fadeOutOverlay(final int duration) {
        if (this.contentView != null && this.contentView.getAlpha() != 0.0f) {
            final PropertyAnimation propertyAnimation = new PropertyAnimation(this.contentView, ViewAnimUtils.AnimProperty.ALPHA, 1, 0, duration);
            propertyAnimation.animateForward();
            animators.add(propertyAnimation);
            propertyAnimation.setEndListener(() -> MainMenuDragAnimator.this.removeAnimator(propertyAnimation));
        }
    }

    private void initVelocityTracker() {
        if (this.velocityTracker == null) {
            this.velocityTracker = VelocityTracker.obtain();
        } else {
            velocityTracker.clear();
        }
    }

    private boolean isDraggingDownPastLimit(MotionEvent event, View mainMenuViewField) {
        // Positive when the finger moved up since the last event.
        int moveDistance = this.lastRawY - (int) event.getRawY();
        // Never true in PRE_POSITION. For example, while moving down with lastRawY 1000, raw Y
        // 1020 and top 1310, the projected top is 1330, which reaches a limit of 1320.
        return this.moveDirection == MoveDirection.MOVE_DOWN &&
                this.positionState != ViewPosition.PRE_POSITION &&
                (this.dragLimit <= mainMenuViewField.getTop() - moveDistance
                        || this.dragLimit <= (int) event.getRawY());
    }

    private boolean canStartAnimation() {
        if (allMenuContainer == null ||
                topViewContainer == null ||
                mainViewContainer == null ||
                crewTypesViewContainer == null ||
                bottomViewContainer == null)
            return false;

        // A state change is required, so repeating the current state never restarts an animation.
        if (previousState != null && currentState != null && previousState != currentState && animators.isEmpty())
            return true;

        return false;
    }

    private void resizeByDrag(MotionEvent event, View contentView) {
        // Adds the upward finger travel to the height, clamped at 0. For example, a measured
        // height of 500 with lastRawY 800 and raw Y 780 becomes 520.
        int newHeight = Math.max(contentView.getMeasuredHeight() + (this.lastRawY - (int) event.getRawY()), 0);
        ViewGroup.LayoutParams contentViewLayoutParam = contentView.getLayoutParams();
        contentViewLayoutParam.height = newHeight;
        contentView.setLayoutParams(contentViewLayoutParam);
        contentView.requestLayout();
    }

    /**
     * True when the projected top of the view, or the finger itself, reaches the header height
     * while moving up.
     */
    private boolean isDraggingUpPastLimit(MotionEvent event, View mainMenuViewField) {
        int moveDistance = this.lastRawY - (int) event.getRawY();
        return this.moveDirection == MoveDirection.MOVE_UP &&
                (this.headerHeight >= mainMenuViewField.getTop() - moveDistance
                        || this.headerHeight >= (int) event.getRawY());
    }

    private void handleMoveEvent(MotionEvent event, View contentView, View overlayContainer, View mainMenuViewField,
                                 View secondView, DragEventInfo dragEvent, MenuActionListener menuActionListener) {
        // lastRawY of -1 means the drag was already ended by a limit crossing or a reset, so later
        // moves are ignored until the next DOWN.
        if (this.lastRawY != -1) {
            // Crossing either limit hands the gesture to the listener and resets state. A
            // following UP then sees isDragging false, gets UNKNOWN and animates nothing.
            if (isDraggingUpPastLimit(event, contentView)) {
                notifyExpandStart(menuActionListener);
                recycleVelocityTracker();
                resetDragState();
                return;
            }

            if (isDraggingDownPastLimit(event, contentView)) {
                notifyMoveDown(menuActionListener);
                recycleVelocityTracker();
                resetDragState();
                return;
            }

            onDragMove(event, contentView, overlayContainer, mainMenuViewField, secondView, dragEvent);
        }
    }

    private void onCollapseAlphaEnd(PropertyAnimation animator, PropertyAnimation.EndListener endListener) {
        this.animators.remove(animator);

        if (endListener != null && this.animators.isEmpty() && !this.isFinished) {
            this.isFinished = true;
            endListener.onEnd();
        }
    }

    private void onCollapseMarginEnd(PropertyAnimation bottomViewAnimator, PropertyAnimation.EndListener endListener) {
        this.animators.remove(bottomViewAnimator);

        if (endListener != null && this.animators.isEmpty() && !this.isFinished) {
            this.isFinished = true;
            endListener.onEnd();
        }
    }

    private void onExpandAlphaEnd(PropertyAnimation overlayExpandAnimator, PropertyAnimation.EndListener endListener) {
        this.animators.remove(overlayExpandAnimator);

        if (endListener != null && this.animators.isEmpty() && !this.isFinished) {
            this.isFinished = true;
            endListener.onEnd();
        }
    }

    private void onExpandMarginEnd(PropertyAnimation mainViewAnimator, PropertyAnimation.EndListener endListener) {
        this.animators.remove(mainViewAnimator);

        if (endListener != null && this.animators.isEmpty() && !this.isFinished) {
            this.isFinished = true;
            endListener.onEnd();
        }
    }

    /**
     * Unlike its siblings it calls endListener whenever it runs, without checking the list or
     * isFinished.
     */
    private void onExpandedHeightEnd(PropertyAnimation animator, PropertyAnimation.EndListener endListener) {
        this.animators.remove(animator);
        if (endListener != null) {
            endListener.onEnd();
        }
    }

    private void onCollapseSlideEnd(PropertyAnimation bottomContainerAnimator, PropertyAnimation.EndListener endListener) {
        this.animators.remove(bottomContainerAnimator);

        if (endListener != null && this.animators.isEmpty() && !this.isFinished) {
            this.isFinished = true;
            endListener.onEnd();
        }
    }

    /**
     * Calls endListener only if nothing else is tracked at that moment, and never sets isFinished.
     */
    private void onMainScreenHeightEnd(PropertyAnimation propertyAnimation, PropertyAnimation.EndListener endListener) {
        this.animators.remove(propertyAnimation);

        if (endListener != null && this.animators.isEmpty() && !this.isFinished) {
            endListener.onEnd();
        }
    }

    private void onHeightAdjustEnd(PropertyAnimation animator, PropertyAnimation.EndListener endListener) {
        this.animators.remove(animator);

        if (endListener != null && this.animators.isEmpty() && !this.isFinished) {
            this.isFinished = true;
            endListener.onEnd();
        }
    }

    private void onButtonsAlphaEnd(PropertyAnimation additionalAnimator, PropertyAnimation.EndListener endListener) {
        this.animators.remove(additionalAnimator);

        if (endListener != null && this.animators.isEmpty() && !this.isFinished) {
            this.isFinished = true;
            endListener.onEnd();
        }
    }

    private void onBottomSlideEnd(PropertyAnimation propertyAnimation, PropertyAnimation.EndListener endListener) {
        this.animators.remove(propertyAnimation);
        if (endListener != null && this.animators.isEmpty() && !this.isFinished) {
            this.isFinished = true;
            endListener.onEnd();
        }
    }

    private void onAdditionalAlphaEnd(PropertyAnimation mainMenuViewAnimator, PropertyAnimation.EndListener endListener) {
        this.animators.remove(mainMenuViewAnimator);

        if (endListener != null && this.animators.isEmpty() && !this.isFinished) {
            this.isFinished = true;
            endListener.onEnd();
        }
    }

    private static void notifyExpand(MenuActionListener menuActionListener) {
        if (menuActionListener != null) {
            menuActionListener.onHide();
        }
    }

    /**
     * Reads positionState when the animation ends, not when it started.
     */
    private void notifyMoveDownEnd(MenuActionListener menuActionListener) {
        if (menuActionListener == null)
            return;

        if (this.positionState == ViewPosition.PRE_POSITION)
            menuActionListener.onRefresh();
        else
            menuActionListener.onReset();
    }

    private void removeAnimator(PropertyAnimation overlayFadeAnimator) {
        this.animators.remove(overlayFadeAnimator);
    }

    private void notifyMoveDown(MenuActionListener menuActionListener) {
        if (menuActionListener != null) {
            menuActionListener.onReset();
        }
    }

    /**
     * Fires onShow once per gesture; isDragging stays true until resetDragState clears it.
     */
    private void notifyDragBegin(MenuActionListener menuActionListener) {
        if (!this.isDragging) {
            this.isDragging = true;
            if (menuActionListener != null)
                menuActionListener.onShow();
        }
    }

    private void notifyExpandStart(MenuActionListener menuActionListener) {
        if (menuActionListener != null) {
            menuActionListener.onHide();
        }
    }

    /**
     * Reset all drag state
     */
    private void resetDragState() {
        // -1 is the sentinel handleMoveEvent checks to ignore moves.
        this.lastRawY = -1;
        this.isDragging = false;
        this.moveDirection = MoveDirection.NONE;
        this.yVelocity = 0;
    }

    /**
     * Fades contentView from 1 to 0 and moves the whole menu's bottom margin from 0 to minus the
     * screen height, both over 250 ms with acceleration. Without contentView only the margin
     * animation runs, and the last one to end fires endListener.
     */
    private void animateCollapse(PropertyAnimation.EndListener endListener) {
        this.isFinished = false;
        PropertyAnimation propertyAnimation = null;

        if (this.contentView != null) {
            propertyAnimation = new PropertyAnimation(this.contentView, ViewAnimUtils.AnimProperty.ALPHA, 1, 0, 250);
        }

        final PropertyAnimation alphaAnimation;
        if (propertyAnimation != null) {
            alphaAnimation = propertyAnimation;
            propertyAnimation.setEndListener(() -> MainMenuDragAnimator.this.onCollapseAlphaEnd(alphaAnimation, endListener));
            propertyAnimation.setInterpolator(interpolator);
        }

        if (this.contentView != null) {
            // Set opaque before starting so the fade always begins from full alpha.
            this.contentView.setAlpha(1);
        }

        final PropertyAnimation bottomContainerAnimator = new PropertyAnimation(allMenuContainer,
                ViewAnimUtils.AnimProperty.MARGIN_BOTTOM, 0, bottomMarginOffset, 250);
        bottomContainerAnimator.setInterpolator(interpolator);
        bottomContainerAnimator.setEndListener(() -> MainMenuDragAnimator.this.onCollapseMarginEnd(bottomContainerAnimator, endListener));

        if (propertyAnimation != null) {
            animators.add(propertyAnimation);
            propertyAnimation.animateForward();
        }

        bottomContainerAnimator.animateForward();
        animators.add(bottomContainerAnimator);
    }

    /**
     * From BOTTOM_POSITION it is the reverse of collapse: margin from minus the screen height to 0
     * and contentView from 0 to 1. Otherwise it fades the overlay and animates the main height to
     * expandedMainHeight, taking 300 ms when coming from PRE_SCREEN and 200 ms otherwise.
     */
    private void animateExpand(PropertyAnimation.EndListener endListener) {
        this.isFinished = false;
        if (this.positionState == ViewPosition.BOTTOM_POSITION) {
            PropertyAnimation propertyAnimation = null;

            if (this.contentView != null) {
                propertyAnimation = new PropertyAnimation(this.contentView, ViewAnimUtils.AnimProperty.ALPHA, 0, 1, 250);
            }

            final PropertyAnimation alphaAnimation;
            if (propertyAnimation != null) {
                alphaAnimation = propertyAnimation;
                propertyAnimation.setEndListener(() -> MainMenuDragAnimator.this.onExpandAlphaEnd(alphaAnimation, endListener));
                propertyAnimation.setInterpolator(interpolator);
            }

            if (this.contentView != null) {
                // Forced transparent first so the fade-in does not start from a stale alpha.
                this.contentView.setAlpha(0);
            }

            final PropertyAnimation bottomContainerAnimator = new PropertyAnimation(allMenuContainer, ViewAnimUtils.AnimProperty.MARGIN_BOTTOM,
                    bottomMarginOffset, 0, 250);
            bottomContainerAnimator.setInterpolator(interpolator);
            bottomContainerAnimator.setEndListener(() -> MainMenuDragAnimator.this.onExpandMarginEnd(bottomContainerAnimator, endListener));

            if (propertyAnimation != null) {
                animators.add(propertyAnimation);
                propertyAnimation.animateForward();
            }

            animators.add(bottomContainerAnimator);
            bottomContainerAnimator.animateForward();
        } else {
            fadeOutOverlay(this.previousState == State.PRE_SCREEN ? 300 : 200);
            final PropertyAnimation mainHeightAnimator = new PropertyAnimation(mainViewContainer, ViewAnimUtils.AnimProperty.HEIGHT,
                    mainViewContainer.getMeasuredHeight(), expandedMainHeight, this.previousState == State.PRE_SCREEN ? 300 : 200);
            mainHeightAnimator.setInterpolator(interpolator);
            mainHeightAnimator.setEndListener(() -> MainMenuDragAnimator.this.onExpandedHeightEnd(mainHeightAnimator, endListener));
            mainHeightAnimator.animateForward();
            animators.add(mainHeightAnimator);
        }
    }

    /**
     * After COLLAPSE it slides the menu's margin back to 0. From any other state it fades the
     * overlay and animates the main height to mainScreenMainHeight over 200 ms.
     */
    private void animateToMainScreen(PropertyAnimation.EndListener endListener) {
        this.isFinished = false;
        if (this.previousState == State.COLLAPSE) {
            final PropertyAnimation bottomContainerAnimator = new PropertyAnimation(allMenuContainer,
                    ViewAnimUtils.AnimProperty.MARGIN_BOTTOM, bottomMarginOffset, 0, 250);

            bottomContainerAnimator.setInterpolator(interpolator);
            bottomContainerAnimator.setEndListener(() -> MainMenuDragAnimator.this.onCollapseSlideEnd(bottomContainerAnimator, endListener));
            animators.add(bottomContainerAnimator);
            bottomContainerAnimator.animateForward();
        } else {
            fadeOutOverlay(200);
            final PropertyAnimation propertyAnimation = new PropertyAnimation(mainViewContainer, ViewAnimUtils.AnimProperty.HEIGHT,
                    mainViewContainer.getMeasuredHeight(), mainScreenMainHeight, 200);

            propertyAnimation.setInterpolator(interpolator);
            propertyAnimation.setEndListener(() -> MainMenuDragAnimator.this.onMainScreenHeightEnd(propertyAnimation, endListener));
            propertyAnimation.animateForward();
            animators.add(propertyAnimation);
        }
    }

    private void recycleVelocityTracker() {
        if (this.velocityTracker != null) {
            // Returns the tracker to the system; nulling it makes the MOVE branch skip velocity
            // updates until the next DOWN.
            this.velocityTracker.recycle();
            this.velocityTracker = null;
        }
    }

    /**
     * A fling of at least 4000 px/s in the drag direction decides the action outright. Otherwise
     * position decides. With dragLimit 1320 and header 120 the offset is 1200: moving down settles
     * down when the top is at least 420, and moving up settles down only when the top exceeds
     * 1020. The parameters shadow the fields of the same name.
     */
    protected void updateFinishAction(final View allMenuContainer, final View mainViewContainer) {
        if (!isDragging) {
            this.finishAction = FinishAction.UNKNOWN;
        } else if (this.moveDirection == MoveDirection.MOVE_DOWN &&
                this.yVelocity >= 4000.0F) {
            this.finishAction = FinishAction.MOVE_DOWN;
        } else if (this.moveDirection == MoveDirection.MOVE_UP &&
                this.yVelocity <= -4000.0F) {
            this.finishAction = FinishAction.MOVE_UP;
        } else {
            FinishAction result;
            if (this.positionState != ViewPosition.PRE_POSITION) {
                final int mainMenuViewTop = mainViewContainer.getTop();
                final int offset = this.dragLimit - this.headerHeight;

                if (this.moveDirection == MoveDirection.MOVE_DOWN) {
                    final boolean canMoveUp = !(mainMenuViewTop < offset * 0.35);
                    result = canMoveUp ? FinishAction.MOVE_DOWN : FinishAction.MOVE_UP;
                } else if (this.moveDirection == MoveDirection.MOVE_UP) {
                    result = (mainMenuViewTop > offset * 0.85) ? FinishAction.MOVE_DOWN : FinishAction.MOVE_UP;
                } else {
                    result = FinishAction.UNKNOWN;
                }
            } else {
                // In PRE_POSITION the visible height is the menu height minus the main top. Within
                // 200 px of the tag height it settles down; otherwise it moves up.
                result = Math.abs(getTagHeight(mainViewContainer) - (allMenuContainer.getHeight() - mainViewContainer.getTop())) <= 200
                        ? FinishAction.MOVE_DOWN : FinishAction.MOVE_UP;
            }

            this.finishAction = result;
        }
    }

    private void animateFinish(MotionEvent event, View allMenuContainer, View topViewContainer, View mainViewContainer,
                               View crewTypesViewContainer, View bottomViewContainer, MenuActionListener actionListener,
                               int duration) {
        final Context application = TaxophoneApplication.instance();
        // Release animations run for half the given duration, 100 ms for the 200 passed by onDrag.
        final int newDuration = duration / 2;
        final int allContainerHeight = allMenuContainer.getMeasuredHeight();
        final int mainContainerHeight = mainViewContainer.getMeasuredHeight();
        final int crewTypeHeight = crewTypesViewContainer.getMeasuredHeight();
        final int bottomHeight = bottomViewContainer.getMeasuredHeight();
        PropertyAnimation animationToStart = null;
        ViewPropertyAnimator overlayAnimation = null;

        // Moving up without having crossed the header limit grows the main container to fill the
        // menu below the small header and corner radius. For example, 2000 - 150 - 48 - 300 - 200
        // = 1302, or 1350 when the first child is the pager. mainViewContainer must be a
        // FrameLayout for the cast.
        if (this.finishAction == FinishAction.MOVE_UP && !isDraggingUpPastLimit(event, mainViewContainer)) {
            int headerHeightSmall = (int) application.getResources().getDimension(R.dimen.header_view_height_small);
            int cornerRadiusSmall = (int) application.getResources().getDimension(R.dimen.main_screen_default_corner_radius);
            int innerHeight = ((FrameLayout) mainViewContainer).getChildAt(0) instanceof CrewGroupDetailInfoPagerView ?
                    cornerRadiusSmall : 0;
            int newHeight = allContainerHeight - headerHeightSmall - cornerRadiusSmall - crewTypeHeight - bottomHeight + innerHeight;

            // Already at or above the target: no height or overlay animation and no listener call.
            if (mainContainerHeight >= newHeight)
                return;

            animationToStart = new PropertyAnimation(mainViewContainer, ViewAnimUtils.AnimProperty.HEIGHT,
                    mainContainerHeight, newHeight, newDuration);
            animationToStart.setEndListener(() -> MainMenuDragAnimator.notifyExpand(actionListener));
            overlayAnimation = topViewContainer.animate().alpha(1).setDuration(newDuration);
        } else if (this.finishAction != FinishAction.MOVE_DOWN || isDraggingDownPastLimit(event, mainViewContainer)) {
            if (this.finishAction == FinishAction.MOVE_UP) {
                if (actionListener != null) actionListener.onHide();
            } else if (this.finishAction == FinishAction.MOVE_DOWN) {
                if (actionListener != null) actionListener.onReset();
            }
        } else {
            final int newHeight;
            if (positionState != ViewPosition.PRE_POSITION) {
                // Shrinks the main container back so its top lands at dragLimit, or to the tag
                // height in PRE_POSITION, and fades the top container out.
                newHeight = allMenuContainer.getMeasuredHeight() - dragLimit - crewTypeHeight - bottomHeight;
            } else {
                newHeight = getTagHeight(mainViewContainer);
            }

            if (mainContainerHeight <= newHeight)
                return;

            // These release animations are not added to animators, so cancelAnimations does not
            // stop them and canStartAnimation does not wait for them.
            animationToStart = new PropertyAnimation(mainViewContainer, ViewAnimUtils.AnimProperty.HEIGHT,
                    mainContainerHeight, newHeight, newDuration);
            animationToStart.setEndListener(() -> MainMenuDragAnimator.this.notifyMoveDownEnd(actionListener));
            overlayAnimation = topViewContainer.animate().alpha(0).setDuration(newDuration);
        }

        if (animationToStart != null) {
            animationToStart.animateForward();
        }

        if (overlayAnimation != null) {
            overlayAnimation.start();
        }
    }
}
