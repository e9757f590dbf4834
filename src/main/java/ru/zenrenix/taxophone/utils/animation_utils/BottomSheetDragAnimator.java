package ru.zenrenix.taxophone.utils.animation_utils;

import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;

import drag.DragListener;
import blocks.AnimatedBlockView;

import app.format.ScreenUtils;
import app.logging.Logger2;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils.AnimProperty;

/**
 * Обрабатывает выезд и скрытие нижней панели как с помощью анимации, так и с помощью перетаскивающего жеста.
 * Класс отрисовывает панель, её положение и анимацию определяется из экземпляра класса {@link AnimatedBlockView}.
 * 
 * @see BaseDragAnimator
 * @see AnimatedBlockView
 */
public class BottomSheetDragAnimator extends BaseDragAnimator {

    /**
     * The edge is only stored and returned here. No logic in this class reads it.
     */
    public enum DragEdge {
        TOP, BOTTOM, NONE
    }

    /**
     * This is a constant false, so it locks nothing in this class.
     */
    protected final boolean locked = false;

    private final Resources resources;
    private DragEdge edge = DragEdge.NONE;

    public BottomSheetDragAnimator() {
        this.resources = TaxophoneApplication.getApplication().getResources();
    }

    /**
     * Анимирует скрытие элемента скругления: уменьшает его высоту
     * и увеличивает высоту основного элемента на радиус скругления.
     *
     * @param elements Набор параметров с указанием элементов экрана, по которым выполнится анимация.
     * @param listener Колбек, вызываемый по завершении анимации.
     * @see AnimatedBlockView
     */
    public void concealSheet(
            final AnimatedBlockView elements,
            final PropertyAnimation.EndListener listener
    ) {
        // The corner radius in pixels is both the height the rounded corner view loses and the
        // height the sheet gains. For example, with a 16 px radius the corner goes from 16 to 0
        // and a 400 px sheet goes to 416.
        final int expandToContent = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);
        final int durationMillis = 200;

        // This runs the alpha from 1 to 0 while the corner height shrinks to 0, so the view ends
        // fully transparent and zero tall.
        final PropertyAnimation animShade = ViewAnimUtils.createAnimator(
                elements.cornerView, AnimProperty.ALPHA, 1, 0, durationMillis
        );
        final PropertyAnimation animShadeHeight = ViewAnimUtils.createAnimator(
                elements.cornerView, AnimProperty.HEIGHT, expandToContent, 0, durationMillis
        );
        // The start height is read now, so calling this again mid-animation would add the radius a
        // second time.
        final PropertyAnimation animContentHeight = ViewAnimUtils.createAnimator(
                elements.bottomSheetLayout, AnimProperty.HEIGHT,
                elements.bottomSheetLayout.getHeight(), elements.bottomSheetLayout.getHeight() + expandToContent, durationMillis
        );
        // Completion is tied to the sheet height animation. All three run 200 ms, so it marks the
        // end of the whole transition.
        if (listener != null) {
            animContentHeight.setEndListener(listener);
        }
        animShade.animateForward();
        animShadeHeight.animateForward();
        animContentHeight.animateForward();
    }

    /**
     * Анимирует появление элемента скругления над панелью.
     * Увеличивает его высоту до радиуса скругления и при необходимости уменьшает высоту основного элемента.
     *
     * @param elements Набор параметров с указанием элементов экрана, по которым выполнится анимация.
     * @param listener Колбек, вызываемый по завершении анимации.
     * @see AnimatedBlockView
     */
    public void revealSheet(
            final AnimatedBlockView elements,
            final PropertyAnimation.EndListener listener
    ) {
        final int expandToContent = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);
        final int durationMillis = 200;

        // Alpha is set to 0 before making the view visible, so the corner does not flash at full
        // opacity before the fade starts.
        elements.cornerView.setAlpha(0);
        elements.cornerView.setVisibility(View.VISIBLE);

        int from;
        int to;

        final PropertyAnimation animShade = ViewAnimUtils.createAnimator(
                elements.cornerView, AnimProperty.ALPHA, 0, 1, durationMillis
        );

        from = 0;
        to = expandToContent;
        final PropertyAnimation animShadeHeight = ViewAnimUtils.createAnimator(
                elements.cornerView, AnimProperty.HEIGHT, from, to, durationMillis
        );

        from = elements.bottomSheetLayout.getHeight();
        // With keepHeight the sheet animates from its height to the same height. This is a no-op
        // animation that still fires the listener after 200 ms.
        to = elements.keepHeight ? elements.bottomSheetLayout.getHeight() : elements.bottomSheetLayout.getHeight() - expandToContent;
        final PropertyAnimation animContentHeight = ViewAnimUtils.createAnimator(
                elements.bottomSheetLayout, AnimProperty.HEIGHT, from, to, durationMillis
        );
        if (listener != null) {
            animContentHeight.setEndListener(listener);
        }
        animShade.animateForward();
        animShadeHeight.animateForward();
        animContentHeight.animateForward();
    }

    /**
     * Сворачивает панель до заданной высоты без анимации и скрывает затемнение.
     *
     * @param elements Набор параметров с указанием элементов экрана.
     * @param listener Колбек, вызываемый по завершении.
     * @see AnimatedBlockView
     */
    public void collapseSheet(
            final AnimatedBlockView elements, final PropertyAnimation.EndListener listener
    ) {
        // The collapse, expand and info-text methods return silently if any required view is
        // missing, and the listener is not called in that case.
        if (!hasRequiredViews(elements)) {
            return;
        }
        // This is the full height less the offset. For example, 900 minus 300 gives a 600 px
        // sheet.
        final int collapseToContent = (elements.fullHeight - elements.offset);

        ViewAnimUtils.setHeight(elements.bottomSheetLayout, collapseToContent);
        elements.dimView.setVisibility(View.GONE);
        if (listener != null) {
            listener.onEnd();
        }
    }

    /**
     * Раскрывает панель на всю доступную высоту без анимации и показывает затемнение.
     *
     * @param elements Набор параметров с указанием элементов экрана.
     * @param listener Колбек, вызываемый по завершении.
     * @see AnimatedBlockView
     */
    public void expandFully(
            final AnimatedBlockView elements, final PropertyAnimation.EndListener listener
    ) {
        if (!hasRequiredViews(elements)) {
            return;
        }
        // The available height is the root height less the header and the item list. For example,
        // 1800 − 120 − 300 gives 1380 px. Measured heights are 0 before the first layout pass.
        final int collapseToContent = elements.rootLayout.getMeasuredHeight() - headerHeight - elements.bottomContainer.getMeasuredHeight();

        ViewAnimUtils.setHeight(elements.bottomSheetLayout, collapseToContent);
        elements.dimView.setVisibility(View.VISIBLE);
        elements.dimView.setAlpha(1);
        if (listener != null) {
            listener.onEnd();
        }
    }

    /**
     * Сворачивает панель до высоты элемента списка либо информационного текста.
     *
     * @param elements Набор параметров с указанием элементов экрана.
     * @param listener Колбек, вызываемый по завершении.
     * @see AnimatedBlockView
     */
    public void collapseToItem(
            final AnimatedBlockView elements,
            final PropertyAnimation.EndListener listener
    ) {
        if (!hasRequiredViews(elements)) {
            return;
        }
        int height;
        // Either flag selects the item height. Only when both are false does the sheet fall back
        // to the info text height.
        if (elements.itemShown || elements.stateShown) {
            height = elements.orderContentView.getItemHeight();
        } else {
            height = elements.orderContentView.getInfoTextHeight();
        }

        ViewAnimUtils.setHeight(elements.bottomSheetLayout, height);
        elements.dimView.setVisibility(View.GONE);
        if (listener != null) {
            listener.onEnd();
        }
    }

    /**
     * Сворачивает панель до высоты информационного текста.
     *
     * @param elements Набор параметров с указанием элементов экрана.
     * @param listener Колбек, вызываемый по завершении.
     * @see AnimatedBlockView
     */
    public void collapseToInfoText(
            final AnimatedBlockView elements,
            final PropertyAnimation.EndListener listener
    ) {
        if (!hasRequiredViews(elements)) {
            return;
        }
        final int infoTextHeight = elements.orderContentView.getInfoTextHeight();

        ViewAnimUtils.setHeight(elements.bottomSheetLayout, infoTextHeight);
        elements.dimView.setVisibility(View.GONE);
        if (listener != null) {
            listener.onEnd();
        }
    }

    /**
     * Задаёт целевое состояние панели ввода после завершения жеста перетаскивания.
     * Внутри делает проверку, куда позже станет двигаться панель.
     *
     * @param dragView Перетаскиваемый элемент.
     */
    @Override
    public void computeFinishAction(final View dragView) {
        // Thresholds are fractions of the drag range, dragLimit − headerHeight. For example,
        // with a range of 1000 a downward drag ending with top under 350 snaps up, and an upward
        // drag ending with top over 850 snaps down. This is a hysteresis that favours the upper
        // state.
        final int dragViewTop = dragView.getTop();
        final int dragViewHeight = dragLimit - headerHeight;

        if (moveDirection == MoveDirection.MOVE_DOWN) {
            if (dragViewTop < dragViewHeight * 0.35) {
                finishAction = FinishAction.MOVE_UP;
            } else {
                finishAction = FinishAction.MOVE_DOWN;
            }
        } else if (moveDirection == MoveDirection.MOVE_UP) {
            if (dragViewTop > dragViewHeight * 0.85) {
                finishAction = FinishAction.MOVE_DOWN;
            } else {
                finishAction = FinishAction.MOVE_UP;
            }
        } else {
            // With no direction seen, such as a tap with no move, finishDrag takes none of its
            // branches and no listener fires.
            finishAction = FinishAction.UNKNOWN;
        }
    }

    /**
     * Обрабатывает события касания.
     *
     * @param elements Набор параметров с указанием элементов экрана, по которым выполнится анимация.
     * @param listener Колбек, вызываемый при изменении состояния касания.
     * @see DragListener
     * @see AnimatedBlockView
     */
    public void onTouch(
            final AnimatedBlockView elements,
            final DragListener listener
    ) {
        if (!hasRequiredViewsWithTouch(elements)) {
            return;
        }
        switch (elements.motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The drag limit is recomputed on each ACTION_DOWN, so it reflects the content as
                // laid out at the start of the gesture.
                dragLimit = computeDragLimit(elements);
                lastRawY = (int) elements.motionEvent.getRawY();
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                computeFinishAction(elements.bottomSheetLayout);
                finishDrag(elements, listener);
                // -1 marks that no gesture is in progress. handleDragMove ignores moves until a
                // down event sets a real Y.
                lastRawY = -1;
                isDragging = false;
                moveDirection = MoveDirection.NONE;
                break;

            case MotionEvent.ACTION_MOVE:
                // onDragStarted fires only once per gesture, on the first move. isDragging is
                // cleared on ACTION_UP or ACTION_CANCEL.
                if (!isDragging) {
                    isDragging = true;
                    if (listener != null) {
                        listener.onDragStarted();
                    }
                }
                // The direction must be updated before handleDragMove, because the edge checks and
                // the alpha math read moveDirection.
                updateDirection(elements.motionEvent);
                handleDragMove(elements, listener);
                break;

            default:
                break;
        }
    }

    /**
     * Обрабатывает события завершения перетаскивающего жеста.
     * Если достигнут ограничитель снизу или сверху, вызывает соответствующий колбек.
     *
     * @param elements Набор параметров с указанием элементов экрана, по которым выполнится анимация.
     * @param listener Колбек, вызываемый при достижении границы.
     * @see #isMovingDown
     * @see #isMovingUp
     * @see DragListener
     * @see AnimatedBlockView
     */
    private void finishDrag(final AnimatedBlockView elements, final DragListener listener) {
        final int roundCorner = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);
        final int duration = 100;

        // If the edge was already reached during the drag, isMovingUp is true and the flow skips
        // the animation to the plain callbacks below.
        if (finishAction == FinishAction.MOVE_UP && !isMovingUp(elements)) {
            // панель поднимается вверх
            int top = dragLimit - headerHeight + (!elements.roundedCorners ? 0 : roundCorner);
            // Rounded corners add the radius to the target, to match the height revealSheet
            // removes.
            final int height = elements.bottomSheetLayout.getHeight();

            // панель ещё не достигла верхнего положения, доводим её анимацией
            if (height < top) {
                final PropertyAnimation hideStateAnim = new PropertyAnimation(
                        elements.bottomSheetLayout, AnimProperty.HEIGHT, height, top, duration
                );
                hideStateAnim.setEndListener(() -> notifyDismissed(listener));
                hideStateAnim.animateForward();
                elements.dimView.animate().alpha(1).setDuration(duration).start();
                return;
            }

            // The sheet is already at or above the target, so this only notifies.
            if (listener != null) {
                listener.onDismissed();
            }
            return;
        }

        if (finishAction == FinishAction.MOVE_DOWN && !isMovingDown(elements)) {
            // панель опускается вниз
            int top;
            // The collapsed target depends on stateShown. It is the item height for the state, or
            // otherwise the info text height.
            if (elements.stateShown) {
                top = elements.orderContentView.getItemHeightForState();
            } else {
                top = elements.orderContentView.getInfoTextHeight();
            }
            final int height = elements.bottomSheetLayout.getHeight();

            // панель выше свёрнутого положения, опускаем её анимацией
            if (height > top) {
                final PropertyAnimation showStateAnim = new PropertyAnimation(
                        elements.bottomSheetLayout, AnimProperty.HEIGHT, height, top, duration
                );
                showStateAnim.setEndListener(() -> notifyOpened(listener));
                showStateAnim.animateForward();
                elements.dimView.animate().alpha(0).setDuration(duration).start();
                return;
            }

            // This returns only when a listener exists. With no listener it falls through to the
            // checks below, which also do nothing without a listener.
            if (listener != null) {
                listener.onOpened();
                return;
            }
        }

        if (finishAction == FinishAction.MOVE_UP) {
            if (listener != null) {
                listener.onDismissed();
            }
            return;
        }

        if (finishAction == FinishAction.MOVE_DOWN) {
            if (listener != null) {
                listener.onOpened();
            }
        }
    }

    /**
     * Уводит панель и список за нижний край экрана и скрывает затемнение.
     *
     * @param elements Набор параметров с указанием элементов экрана, по которым выполнится анимация.
     * @param listener Колбек, вызываемый по завершении анимации.
     * @see AnimatedBlockView
     */
    public void slideOutAndHide(
            final AnimatedBlockView elements,
            final PropertyAnimation.EndListener listener
    ) {
        // Moving the bottom margin down by a full screen height pushes the sheet off screen
        // whatever its current height.
        final PropertyAnimation hidePanel = ViewAnimUtils.createAnimator(
                elements.bottomSheetLayout, AnimProperty.MARGIN_BOTTOM,
                0, -ScreenUtils.getScreenHeight(), 200
        );
        hidePanel.setInterpolator(new AccelerateInterpolator());
        final PropertyAnimation hideItemList = ViewAnimUtils.createAnimator(
                elements.bottomContainer, AnimProperty.MARGIN_BOTTOM,
                0, -ScreenUtils.getScreenHeight(), 200
        );
        hideItemList.setInterpolator(new AccelerateInterpolator());
        // The dim view is forced visible at alpha 1 so the fade-out always starts from fully
        // dimmed, even if it was hidden before.
        if (elements.dimView.getAlpha() != 1) {
            elements.dimView.setAlpha(1);
        }
        if (elements.dimView.getVisibility() != View.VISIBLE) {
            elements.dimView.setVisibility(View.VISIBLE);
        }
        final PropertyAnimation hideShader = ViewAnimUtils.createAnimator(
                elements.dimView, AnimProperty.ALPHA, 1, 0, 200
        );
        // Completion hangs on the dim fade. It has the same 200 ms and interpolator as the slides,
        // so they all finish together.
        hideShader.setEndListener(() -> collapseAndHide(elements, listener));
        hideShader.setInterpolator(new AccelerateInterpolator());
        hidePanel.animateForward();
        hideItemList.animateForward();
        hideShader.animateForward();
    }

    private static void collapseAndHide(
            final AnimatedBlockView elements,
            final PropertyAnimation.EndListener listener
    ) {
        elements.dimView.setVisibility(View.GONE);
        // Alpha goes back to 1 after hiding, so the next plain setVisibility(VISIBLE) shows a full
        // dim.
        elements.dimView.setAlpha(1);
        if (listener != null) {
            listener.onEnd();
        }
    }

    /**
     * Возвращает панель и список из-за нижнего края экрана и показывает затемнение.
     *
     * @param elements Набор параметров с указанием элементов экрана, по которым выполнится анимация.
     * @param listener Колбек, вызываемый по завершении анимации.
     * @see AnimatedBlockView
     */
    public void slideInAndShow(
            final AnimatedBlockView elements,
            final PropertyAnimation.EndListener listener
    ) {
        final PropertyAnimation showPanel = ViewAnimUtils.createAnimator(
                elements.bottomSheetLayout, AnimProperty.MARGIN_BOTTOM,
                -ScreenUtils.getScreenHeight(), 0, 200
        );
        showPanel.setInterpolator(new AccelerateInterpolator());
        final PropertyAnimation showItemList = ViewAnimUtils.createAnimator(
                elements.bottomContainer, AnimProperty.MARGIN_BOTTOM,
                -ScreenUtils.getScreenHeight(), 0, 200
        );
        showItemList.setInterpolator(new AccelerateInterpolator());
        // The dim view starts at alpha 0 and visible, mirroring slideOutAndHide, so the fade-in
        // has a known starting point.
        if (elements.dimView.getAlpha() != 0) {
            elements.dimView.setAlpha(0);
        }
        if (elements.dimView.getVisibility() != View.VISIBLE) {
            elements.dimView.setVisibility(View.VISIBLE);
        }
        final PropertyAnimation showShader = ViewAnimUtils.createAnimator(
                elements.dimView, AnimProperty.ALPHA, 0, 1, 200
        );
        showShader.setInterpolator(new AccelerateInterpolator());
        if (listener != null) {
            showShader.setEndListener(listener);
        }
        showPanel.animateForward();
        showItemList.animateForward();
        showShader.animateForward();
    }

    /**
     * Вычисляет значение максимальной высоты панели.
     *
     * @param elements Набор параметров с указанием элементов экрана.
     * @return Возвращает значение в пикселях.
     */
    private int computeDragLimit(final AnimatedBlockView elements) {
        int dragLimit;
        // The "new" order state uses the info text height, plus an optional medium margin. For
        // example, 1800 − 200 − max(300, 250) − 16 gives 1284 px.
        if (elements.hasActiveOrder && elements.orderState != null && elements.orderState.equals("new")) {
            dragLimit = elements.rootLayout.getMeasuredHeight()
                    - elements.orderContentView.getInfoTextHeight()
                    - Math.max(measureViewHeight(elements.bottomContainer), elements.minBottomHeight);
            dragLimit -= elements.withMargin ? (int) resources.getDimension(R.dimen.medium_margin) : 0;
        } else if (elements.hasActiveOrder) {
            dragLimit = elements.rootLayout.getMeasuredHeight()
                    - ((elements.stateShown)
                    ? elements.orderContentView.getItemHeightForState()
                    : elements.orderContentView.getItemHeightForSelection())
                    - Math.max(measureViewHeight(elements.bottomContainer), elements.minBottomHeight);
        } else {
            // Without an order only the measured list height is used, not the tag, and the list
            // height has minBottomHeight as its floor.
            dragLimit = elements.rootLayout.getMeasuredHeight()
                    - elements.orderContentView.getInfoTextHeight()
                    - Math.max(elements.bottomContainer.getMeasuredHeight(), elements.minBottomHeight);
        }
        return dragLimit;
    }

    /**
     * Вычисляет значение высоты переданного элемента.
     *
     * @param view Элемент, по которому выполняется вычисление.
     * @return Возвращает значение в пикселях.
     */
    private int measureViewHeight(final View view) {
        if (view != null) {
            // The larger of the measured and tagged heights wins. A missing or non-numeric tag
            // counts as 0.
            return Math.max(view.getMeasuredHeight(), parseTagHeight(view));
        }
        return 0;
    }


    /**
     * Парсит целочисленное значение из тега переданного элемента.
     *
     * @param view Элемент, по которому выполняется парсинг.
     * @return Значение из тега либо 0, если тега нет или парсинг завершился неполадками.
     * @see View#setTag(Object)
     */
    public int parseTagHeight(final View view) {
        final Object tag = view.getTag();
        if (tag != null) {
            try {
                // Any tag whose toString is not a plain integer is logged and treated as 0, so a
                // non-numeric tag never throws.
                return Integer.parseInt(tag.toString());
            } catch (final NumberFormatException exception) {
                Logger2.getInstance().logException(exception);
            }
        }
        return 0;
    }

    //#### Index of helper methods

    /**
     * Обрабатывает перемещение пальца: при достижении верхней или нижней границы
     * вызывает соответствующий колбек, иначе обновляет положение панели.
     *
     * @param elements Набор параметров с указанием элементов экрана, по которым выполнится анимация.
     * @param listener Колбек, вызываемый при изменении состояния касания.
     * @see DragListener
     * @see AnimatedBlockView
     */
    private void handleDragMove(final AnimatedBlockView elements, final DragListener listener) {
        // Moves that arrive before a down event, while lastRawY is still -1, are ignored.
        if (lastRawY != -1) {
            if (isMovingUp(elements)) {
                // Reaching an edge only notifies and does not resize. lastRawY is not updated, so
                // the next move measures from the same anchor.
                notifyDismissed(listener);
            } else if (isMovingDown(elements)) {
                notifyOpened(listener);
            } else {
                updateDragPosition(elements);
            }
        }
    }

    private void updateDragPosition(final AnimatedBlockView elements) {
        resizeDragView(elements);
        applyFadeProgress(elements);
        // lastRawY is updated only after the resize, so each move applies just the finger delta
        // since the previous move.
        lastRawY = (int) elements.motionEvent.getRawY();
    }

    private static void notifyDismissed(final DragListener listener) {
        if (listener != null) {
            listener.onDismissed();
        }
    }

    private void applyFadeProgress(final AnimatedBlockView elements) {
        // Progress is header height divided by sheet top. It reaches 1 when the top meets the
        // header, and is clamped to 0..1. A top of 0 gives infinity, which the clamp brings to 1.
        final float progressToTop = headerHeight / (float) elements.bottomSheetLayout.getTop();
        final float clamped = Math.min(Math.max(progressToTop, 0f), 1f);

        final float progressToBottom = 1f - clamped;
        float alpha = (moveDirection == MoveDirection.MOVE_UP || moveDirection == MoveDirection.MOVE_DOWN)
                ? progressToBottom : progressToTop;
        alpha = applyResistance(alpha);

        elements.dimView.setAlpha(clamped);
        if (elements.dimView.getVisibility() != View.VISIBLE) {
            elements.dimView.setVisibility(View.VISIBLE);
        }

        if (elements.overlay != null) {
            if (elements.overlay.getVisibility() != View.VISIBLE) {
                elements.overlay.setVisibility(View.VISIBLE);
            }
            // The overlay first gets a resisted alpha. For up or down moves this is then
            // overwritten by the direction-specific values below.
            elements.overlay.setAlpha(alpha);
        }
        if (elements.overlay == null) {
            return;
        }

        if (moveDirection == MoveDirection.MOVE_UP) {
            // Moving up fades the overlay toward at most 45 percent of the remaining distance. For
            // example, progressToBottom 0.6 gives 0.27.
            float itemSheetAlpha = progressToBottom * 0.45f;
            itemSheetAlpha = Math.max(itemSheetAlpha, 0f);
            itemSheetAlpha = Math.min(itemSheetAlpha, 1f);
            elements.overlay.setAlpha(itemSheetAlpha);
        } else if (moveDirection == MoveDirection.MOVE_DOWN) {
            // Moving down divides by 0.85, so the overlay reaches full alpha at 85 percent
            // progress. For example, 0.425 gives 0.5.
            float itemSheetAlpha = clamped / 0.85f;
            itemSheetAlpha = Math.max(itemSheetAlpha, 0f);
            itemSheetAlpha = Math.min(itemSheetAlpha, 1f);
            elements.overlay.setAlpha(itemSheetAlpha);
        }
    }

    private void resizeDragView(final AnimatedBlockView elements) {
        // The larger of the measured and current height is used, so a resize from the previous
        // move that has not been laid out yet is not lost.
        final int maxHeight = Math.max(elements.bottomSheetLayout.getMeasuredHeight(), elements.bottomSheetLayout.getHeight());
        // A finger moving up, with a smaller raw Y, grows the sheet. For example, a 500 px sheet
        // moved from 800 to 780 becomes 520. The height never goes below 0.
        final int resizedHeight = Math.max(maxHeight + (lastRawY - (int) elements.motionEvent.getRawY()), 0);

        final ViewGroup.LayoutParams layoutParams = elements.bottomSheetLayout.getLayoutParams();
        layoutParams.height = resizedHeight;
        elements.bottomSheetLayout.setLayoutParams(layoutParams);
        elements.bottomSheetLayout.requestLayout();
    }

    /**
     * Проверяет, что панель ведут вверх и она достигла верхней границы.
     *
     * @param elements Набор параметров с указанием элементов экрана, по которым выполняется проверка.
     * @return {@code true}, если граница достигнута, иначе {@code false}.
     * @see AnimatedBlockView
     */
    public boolean isMovingUp(final AnimatedBlockView elements) {
        // This predicts the top after the current delta, and counts as reached when it would sit
        // at or above the header.
        return moveDirection == MoveDirection.MOVE_UP && headerHeight >= (elements.bottomSheetLayout.getTop() - (lastRawY - (int) elements.motionEvent.getRawY()));
    }

    /**
     * Проверяет, что панель ведут вниз и она достигла нижней границы.
     *
     * @param elements Набор параметров с указанием элементов экрана, по которым выполняется проверка.
     * @return {@code true}, если граница достигнута, иначе {@code false}.
     * @see AnimatedBlockView
     */
    public boolean isMovingDown(final AnimatedBlockView elements) {
        // This is true when the predicted top would be at or below dragLimit, set at
        // ACTION_DOWN.
        return moveDirection == MoveDirection.MOVE_DOWN && dragLimit <= (elements.bottomSheetLayout.getTop() - (lastRawY - (int) elements.motionEvent.getRawY()));
    }

    private void notifyOpened(final DragListener listener) {
        if (listener != null) {
            listener.onOpened();
        }
    }

    //#### Index of state checker methods

    /**
     * Проверяет заполненность блока с данными набора параметров.
     *
     * @param elements Набор параметров с указанием элементов экрана, по которым выполняется проверка.
     * @return {@code true}, если все параметры валидны, иначе {@code false}.
     * @see AnimatedBlockView
     */
    private boolean hasRequiredViews(final AnimatedBlockView elements) {
        return elements != null && elements.rootLayout != null && elements.bottomSheetLayout != null
                && elements.dimView != null && elements.orderContentView != null && elements.bottomContainer != null;
    }

    /**
     * Проверяет, что указатель касания не пустой и заполнен блок ввода.
     *
     * @param elements Набор параметров с указанием элементов экрана, по которым выполняется проверка.
     * @return {@code true}, если все параметры валидны, иначе {@code false}.
     * @see AnimatedBlockView
     */
    private boolean hasRequiredViewsWithTouch(final AnimatedBlockView elements) {
        // This matches hasRequiredViews plus a non-null touch event, which onTouch reads on every
        // action.
        return elements != null && elements.motionEvent != null
                && elements.rootLayout != null && elements.bottomSheetLayout != null
                && elements.dimView != null && elements.orderContentView != null && elements.bottomContainer != null;
    }

    public DragEdge getEdge() {
        return edge;
    }

    public void setEdge(final DragEdge edge) {
        this.edge = edge;
    }

}
