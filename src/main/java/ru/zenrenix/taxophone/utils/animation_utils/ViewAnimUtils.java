/*
 * Static view-animation helpers used across the app. Apart from computeSlideOffset, the methods
 * that delegate first check their views for null, and colors or alpha for no change. They then
 * hand the work to ViewAnimations, BottomPanelAnimations, ViewTransitions or TextViewFadeUtils.
 * When a check fails nothing runs and any callback passed in is never called. The other methods
 * edit layout params and then call setLayoutParams and requestLayout, measure views under a 2000
 * px cap, or run an endless gradient pulse. Others decide header collapsibility from OrderProvider
 * and JaldaToService, stop running animations, and build the PropertyAnimation objects that
 * LayoutAnimations uses.
 */
package ru.zenrenix.taxophone.utils.animation_utils;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.transition.TransitionManager;

import app.order.OrderProvider;
import app.transport.special.JaldaToService;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView;

public abstract class ViewAnimUtils {
    public enum Side {
        START, TOP, END, BOTTOM
    }

    /**
     * ALPHA sits beside the margin and size properties, so one PropertyAnimation type covers both
     * layout params and opacity. LayoutAnimations uses MARGIN_TOP, MARGIN_LEFT, WIDTH and ALPHA.
     */
    public enum AnimProperty {
        MARGIN_TOP, MARGIN_LEFT, MARGIN_RIGHT, MARGIN_BOTTOM, WIDTH, HEIGHT, ALPHA
    }

    // Метод для плавной анимации фона View
    public static void animateBackgroundColor(View view, int startColor, int endColor) {
        // Equal colors start no animation, so repeated calls with an unchanged state cost nothing.
        if (view != null && startColor != endColor) {
            ViewAnimations.animateBackgroundColor(view, startColor, endColor);
        }
    }

    // Метод для плавной анимации цвета текста
    public static void animateTextColor(TextView textView, int startColor, int endColor) {
        if (textView != null && startColor != endColor) {
            ViewAnimations.animateTextColor(textView, startColor, endColor);
        }
    }

    // Плавное изменение альфа-канала View
    public static void animateAlpha(View view, float targetAlpha) {
        // Exact float comparison: a view at 0.5 asked for 0.5 is skipped, while one at 0.49999
        // still animates.
        if (view != null && view.getAlpha() != targetAlpha) {
            ViewAnimations.animateAlpha(view, targetAlpha);
        }
    }

    // Анимация view в меню
    public static void animateMenuItem(MainMenuView menuView, View bottomPanel, boolean moveUp,int bottomPanelMargin) {
        if (menuView != null && bottomPanel != null) {
            BottomPanelAnimations.hideAdditionalGroup(menuView, bottomPanel, moveUp, 200, 100,bottomPanelMargin);
        }
    }

    // Обратная анимация view в меню
    public static void showMenuItem(MainMenuView menuView, View bottomPanel, int panelHeight) {
        if (menuView != null && bottomPanel != null) {
            BottomPanelAnimations.showAdditionalGroup(menuView, bottomPanel, 200, 100, panelHeight);
        }
    }

    // Анимация Header и показа/скрытия кнопок
    public static void animateHeaderLayout(View mainHeader, View additionalHeader, View containerLayout,
                                           View[] separators, View primaryButtons,
                                           View separatorButtons, int sideMargin, int headerHeight, PropertyAnimation.EndListener listener) {
        if (mainHeader != null && additionalHeader != null && containerLayout != null && separators != null) {
            // Worked out from the current OrderProvider and JaldaToService state on every call, so
            // the animation follows any change in those settings since the last one.
            boolean animFlag = isHeaderCollapsible();
            BottomPanelAnimations.fadeInPanel(mainHeader, additionalHeader, containerLayout,
                    separators, primaryButtons, separatorButtons,
                    sideMargin, listener,
                    200, 100,
                    animFlag, JaldaToService.getInstance().areDestinationsEnabled(),headerHeight);
        }
    }

    // Обратная анимация Header
    public static void animateHeaderLayoutReverse(View mainHeader, View additionalHeader, View containerLayout,
                                                  View[] separators, View primaryButtons, int sideMargin,
                                                  int endMargin, int headerHeight, PropertyAnimation.EndListener listener) {
        if (mainHeader != null && additionalHeader != null && containerLayout != null && separators != null) {
            BottomPanelAnimations.fadeOutPanel(mainHeader, additionalHeader, containerLayout, separators,
                    sideMargin, endMargin, primaryButtons, listener, 200, 100, isHeaderCollapsible(), headerHeight);
        }
    }

    // Анимация PinView и показа/скрытия кнопок
    public static void animatePin(View pinView, View pinContainer, View primaryButtons,
                                  View separatorButtons, View extrasContainer, View additionalHeader,
                                  int endBottomMargin, int animationDuration, PinView.HideCallback listener) {
        // All six views are required here, whereas animateHeaderLayout does not check
        // primaryButtons or separatorButtons.
        if (pinView != null && pinContainer != null && primaryButtons != null && separatorButtons != null
                && extrasContainer != null &&additionalHeader != null) {
            ViewTransitions.animateExpand(pinView, pinContainer, primaryButtons, separatorButtons, extrasContainer, additionalHeader,
                    endBottomMargin, animationDuration, listener);
        }
    }

    // Анимация перехода PinView в альтернативное состояние
    public static void animatePinGroup(View additionalHeader, View pinContainer, View extrasContainer,
                                       View pinView, int startBottomMargin, int animationDuration,
                                       PinView.HideCallback hideCallback) {
        if (additionalHeader != null && pinContainer != null && extrasContainer != null && pinView != null) {
            ViewTransitions.animateCollapse(additionalHeader, pinContainer, extrasContainer, pinView, startBottomMargin, animationDuration, hideCallback);
        }
    }

    // Метод для плавной анимации перехода одного TextView в другой
    public static void crossfadeText(TextView currentView, TextView nextView, PropertyAnimation.EndListener callback, int duration) {
        if (currentView != null && nextView != null) {
            TextViewFadeUtils.fadeInTextViews(currentView, nextView, callback, duration);
        }
    }

    // Обратный метод для плавной анимации перехода текста
    public static void crossfadeTextReverse(TextView currentView, TextView previousView, PropertyAnimation.EndListener callback, int duration) {
        if (currentView != null && previousView != null) {
            TextViewFadeUtils.fadeOutTextViews(currentView, previousView, callback, duration);
        }
    }

    // Установка ширины View
    public static void setWidth(View view, int value) {
        // Negative values are refused, which also rules out MATCH_PARENT (-1) and WRAP_CONTENT
        // (-2).
        if (view != null && value >= 0) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params != null) {
                params.width = value;
                view.setLayoutParams(params);
                view.requestLayout();
            }
        }
    }

    // Установка нулевой высоты View
    public static void setHeightZero(View view) {
        if (view != null) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params != null) {
                params.height = 0;
                view.setLayoutParams(params);
                view.requestLayout();
            }
        }
    }

    // Установка фиксированной высоты View
    public static void setHeight(View view, int value) {
        // Same rule as setWidth: only sizes of 0 or more pass; setHeightWrapContent is the way to
        // set WRAP_CONTENT.
        if (view != null && value >= 0) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params != null) {
                params.height = value;
                view.setLayoutParams(params);
                view.requestLayout();
            }
        }
    }

    // Установка высоты View "под содержимое"
    public static void setHeightToContent(View view) {
        setHeightToContentPlus(view, 0);
    }

    // Установка высоты View по измеренному содержимому с добавкой
    public static void setHeightToContentPlus(View view, int plusSize) {
        // This setter needs the view to have layout params already. The height comes from
        // measureHeight, so it is capped at 2000 px; with plusSize 16 the result is at most 2016.
        if (view != null) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = measureHeight(view) + plusSize;
            view.setLayoutParams(params);
            view.requestLayout();
        }
    }

    // Установка значения высоты View "под содержимое"
    public static void setHeightWrapContent(View view) {
        if (view != null) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params != null) {
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                view.setLayoutParams(params);
                view.requestLayout();
            }
        }
    }

    // Установка отступа вью
    public static void setMargin(View view, int margin, Side side) {
        if (view == null || side == null) {
            return;
        }
        // The params must be MarginLayoutParams or the cast throws. START and END write leftMargin
        // and rightMargin, not the start and end margins.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        if (params != null) {
            switch (side) {
                case START:
                    params.leftMargin = margin;
                    break;
                case TOP:
                    params.topMargin = margin;
                    break;
                case END:
                    params.rightMargin = margin;
                    break;
                case BOTTOM:
                    params.bottomMargin = margin;
                    break;
                default:
                    break;
            }
            view.setLayoutParams(params);
            view.requestLayout();
        }
    }

    // Установка высоты View с возможным анимированным переходом
    public static void setHeightWithTransition(ViewGroup animatedLayout, View view, int height, boolean enableTransition) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = height;

        // beginDelayedTransition has to run before setLayoutParams so the transition records the
        // old height and animates the change. With enableTransition false the height jumps.
        if (enableTransition) {
            // Плавный переход к новой высоте
            TransitionManager.beginDelayedTransition(animatedLayout);
        }

        view.setLayoutParams(params);
    }

    public static int measureHeight(View view) {
        if (view != null) {
            // Both axes are measured AT_MOST 2000 px whatever the parent is, so results are capped
            // at 2000 and ignore the parent's real size. measure() also replaces the view's
            // measured size until the next layout pass.
            view.measure(
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST)
            );
            return view.getMeasuredHeight();
        }
        return 0;
    }

    /**
     * Same measurement as measureHeight; a null view gives 0.
     */
    public static int measureWidth(View view) {
        if (view != null) {
            view.measure(
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST)
            );
            return view.getMeasuredWidth();
        }
        return 0;
    }

    public static ValueAnimator startColorPulse(Context context, GradientDrawable background, int colorResId) {
        if (context == null || background == null) return null;

        final ArgbEvaluator evaluator = new ArgbEvaluator();
        // The values 1 to 0 are never read, because the update uses getAnimatedFraction, which
        // runs from 0 to 1 on each cycle under the linear interpolator.
        final ValueAnimator animator = ValueAnimator.ofFloat(1f, 0f);

        animator.setDuration(1500);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        // RESTART jumps back to the first frame after each 1500 ms cycle. INFINITE keeps the
        // returned animator running until the caller cancels it. Null comes back when context or
        // background is null.
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setInterpolator(new LinearInterpolator());

        int targetColor = ContextCompat.getColor(context, colorResId);
        animator.addUpdateListener(animation ->
                updateGradientColors(evaluator, targetColor, background, animation)
        );

        animator.start();
        return animator;
    }

    private static void updateGradientColors(ArgbEvaluator evaluator, int targetColor,
                                             GradientDrawable background, ValueAnimator animation) {
        final float fraction = animation.getAnimatedFraction();

        final int normalStartColor = 0;
        final int normalEndColor = targetColor;
        final int reverseStartColor = targetColor;
        final int reverseEndColor = 0;

        // The two gradient ends swap over each cycle: the start goes from 0 (transparent) to the
        // target color and the end goes from the target to 0. At fraction 0.5 both ends are the
        // same halfway mix.
        final int newStartColor = (Integer) evaluator.evaluate(fraction, normalStartColor, reverseStartColor);
        final int newEndColor = (Integer) evaluator.evaluate(fraction, normalEndColor, reverseEndColor);

        background.setColors(new int[]{newStartColor, newEndColor});
    }

    private static boolean isHeaderCollapsible() {
        OrderProvider session = OrderProvider.getInstance();
        boolean destinationsEnabled = JaldaToService.getInstance().areDestinationsEnabled();
        // && binds tighter than ||, so this is true in any of four cases. The first is no
        // destinations with the header enabled, not hidden and compact. The second is no
        // destinations with the header expandable and enabled. The third is destinations enabled,
        // and the fourth is the header marked always collapsible.
        return !destinationsEnabled && session.isHeaderEnabled() && !session.isHeaderHidden() && session.isHeaderCompact()
                || !destinationsEnabled && session.isHeaderExpandable() && session.isHeaderEnabled()
                || destinationsEnabled
                || OrderProvider.getInstance().isHeaderAlwaysCollapsible();
    }

    /** Ends the transitions running in the group and cancels the animations of it and its views. */
    public static void stopAnimation(ViewGroup group) {
        if (group == null) return;
        // Only the group and its direct children are stopped; deeper descendants keep any view
        // animations of their own.
        TransitionManager.endTransitions(group);
        group.animate().cancel();
        group.clearAnimation();
        for (int i = 0; i < group.getChildCount(); i++) {
            group.getChildAt(i).animate().cancel();
            group.getChildAt(i).clearAnimation();
        }
    }

    public static GradientDrawable getGradientBackground(View view) {
        if (view == null) return null;

        Drawable background = view.getBackground();
        // Any other background type, or no background, gives null, so callers must handle a view
        // whose background is a color or an image.
        if (background instanceof GradientDrawable) {
            return (GradientDrawable) background;
        }
        return null;
    }

    /** Rounds the view's shape background; a background that is not a shape is left as it is. */
    public static void setCornerRadius(View view, int radius) {
        GradientDrawable background = getGradientBackground(view);
        if (background != null) {
            // mutate() gives this view its own drawable state first, so other views using the same
            // background resource keep their radius.
            background.mutate();
            background.setCornerRadius(radius);
        }
    }

    public static GradientDrawable getGradientDrawable(ImageView imageView) {
        if (imageView == null) return null;

        // Reads the image drawable, not the background as getGradientBackground does.
        Drawable drawable = imageView.getDrawable();
        if (drawable instanceof GradientDrawable) {
            return (GradientDrawable) drawable;
        }
        return null;
    }

    /** The room, in pixels, that the map keeps free above the panels it animates under. */
    public static int getStandardMapPadding() {
        // getDimension returns pixels as a float and the cast truncates, so 12.7 px becomes 12.
        return (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.standard_map_padding);
    }

    public static PropertyAnimation createAnimator(View targetView, ViewAnimUtils.AnimProperty property, int startValue, int endValue, int duration) {
        return new PropertyAnimation(targetView, property, startValue, endValue, duration);
    }

    // Вычисление смещения нижней панели
    public static int computeSlideOffset(int additionalGroupHeight, int crewTypesHeight, int extraSpacing) {
        // Passes the three sizes straight to BottomPanelAnimations with no checks.
        return BottomPanelAnimations.computeBottomPanelHeight(additionalGroupHeight, crewTypesHeight, extraSpacing);
    }
}
