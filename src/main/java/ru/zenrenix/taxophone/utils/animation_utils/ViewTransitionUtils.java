package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;

import app.format.ScreenUtils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Static helpers for view transitions, built on PropertyAnimation from ViewAnimUtils, so every
 * listener runs when its animation ends rather than when the method returns.
 */
public abstract class ViewTransitionUtils {
    /**
     * Скрывает первую View и сдвигает вторую View вниз за пределы экрана
     *
     * @param viewToHide     View, которую нужно скрыть
     * @param viewToShow     Вторая View, верхний отступ которой анимируется
     * @param startListener  Слушатель начала анимации сдвига второй View
     * @param endListener    Слушатель завершения анимации
     */
    public static void slideDownWithFade(View viewToHide, View viewToShow, PropertyAnimation.StartListener startListener,
                                         PropertyAnimation.EndListener endListener) {
        // Both views are required, since each gets an animation; if either is null, nothing is
        // animated and no listener is called.
        if (viewToHide == null || viewToShow == null) {
            return;
        }

        AccelerateInterpolator accelerator = new AccelerateInterpolator();

        // Alpha and visibility are reset first so that the 1 → 0 fade starts from a visible view,
        // even if an earlier transition left it hidden or transparent.
        viewToHide.setAlpha(1);
        viewToHide.setVisibility(View.VISIBLE);

        PropertyAnimation fadeAway = ViewAnimUtils.createAnimator(viewToHide,
                ViewAnimUtils.AnimProperty.ALPHA, 1, 0, 400);
        fadeAway.setInterpolator(accelerator);

        viewToShow.setVisibility(View.VISIBLE);

        // A view without margin layout params starts the slide from a top margin of 0.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) viewToShow.getLayoutParams();
        int startMargin = params != null ? params.topMargin : 0;

        // The top margin grows from its current value to the screen height, pushing the view below
        // the visible area within 250 ms. The 400 ms fade therefore ends after the slide.
        PropertyAnimation showDown = ViewAnimUtils.createAnimator(viewToShow,
                ViewAnimUtils.AnimProperty.MARGIN_TOP, startMargin, ScreenUtils.getScreenHeight(), 250);

        if (startListener != null) {
            showDown.setStartListener(startListener);
        }

        showDown.setInterpolator(accelerator);

        // The end listener goes through hideAfterSlide, which hides both views and then calls the
        // caller's listener, if any.
        showDown.setEndListener(() -> hideAfterSlide(endListener, viewToHide, viewToShow));

        // The fade and the slide start together, and only the slide's end triggers completion.
        fadeAway.animateForward();
        showDown.animateForward();
    }

    /**
     * Скрывает и сворачивает View заголовка
     *
     * @param viewToHide Заголовок, который нужно убрать
     * @param endListener Слушатель завершения анимации
     */
    public static void fadeOutView(View viewToHide, PropertyAnimation.EndListener endListener) {
        // A null view is ignored silently, and the listener is then never called.
        if (viewToHide != null) {
            PropertyAnimation fadeAway = ViewAnimUtils.createAnimator(viewToHide, ViewAnimUtils.AnimProperty.ALPHA,
                    1, 0, 150);
            // The height collapses only after the fade ends, so the header is already invisible
            // while it shrinks.
            fadeAway.setEndListener(() -> collapseHeight(viewToHide, endListener));

            fadeAway.animateForward();
        }
    }

    /**
     * Разворачивает и показывает View заголовка
     *
     * @param viewToShow Заголовок, который нужно показать
     * @param endListener Слушатель завершения анимации
     */
    public static void showHeaderView(View viewToShow, PropertyAnimation.EndListener endListener) {
        if (viewToShow != null) {
            // The view starts at zero height so that becoming VISIBLE does not flash it at full
            // size before the animation starts.
            ViewAnimUtils.setHeightZero(viewToShow);
            viewToShow.setVisibility(View.VISIBLE);

            PropertyAnimation prolong = ViewAnimUtils.createAnimator(viewToShow,
                    ViewAnimUtils.AnimProperty.HEIGHT, 0, (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.header_view_height), 150);
            // The fade-in runs only after the height reaches the header dimension. This is the
            // reverse of the fadeOutView order.
            prolong.setEndListener(() -> fadeInView(viewToShow, endListener));

            prolong.animateForward();
        }
    }

    /**
     * Сворачивает View заголовка до нулевой высоты
     *
     * @param viewToHide Заголовок, который нужно убрать
     * @param endListener Слушатель завершения анимации
     */
    public static void collapseHeight(View viewToHide, PropertyAnimation.EndListener endListener) {
        // The current height is measured here, at collapse time, because the header may have been
        // resized since the fade started.
        PropertyAnimation moveUp = ViewAnimUtils.createAnimator(viewToHide,
                ViewAnimUtils.AnimProperty.HEIGHT, ViewAnimUtils.measureHeight(viewToHide), 0, 150);
        moveUp.animateForward();

        // Without a listener the view stays VISIBLE at zero height. With a listener it is set GONE
        // when the height animation ends.
        if (endListener != null) {
            // The listener is attached after animateForward; this relies on PropertyAnimation
            // reading its end listener only when the animation finishes.
            moveUp.setEndListener(() -> {
                viewToHide.setVisibility(View.GONE);
                endListener.onEnd();
            });
        }
    }

    /**
     * Проявляет View заголовка
     *
     * @param viewToShow Заголовок, который нужно показать
     * @param endListener Слушатель завершения анимации
     */
    private static void fadeInView(View viewToShow, PropertyAnimation.EndListener endListener) {
        PropertyAnimation fadeIn = ViewAnimUtils.createAnimator(viewToShow,
                ViewAnimUtils.AnimProperty.ALPHA, 0, 1, 150);

        fadeIn.animateForward();

        // The listener is attached after the animation has started, as in collapseHeight.
        if (endListener != null) {
            fadeIn.setEndListener(endListener);
        }
    }

    private static void hideAfterSlide(PropertyAnimation.EndListener endListener, View viewToHide, View viewToShow) {
        // Both views are hidden whether or not a listener is given.
        viewToHide.setVisibility(View.GONE);
        // Alpha is left at 0 so that a later fade-in starts from transparent.
        viewToHide.setAlpha(0);
        viewToShow.setVisibility(View.GONE);

        if (endListener != null) {
            endListener.onEnd();
        }
    }

    /**
     * Проявляет first и сдвигает верхний отступ second из-за пределов экрана
     *
     * @param first Первая View, которую нужно анимировать
     * @param second Вторая View, которую нужно анимировать
     * @param secondStartListener Слушатель начала анимации сдвига вышней границы second
     * @param endListener Слушатель завершения анимации
     */
    public static void fadeInWithMarginSlide(View first, View second, PropertyAnimation.StartListener secondStartListener,
                                             PropertyAnimation.EndListener endListener) {
        // Both views are required; if either is null, nothing runs and the listener is not called.
        if (first == null || second == null) {
            return;
        }

        AccelerateInterpolator accelerator = new AccelerateInterpolator();

        // Alpha 0 is set before VISIBLE so the first frame does not show the view fully opaque.
        first.setAlpha(0);
        first.setVisibility(View.VISIBLE);

        PropertyAnimation fadeIn = ViewAnimUtils.createAnimator(first,
                ViewAnimUtils.AnimProperty.ALPHA, 0, 1, 400);
        fadeIn.setInterpolator(accelerator);

        // The slide ends at the extra_extra_large_margin dimension, not at the margin the view had
        // before slideDownWithFade.
        int startMargin = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.extra_extra_large_margin);

        second.setVisibility(View.VISIBLE);
        // The slide runs from the screen height up to the resting margin, the reverse of
        // slideDownWithFade.
        PropertyAnimation moveUp = ViewAnimUtils.createAnimator(second,
                ViewAnimUtils.AnimProperty.MARGIN_TOP, ScreenUtils.getScreenHeight(), startMargin, 250);
        moveUp.setInterpolator(new AccelerateInterpolator());

        if (secondStartListener != null) {
            moveUp.setStartListener(secondStartListener);
        }

        // Completion is tied only to the 250 ms slide, so the 400 ms fade is still running when
        // the listener fires.
        if (endListener != null) {
            moveUp.setEndListener(endListener);
        }

        fadeIn.animateForward();
        moveUp.animateForward();
    }
}
