/*
 * Static helpers that chain view animations for transitions between a collapsed and an expanded
 * layout, move a view's bottom margin, and fade views in or out. Each transition fades the titles
 * first and starts the width animations from the end listener of one fade, so the widths change
 * only after that fade ends. The callback hangs on the last width animation, so it fires once,
 * after the whole chain. The visibility helpers finish at once when the view is null or already in
 * the wanted state, otherwise they fade over 100 ms and then set the final visibility.
 */
package ru.zenrenix.taxophone.utils.animation_utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.Resources;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils.AnimProperty;
import ru.zenrenix.taxophone.view.view.PinView;

/**
 * Утилиты для создания сложных анимаций переходов между состояниями View.
 * Содержит готовые анимационные последовательности для различных ui элементов.
 *
 * @see ViewAnimUtils
 */
public abstract class ViewTransitions {

    /**
     * Анимирует переход из свернутого состояния в раскрытое.
     * Скрывает заголовки и индикатор, затем анимирует изменение ширины изображения и контента.
     *
     * @param transformThumbnail             Изображение для трансформации из свернутого в раскрытое состояние.
     * @param collapsedContentTitle          Заголовок для скрытия.
     * @param collapsedContentSubTitle       Подзаголовок для скрытия.
     * @param expandedContentTitle           Заголовок для скрытия, если он виден.
     * @param expandedContentIndicator       Индикатор для скрытия, если он виден.
     * @param collapsedContent               Свернутый контент для анимации расширения.
     * @param collapsedContentContainerWidth Стартовая ширина контейнера свернутого контента.
     * @param expandedContentContainerWidth  Конечная ширина контейнера раскрытого контента.
     * @param hideCallback                   Колбек, вызываемый по завершении анимации.
     * @see #animateCollapse
     */
    static void animateExpand(
            final View transformThumbnail,
            final View collapsedContentTitle, final View collapsedContentSubTitle,
            final View expandedContentTitle, final View expandedContentIndicator,
            final View collapsedContent,
            final int collapsedContentContainerWidth,
            final int expandedContentContainerWidth,
            final PinView.HideCallback hideCallback
    ) {
        // Every step here lasts 150 ms, so the title fade and then the width change make a chain
        // of about 300 ms.
        final PropertyAnimation hideCollapsedContentTitle = ViewAnimUtils.createAnimator(
                collapsedContentTitle, AnimProperty.ALPHA, 1, 0, 150
        );
        final PropertyAnimation hideCollapsedContentSubTitle = ViewAnimUtils.createAnimator(
                collapsedContentSubTitle, AnimProperty.ALPHA, 1, 0, 150
        );
        final PropertyAnimation hideExpandedContentTitle = ViewAnimUtils.createAnimator(
                expandedContentTitle, AnimProperty.ALPHA, 1, 0, 150
        );
        final PropertyAnimation hideExpandedContentIndicator = ViewAnimUtils.createAnimator(
                expandedContentIndicator, AnimProperty.ALPHA, 1, 0, 150
        );

        final PropertyAnimation resizeCollapsedThumbnail = ViewAnimUtils.createAnimator(
                transformThumbnail,
                AnimProperty.WIDTH,
                collapsedContentContainerWidth, expandedContentContainerWidth, 150
        );
        // The thumbnail and the content get the same start and end widths and the same duration,
        // so they resize in step.
        final PropertyAnimation resizeCollapsedContent = ViewAnimUtils.createAnimator(
                collapsedContent,
                AnimProperty.WIDTH,
                collapsedContentContainerWidth, expandedContentContainerWidth, 150
        );

        // Only the content resize carries the callback, so hideCallback runs once, when that
        // animation ends; the thumbnail resize has no listener.
        resizeCollapsedContent.setEndListener(() -> notifyEnd(hideCallback));
        // The width animations are started from the collapsed title's end listener, not here,
        // which holds them back until that fade finishes.
        hideCollapsedContentTitle.setEndListener(() -> finishBoth(resizeCollapsedThumbnail, resizeCollapsedContent));

        // The expanded title fades only when it is visible and not already transparent, so a
        // hidden title is left alone.
        if (expandedContentTitle.getVisibility() == View.VISIBLE && expandedContentTitle.getAlpha() != 0) {
            hideExpandedContentTitle.animateForward();
        }

        // The indicator uses the same check as the title, and neither of these two fades takes
        // part in the chain.
        if (expandedContentIndicator.getVisibility() == View.VISIBLE && expandedContentIndicator.getAlpha() != 0) {
            hideExpandedContentIndicator.animateForward();
        }

        // The subtitle fade has no listener and runs beside the title fade; the chain depends only
        // on the title.
        hideCollapsedContentSubTitle.animateForward();
        hideCollapsedContentTitle.animateForward();
    }

    /**
     * The null check lets callers pass no callback and still run the animation.
     */
    private static void notifyEnd(final PinView.HideCallback hideCallback) {
        if (hideCallback != null) {
            hideCallback.onDone();
        }
    }

    /**
     * Both animations are started back to back, so they run in parallel rather than one after the
     * other.
     */
    private static void finishBoth(final PropertyAnimation animation1, final PropertyAnimation animation2) {
        animation1.animateForward();
        animation2.animateForward();
    }

    /**
     * Анимирует переход из раскрытого состояния в свернутое.
     * Показывает заголовок и индикатор, затем анимирует изменение ширины изображения и контента.
     *
     * @param transformThumbnail             Изображение для трансформации между состояниями.
     * @param expandedContentTitle           Заголовок для показа.
     * @param expandedContentIndicator       Индикатор для показа.
     * @param collapsedContent               Контент для анимации сжатия.
     * @param expandedContentContainerWidth  Стартовая ширина контейнера раскрытого контента.
     * @param collapsedContentContainerWidth Конечная ширина контейнера свернутого контента.
     * @param callback                       Колбек, вызываемый по завершении анимации.
     * @see #animateExpand
     */
    static void animateCollapse(
            final View transformThumbnail,
            final View expandedContentTitle, final View expandedContentIndicator,
            final View collapsedContent,
            final int expandedContentContainerWidth,
            final int collapsedContentContainerWidth,
            final PinView.HideCallback callback
    ) {
        final PropertyAnimation showExpandedTitle = ViewAnimUtils.createAnimator(
                expandedContentTitle, AnimProperty.ALPHA, 0, 1, 150
        );

        final PropertyAnimation showExpandedCodeTitle = ViewAnimUtils.createAnimator(
                expandedContentIndicator, AnimProperty.ALPHA, 0, 1, 150
        );

        // This fade has no listener; the chain is driven only by the indicator fade below.
        showExpandedTitle.animateForward();

        // When the indicator fade ends, both views shrink from the expanded width to the collapsed
        // width, and only then is the callback called.
        showExpandedCodeTitle.setEndListener(() ->
                animateWidthAndNotify(
                        transformThumbnail,
                        expandedContentContainerWidth, collapsedContentContainerWidth,
                        collapsedContent,
                        callback
                )
        );

        showExpandedCodeTitle.animateForward();
    }


    private static void notifyDone(final PinView.HideCallback callback) {
        if (callback != null) {
            callback.onDone();
        }
    }


    private static void animateWidthAndNotify(
            final View transformThumbnail,
            final int expandedContentContainerWidth, final int collapsedContentContainerWidth,
            final View collapsedContent,
            final PinView.HideCallback callback
    ) {
        final PropertyAnimation resizeExpandedContainer = ViewAnimUtils.createAnimator(
                transformThumbnail,
                AnimProperty.WIDTH,
                expandedContentContainerWidth, collapsedContentContainerWidth, 150
        );
        final PropertyAnimation resizeCollapsedContainer = ViewAnimUtils.createAnimator(
                collapsedContent,
                AnimProperty.WIDTH,
                expandedContentContainerWidth, collapsedContentContainerWidth, 150
        );

        // As in animateExpand, only the content resize reports the end, so the callback fires
        // once.
        resizeCollapsedContainer.setEndListener(() -> notifyDone(callback));

        resizeExpandedContainer.animateForward();
        resizeCollapsedContainer.animateForward();
    }

    public static void resetBottomMargin(final View view) {
        // Translation is cleared so that the margin alone decides where the view sits.
        view.setTranslationY(0);

        // The cast requires the view's parent to be a ConstraintLayout; any other layout params
        // type throws ClassCastException.
        final ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) view.getLayoutParams();
        final Resources resources = TaxophoneApplication.instance().getResources();
        // getDimension returns pixels as a float, and the cast to int drops the fraction.
        layoutParams.bottomMargin = (int) resources.getDimension(R.dimen.pre_screen_switch_bottom_margin);

        // The params are set back and layout is requested so that the new margin is applied on the
        // next layout pass.
        view.setLayoutParams(layoutParams);
        view.requestLayout();
    }

    public static void setBottomMargin(
            final View view, final int margin
    ) {
        view.setTranslationY(0);

        final ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) view.getLayoutParams();
        layoutParams.bottomMargin = margin;

        view.setLayoutParams(layoutParams);
        view.requestLayout();
    }

    /**
     * invisibilityState is the visibility used when the view is hidden, for example View.INVISIBLE
     * or View.GONE.
     */
    public static void toggleVisibility(
            final View view, final boolean enabled, final int invisibilityState, final PropertyAnimation.EndListener endListener
    ) {
        // A null view still calls endListener, so a caller waiting on the listener is never left
        // hanging.
        if (view == null) {
            if (endListener != null) {
                endListener.onEnd();
            }
            return;
        }

        // A view that should be shown and is already VISIBLE is not animated, even if its alpha is
        // below 1.
        if (enabled && view.getVisibility() == View.VISIBLE) {
            if (endListener != null) {
                endListener.onEnd();
            }
            return;
        }

        // An already hidden view is only switched to invisibilityState, so INVISIBLE can become
        // GONE with no fade.
        if (!enabled && (view.getVisibility() == View.GONE || view.getVisibility() == View.INVISIBLE)) {
            view.setVisibility(invisibilityState);
            if (endListener != null) {
                endListener.onEnd();
            }
            return;
        }

        // The view must be VISIBLE during the fade, or a fade-out would not be seen.
        view.setVisibility(View.VISIBLE);
        // The fade runs from the view's current alpha to 1 or 0 over 100 ms through the view's own
        // ViewPropertyAnimator.
        view.animate().alpha(enabled ? 1 : 0).setDuration(100).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The final visibility is set only after the fade ends, so a hiding view stays on
                // screen while it fades.
                view.setVisibility(enabled ? View.VISIBLE : invisibilityState);
                // Alpha goes back to 1 after hiding, so the view's visibility state alone decides
                // whether it is seen from then on.
                view.setAlpha(1);

                if (endListener != null) {
                    endListener.onEnd();
                }
            }
        });
    }

    /**
     * This works like toggleVisibility, but a hidden view always becomes View.GONE.
     */
    public static void fadeVisibility(
            final View view, final boolean enabled, final PropertyAnimation.EndListener endListener
    ) {
        if (view == null) {
            if (endListener != null) {
                endListener.onEnd();
            }
            return;
        }

        if (enabled && view.getVisibility() == View.VISIBLE) {
            if (endListener != null) {
                endListener.onEnd();
            }
            return;
        }

        // An INVISIBLE view is switched to GONE here with no animation, so it stops taking up
        // layout space.
        if (!enabled && (view.getVisibility() == View.GONE || view.getVisibility() == View.INVISIBLE)) {
            view.setVisibility(View.GONE);
            if (endListener != null) {
                endListener.onEnd();
            }
            return;
        }

        view.setVisibility(View.VISIBLE);
        view.animate().alpha(enabled ? 1 : 0).setDuration(100).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // At the end of the fade the view becomes VISIBLE or GONE, and then its alpha is
                // set back to 1.
                view.setVisibility(enabled ? View.VISIBLE : View.GONE);
                view.setAlpha(1);

                if (endListener != null) {
                    endListener.onEnd();
                }
            }
        });
    }
}
