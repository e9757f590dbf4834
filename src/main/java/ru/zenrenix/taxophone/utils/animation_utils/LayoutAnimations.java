/*
 * Static helpers that run short layout animations. Most methods pair a margin animation with an
 * alpha animation, both built through ViewAnimUtils.createAnimator with 150 ms and started
 * together. ConstraintLayout horizontal bias is animated separately with a ValueAnimator of the
 * same length. In the margin-and-alpha pairs the caller's end listener sits on the alpha
 * animation, which runs as long as the margin one. In the slide methods it sits on the bias
 * animator. expandWidth differs: it hands back a 3000 ms width animation that renews itself.
 */
package ru.zenrenix.taxophone.utils.animation_utils;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.format.ScreenUtils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

public abstract class LayoutAnimations {

    /**
     * One shared instance serves every bias animation; AccelerateInterpolator keeps no per-run
     * state and does not overshoot, so animated bias values stay between start and end.
     */
    private static final Interpolator accelerateInterpolator = new AccelerateInterpolator();

    // Метод для скрытия View с использованием верхнего отступа
    public static void hideWithTopMargin(View target, View targetWithAlpha, PropertyAnimation.EndListener listener) {
        // Pushes the top margin from its current value down to the screen height, moving the view
        // off the bottom. The target's layout params must be MarginLayoutParams or the cast
        // throws.
        PropertyAnimation translationAnim = ViewAnimUtils.createAnimator(target, ViewAnimUtils.AnimProperty.MARGIN_TOP, getTopMargin(target), ScreenUtils.getScreenHeight(), 150);
        PropertyAnimation alphaAnim = ViewAnimUtils.createAnimator(targetWithAlpha, ViewAnimUtils.AnimProperty.ALPHA, 1, 0, 150);

        if (listener != null) alphaAnim.setEndListener(listener);

        translationAnim.animateForward();
        alphaAnim.animateForward();
    }

    // Отображение запроса инвойса
    public static void showInvoiceRequest(View invoiceRequest, View rlPinGroup,
                                          PropertyAnimation.StartListener startCallback,
                                          PropertyAnimation.EndListener endCallback) {
        Resources resources = TaxophoneApplication.instance().getResources();
        // The start callback runs synchronously, before the view is repositioned.
        if (startCallback != null) startCallback.start();
        // The view is hidden, parked at a top margin equal to the screen height, then shown again,
        // so it first appears off-screen and slides up to invoice_request_top_margin.
        invoiceRequest.setVisibility(View.GONE);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) invoiceRequest.getLayoutParams();
        params.topMargin = ScreenUtils.getScreenHeight();
        invoiceRequest.setLayoutParams(params);
        invoiceRequest.setVisibility(View.VISIBLE);

        PropertyAnimation translationAnim = ViewAnimUtils.createAnimator(
                invoiceRequest,
                ViewAnimUtils.AnimProperty.MARGIN_TOP,
                ScreenUtils.getScreenHeight(),
                (int) resources.getDimension(R.dimen.invoice_request_top_margin),
                150);

        PropertyAnimation alphaAnim = ViewAnimUtils.createAnimator(rlPinGroup, ViewAnimUtils.AnimProperty.ALPHA, 0, 1, 150);
        if (endCallback != null) alphaAnim.setEndListener(endCallback);

        translationAnim.animateForward();
        alphaAnim.animateForward();
    }

    // Метод для плавного расширения ширины View (начало от 0 до значения)
    public static PropertyAnimation expandWidth(View targetView) {
        targetView.setVisibility(View.VISIBLE);
        // The width is reset before the animator is built, so the first run grows from nothing to
        // the screen width.
        ViewAnimUtils.setWidth(targetView, 0); // Устанавливаем ширину 0dp
        PropertyAnimation animator = ViewAnimUtils.createAnimator(
                targetView,
                ViewAnimUtils.AnimProperty.WIDTH,
                0,
                ScreenUtils.getScreenWidth(),
                3000
        );
        animator.setEndListener(() -> restoreWidth(targetView, animator)); // Сбрасываем ширину и повторяем анимацию

        // Returned without being started; once the caller starts it, the end listener keeps
        // renewing the cycle every 3000 ms.
        return animator;
    }

    // Метод для сброса размера View и повторного запуска анимации
    private static void restoreWidth(View targetView, PropertyAnimation animator) {
        ViewAnimUtils.setWidth(targetView, 0); // Сбрасываем размер для последующей анимации
        animator.animateForward();
    }

    // Комбинированная анимация: перемещение View и изменение альфа-канала
    public static void slideInLeft(View targetView, View alphaView, View container, PropertyAnimation.EndListener listener) {
        // alphaView is set transparent and then made visible, so the fade-in starts from nothing
        // even if the view was hidden before.
        alphaView.setAlpha(0);
        alphaView.setVisibility(View.VISIBLE);
        Resources resources = TaxophoneApplication.instance().getResources();

        PropertyAnimation alphaAnim = ViewAnimUtils.createAnimator(alphaView, ViewAnimUtils.AnimProperty.ALPHA, 0, 1, 150);
        // The left margin moves to nano_margin while the container's bias goes to 0.5;
        // slideOutLeft reverses this to normal_margin and bias 0.
        PropertyAnimation moveAnim = ViewAnimUtils.createAnimator(targetView, ViewAnimUtils.AnimProperty.MARGIN_LEFT, getLeftMargin(targetView), (int) resources.getDimension(R.dimen.nano_margin), 150);

        alphaAnim.animateForward();
        moveAnim.animateForward();

        // The caller's listener is tied only to the bias animation and fires when that one ends or
        // is cancelled.
        animateBias(getBias(container), 0.5f, container, listener);
    }

    public static void slideOutLeft(View targetView, View alphaView, View container, PropertyAnimation.EndListener listener) {
        Resources resources = TaxophoneApplication.instance().getResources();

        // alphaView only fades to 0 and stays VISIBLE afterwards.
        PropertyAnimation alphaAnim = ViewAnimUtils.createAnimator(alphaView, ViewAnimUtils.AnimProperty.ALPHA, 1, 0, 150);
        PropertyAnimation moveAnim = ViewAnimUtils.createAnimator(targetView, ViewAnimUtils.AnimProperty.MARGIN_LEFT, getLeftMargin(targetView), (int) resources.getDimension(R.dimen.normal_margin), 150);

        alphaAnim.animateForward();
        moveAnim.animateForward();

        animateBias(getBias(container), 0, container, listener);
    }

    // Вспомогательные методы для получения отступов View
    private static int getTopMargin(View view) {
        return ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin;
    }

    // Вспомогательные методы для получения отступов View
    private static int getLeftMargin(View view) {
        return ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).leftMargin;
    }

    // Метод для получения bias View
    public static float getBias(View view) {
        // A view outside a ConstraintLayout yields 0, the same as a real bias of 0, so a slide
        // then starts from 0.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof ConstraintLayout.LayoutParams) {
            return ((ConstraintLayout.LayoutParams) params).horizontalBias;
        }
        return 0;
    }

    // Метод для применения bias к View
    private static void setBias(float bias, View container) {
        // Written as a negated range test so NaN is rejected too; out-of-range values are dropped
        // rather than clamped.
        if (!(bias >= 0 && bias <= 1)) return;

        final ViewGroup.LayoutParams containerParams = container.getLayoutParams();
        if (containerParams instanceof ConstraintLayout.LayoutParams) {
            final ConstraintLayout.LayoutParams constraintContainerParams = (ConstraintLayout.LayoutParams) containerParams;
            constraintContainerParams.horizontalBias = bias;
            container.setLayoutParams(constraintContainerParams);
            container.requestLayout();
        }
    }

    private static void applyBias(View container, ValueAnimator animation) {
        // The cast holds because animateBias builds the animator with ofFloat.
        setBias((Float) animation.getAnimatedValue(), container);
    }

    // Метод для анимации изменения bias
    private static void animateBias(float startBias, float endBias, View container, PropertyAnimation.EndListener listener) {
        ValueAnimator animator = ValueAnimator.ofFloat(startBias, endBias);
        animator.setDuration(150);
        animator.setInterpolator(accelerateInterpolator);
        animator.addUpdateListener(animation -> applyBias(container, animation));

        animator.addListener(createEndListener(listener));

        animator.start();
    }

    // Метод для создания колбэка завершения анимации
    private static Animator.AnimatorListener createEndListener(PropertyAnimation.EndListener listener) {
        // End and cancel both report through the same onEnd, so callers cannot tell a finished
        // slide from a cancelled one. A null listener is ignored.
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null) listener.onEnd();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (listener != null) listener.onEnd();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        };
    }
}
