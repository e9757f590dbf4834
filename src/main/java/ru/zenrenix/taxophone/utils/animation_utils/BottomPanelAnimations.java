package ru.zenrenix.taxophone.utils.animation_utils;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import app.format.ScreenUtils;
import app.order.OrderProvider;
import app.tracking.CrewTypesCache;
import app.transport.special.JaldaToService;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.view.view.main_menu.ArrivalAddressViews;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView;

/**
 * Bottom-panel and payment-area transitions on the main menu. Several steps read and reset flags
 * in OrderProvider as a side effect.
 */
abstract class BottomPanelAnimations {
    /**
     * Анимирует переход первой нижней панели во вторую
     *
     * @param toHide Нижняя панель, которую нужно скрыть
     * @param toHideNestedViews Дочерние элементы View, которую нужно скрыть
     * @param startMargin Стартовая высота скрываемой панели
     * @param animHide Длительность анимации изменения высот панелей
     * @param toShow Нижняя панель, которую нужно показать
     * @param finalMargin Финальная высота второй панели
     * @param toShowParentPanel Родительская View второй панели
     * @param endListener Слушатель завершения анимации
     * @param isMaintainMargin Признак необходимости анимировать нижний отступ toShowContentView
     * @param toShowContentView View, нижний отступ которой анимируется
     * @param margin Значение отступа
     * @param buttonsView Главное меню, по области оплаты которого корректируется отступ
     * @param withAdditionalGroupOffset Признак учета области оплаты по карте при расчете отступа
     * @param marginAnimDuration Длительность анимации изменения отступа
     */
    public static void animatePanelTransition(View toHide, View[] toHideNestedViews, int startMargin, int animHide,
                             View toShow, int finalMargin, View toShowParentPanel,
                             PropertyAnimation.EndListener endListener, boolean isMaintainMargin,
                             View toShowContentView, int margin,
                             View buttonsView, boolean withAdditionalGroupOffset,
                             int marginAnimDuration) {
        // A public entry point that passes every argument unchanged to animateTransition.
        animateTransition(toHide, toHideNestedViews, startMargin, animHide, toShow, finalMargin,
                toShowParentPanel, endListener, isMaintainMargin,
                toShowContentView, margin,
                buttonsView, withAdditionalGroupOffset, marginAnimDuration);
    }

    /**
     * Скрывает область оплаты по карте в главном меню или сдвигает нижнюю панель
     *
     * @param menuView Главное меню
     * @param bottomPanel Нижняя панель, отступ которой нужно изменить
     * @param moveUp Признак учета дополнительного отступа
     * @param animCollapse Длительность анимации сворачивания области
     * @param animMargin Длительность анимации скрытия области и изменения отступа
     * @param bottomPanelMargin Нижний отступ панели
     */
    static void hideAdditionalGroup(MainMenuView menuView, View bottomPanel, boolean moveUp,
                                        int animCollapse, int animMargin, int bottomPanelMargin) {
        // The menu's parent gets wrap_content height first, so it can shrink as the payment area
        // collapses.
        ViewAnimUtils.setHeightWrapContent((View) menuView.getParent());

        View additionalGroup = menuView.getAdditionalGroup();
        // The height is captured before the fade, because the collapse later animates from this
        // value down to 0.
        int measuredHeight = additionalGroup.getMeasuredHeight();

        // A height of exactly 25 counts as already collapsed. Only a visible, non-collapsed area
        // is faded out and then collapsed.
        if (additionalGroup.getHeight() != 25 && additionalGroup.getVisibility() == View.VISIBLE) {
            if (additionalGroup.getAlpha() != 1) {
                additionalGroup.setAlpha(1);
            }

            PropertyAnimation fadeAway = ViewAnimUtils.createAnimator(additionalGroup,
                    ViewAnimUtils.AnimProperty.ALPHA, 1, 0, animMargin);
            fadeAway.setEndListener(() -> collapseAdditionalGroupView(additionalGroup, measuredHeight, animCollapse,
                    menuView, bottomPanel, bottomPanelMargin, moveUp, animMargin));

            fadeAway.animateForward();
        } else if (OrderProvider.getInstance().isRemoteOrderEnabled() && bottomPanel != null) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) bottomPanel.getLayoutParams();

            // The animation is skipped when the margin already equals bottomPanelMargin minus the
            // area height. Otherwise the margin animates to bottomPanelMargin itself.
            if (params.bottomMargin != bottomPanelMargin - measuredHeight) {
                // Translation is cleared so that only the margin decides the panel position during
                // the animation.
                bottomPanel.setTranslationY(0);

                ViewAnimUtils.createAnimator(bottomPanel, ViewAnimUtils.AnimProperty.MARGIN_BOTTOM,
                        params.bottomMargin, bottomPanelMargin, animMargin).animateForward();
            }
        }
    }

    /**
     * Скрывает первую панель и затем выполняет переход ко второй панели
     *
     * @param toHide Нижняя панель, которую нужно скрыть
     * @param toShow Нижняя панель, которую нужно показать
     * @param toShowParentPanel Родительская View второй панели
     * @param toHideNestedViews Дочерние элементы View, которую нужно скрыть
     * @param toShowContentView View, нижний отступ которой анимируется
     * @param buttonsView Главное меню, по области оплаты которого корректируется отступ
     * @param finalMargin Финальная высота второй панели
     * @param endListener Слушатель завершения анимации
     * @param animHide Длительность анимации изменения высот панелей
     * @param animFade Длительность анимации скрытия и изменения отступа
     * @param isMaintainMargin Признак необходимости анимировать нижний отступ toShowContentView
     * @param withAdditionalGroupOffset Признак учета области оплаты по карте при расчете отступа
     * @param margin Значение отступа
     */
    static void fadeInPanel(View toHide, View toShow, View toShowParentPanel, View[] toHideNestedViews,
                                   View toShowContentView, View buttonsView, int finalMargin,
                                   PropertyAnimation.EndListener endListener, int animHide, int animFade,
                                   boolean isMaintainMargin, boolean withAdditionalGroupOffset,
                                   int margin){
        // Alpha and visibility are reset so the fade always runs a full 1 → 0.
        if (toHide.getAlpha() != 1) {
            toHide.setAlpha(1);
        }

        if (toHide.getVisibility() != View.VISIBLE) {
            toHide.setVisibility(View.VISIBLE);
        }

        // The current height becomes the start value of the height animation that the listener
        // runs after the fade.
        int measuredHide = toHide.getHeight();

        PropertyAnimation fadeAway = new PropertyAnimation(toHide,
                ViewAnimUtils.AnimProperty.ALPHA, 1, 0, animFade);

        // PanelAnimationListener receives every transition argument and continues the sequence
        // once toHide has faded.
        fadeAway.setEndListener(new PanelAnimationListener(toHide, toHideNestedViews,
                measuredHide, animHide, toShow,
                finalMargin, toShowParentPanel, endListener,
                isMaintainMargin, toShowContentView, margin,
                buttonsView, withAdditionalGroupOffset, animFade));

        fadeAway.animateForward();
    }

    /**
     * Показывает область с типами оплаты по карте
     *
     * @param menuView Главное меню
     * @param bottomPanel Нижняя панель, отступ которой нужно изменить
     * @param animExtend Длительность анимации разворачивания панели оплаты
     * @param animShadow Длительность анимации появления панели оплаты и сдвига панели
     * @param panelHeight Высота нижней панели
     */
    static void showAdditionalGroup(MainMenuView menuView,
                                             View bottomPanel, int animExtend, int animShadow,
                                             int panelHeight) {
        View toToggle = menuView.getAdditionalGroup();

        // The area is shown only when payment by card is selected.
        boolean paymentOnCard = OrderProvider.getInstance().isPaymentOnCard();

        int height;
        // The buttons view height is preferred. If it is 0, for example before layout, the
        // measured height of the payment area is used instead.
        if (menuView.getButtonsViewHeight() != 0) {
            height = menuView.getButtonsViewHeight();
        } else {
            height = ViewAnimUtils.measureHeight(menuView.getAdditionalGroup());
        }

        // Expand path: a hidden area is opened from height 0 while the bottom separator shrinks
        // from the corner radius to 0, and then faded in.
        if (toToggle.getVisibility() != View.VISIBLE && paymentOnCard) {
            // The menu and its parent are set to wrap_content so they grow with the area.
            ViewAnimUtils.setHeightWrapContent(menuView);
            ViewAnimUtils.setHeightWrapContent((View)menuView.getParent());
            toToggle.setVisibility(View.VISIBLE);

            PropertyAnimation prolong = ViewAnimUtils.createAnimator(toToggle,
                    ViewAnimUtils.AnimProperty.HEIGHT, 0, height, animExtend);

            prolong.setEndListener(() -> fadeInPanelView(toToggle, animShadow));

            PropertyAnimation separatorResize = ViewAnimUtils.createAnimator(menuView.getBottomSeparator(),
                    ViewAnimUtils.AnimProperty.HEIGHT, (int)TaxophoneApplication.instance().getResources()
                            .getDimension(R.dimen.screen_default_corner_radius), 0, animExtend);

            prolong.animateForward();
            separatorResize.animateForward();

            if (bottomPanel != null) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) bottomPanel.getLayoutParams();
                // Example: height 100, panelHeight 300, normal_margin 16 gives destMargin 384. If
                // the margin already equals this, the method returns before moving the panel.
                int destMargin = height + panelHeight - (int)TaxophoneApplication.instance().getResources().getDimension(R.dimen.normal_margin);

                if (params.bottomMargin == destMargin) {
                    return;
                }

                bottomPanel.setTranslationY(0);

                // Moving the panel clears the feedback-required flag in OrderProvider.
                if (OrderProvider.getInstance().isFeedbackRequiredFlag()) {
                    OrderProvider.getInstance().setFeedbackRequired(false);
                }

                // The animation target is panelHeight, not destMargin; destMargin only decides
                // whether to skip.
                PropertyAnimation moveUp = ViewAnimUtils.createAnimator(bottomPanel,
                        ViewAnimUtils.AnimProperty.MARGIN_BOTTOM,
                        params.bottomMargin, panelHeight, animShadow);

                moveUp.animateForward();
            }
        }
        else if (toToggle.getAlpha() != 1 && paymentOnCard && toToggle.getVisibility() == View.VISIBLE) {
            PropertyAnimation fadeIn = ViewAnimUtils.createAnimator(toToggle,
                    ViewAnimUtils.AnimProperty.ALPHA, 0, 1, animShadow);

            fadeIn.animateForward();

            if (bottomPanel != null) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) bottomPanel.getLayoutParams();
                // Unlike the first branch, normal_margin is not subtracted here.
                int destMargin = height + panelHeight;

                if (params.bottomMargin == destMargin) {
                    return;
                }

                bottomPanel.setTranslationY(0);

                if (OrderProvider.getInstance().isFeedbackRequiredFlag()) {
                    OrderProvider.getInstance().setFeedbackRequired(false);
                }

                PropertyAnimation moveUp = ViewAnimUtils.createAnimator(bottomPanel,
                        ViewAnimUtils.AnimProperty.MARGIN_BOTTOM, params.bottomMargin, panelHeight,
                        animShadow);

                moveUp.animateForward();
            }
        }
    }

    /**
     * Разворачивает скрытую View и приводит высоту нижней панели к нужному значению
     *
     * @param additionalGroup View, которая разворачивается и затем проявляется
     * @param basementView View, высота которой анимируется
     * @param bottomPanel Нижняя панель, высота которой и высота ее родителя анимируются
     * @param nestedViewsToHide Дочерние View, которые показываются в конце анимации
     * @param targetHeight Финальная высота additionalGroup
     * @param margin Финальная высота basementView и нижней панели
     * @param maintainView View, нижний отступ которой анимируется
     * @param endListener Слушатель завершения анимации
     * @param animDuration Длительность анимации изменения высот
     * @param finalPanelAnimDuration Длительность анимации проявления и изменения отступа
     * @param isMaintainMargin Признак необходимости анимировать нижний отступ maintainView
     * @param targetMargin Значение нижнего отступа maintainView
     */
    static void fadeOutPanel(View additionalGroup, View basementView,
                                        View bottomPanel, View[] nestedViewsToHide,
                                        int targetHeight, int margin,
                                        View maintainView, PropertyAnimation.EndListener endListener,
                                        int animDuration, int finalPanelAnimDuration,
                                        boolean isMaintainMargin, int targetMargin) {
        // The group is invisible while its height grows from 0, and it is revealed by the fade in
        // showViewsAfterFade.
        additionalGroup.setVisibility(View.INVISIBLE);

        PropertyAnimation expand = new PropertyAnimation(additionalGroup,
                ViewAnimUtils.AnimProperty.HEIGHT, 0, targetHeight, animDuration);

        PropertyAnimation basementResize = new PropertyAnimation(basementView,
                ViewAnimUtils.AnimProperty.HEIGHT, basementView.getHeight(), margin, animDuration);

        PropertyAnimation panelResize = new PropertyAnimation(bottomPanel,
                ViewAnimUtils.AnimProperty.HEIGHT, bottomPanel.getHeight(), margin, animDuration);

        View parent = (View) bottomPanel.getParent();
        // The parent animates from bottomPanel's height, not its own, so both end up at margin
        // together.
        PropertyAnimation wrap = new PropertyAnimation(parent,
                ViewAnimUtils.AnimProperty.HEIGHT, bottomPanel.getHeight(), margin, animDuration);

        // Only the parent animation's end continues the sequence; the other three height
        // animations share its duration.
        wrap.setEndListener(() -> showViewsAfterFade(parent, additionalGroup, finalPanelAnimDuration,
                nestedViewsToHide, endListener));

        if (isMaintainMargin && maintainView != null) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) maintainView.getLayoutParams();
            // The skip check compares with targetHeight + targetMargin, while the animation itself
            // ends at targetMargin.
            int marginDelta = targetHeight + targetMargin;

            // The feedback flag is cleared whenever the maintained margin is considered, even if
            // the margin is already correct.
            if (OrderProvider.getInstance().isFeedbackRequiredFlag()) {
                OrderProvider.getInstance().setFeedbackRequired(false);
            }

            if (params.bottomMargin != marginDelta) {
                maintainView.setTranslationY(0);

                PropertyAnimation moveUp = ViewAnimUtils.createAnimator(maintainView,
                        ViewAnimUtils.AnimProperty.MARGIN_BOTTOM, params.bottomMargin, targetMargin,
                        finalPanelAnimDuration);

                moveUp.animateForward();
            }
        }

        expand.animateForward();
        basementResize.animateForward();
        panelResize.animateForward();
        wrap.animateForward();
    }

    /**
     * Возвращает дополнительный отступ: 0, если бонусы использованы (признак при этом сбрасывается),
     * иначе 60dp
     */
    private static int getBottomMarginOffset(){
        // This reads and consumes the bonus flag, so only the first call after it is set returns
        // 0.
        if (OrderProvider.getInstance().isBonusUsed()) {
            OrderProvider.getInstance().setBonusUsed(false);

            return 0;
        } else {
            // 60 dp converted to pixels; at density 2.0 this gives 120 px.
            return (int) (60 * TaxophoneApplication.instance().getResources().getDisplayMetrics().density);
        }
    }

    /**
     * Возвращает высоту View аукциона с учетом видимых View
     *
     * @param remoteOrderEnabled    Признак удаленного заказа
     * @param orderEnded            Признак завершенного заказа
     * @param destinationsEnabled   Признак включенных пунктов назначения
     * @param additionalGroupHeight Отступ, добавляемый вместо радиуса скругления
     *
     * @return Отступ аукциона в нижней панели
     */
    private static int computeAuctionViewHeight(boolean remoteOrderEnabled, boolean orderEnded, boolean destinationsEnabled, int additionalGroupHeight) {
        Resources res = TaxophoneApplication.instance().getResources();
        // The base is auction_view_height + normal_margin. The corner radius is added when any of
        // the three conditions holds; otherwise additionalGroupHeight is added.
        int baseHeight = (int) res.getDimension(R.dimen.auction_view_height)
                + (int) res.getDimension(R.dimen.normal_margin);

        if (destinationsEnabled || remoteOrderEnabled || !orderEnded) {
            return baseHeight + (int) res.getDimension(R.dimen.screen_default_corner_radius);
        } else {
            return baseHeight + additionalGroupHeight;
        }
    }

    /**
     * Возвращает высоту View заказа такси по умолчанию
     *
     * @return Отступ заказа в нижней панели
     */
    private static int getDefaultBottomInset() {
        // 120 dp when a privilege can be used, otherwise 60 dp.
        return ScreenUtils.dpToPx(OrderProvider.getInstance().canUsePrivilege() ? 120 : 60);
    }

    /**
     * Возвращает высоту нижней панели с учетом наличия переключателей
     *
     * @param additionalGroupHeight Отступ, передаваемый в расчет высоты View аукциона
     * @param crewTypesHeight Высота, добавляемая при наличии типов экипажей
     * @param extraSpacing Дополнительный отступ
     *
     * @return Обновленная высота нижней панели
     */
    static int computeBottomPanelHeight(int additionalGroupHeight, int crewTypesHeight, int extraSpacing) {
        Resources res = TaxophoneApplication.instance().getResources();
        boolean activeOrderEnded = OrderProvider.getInstance().isActiveOrderEnded();
        boolean remoteOrderEnabled = OrderProvider.getInstance().isRemoteOrderEnabled();

        // The remote-order flag is used as the filter flag for the crew-type lookup.
        boolean hasCrewTypes = CrewTypesCache.getInstance().hasCrewTypesWithFlag(remoteOrderEnabled);

        boolean destinationsEnabled = JaldaToService.getInstance().areDestinationsEnabled();

        // The sum is the default inset, plus crewTypesHeight when crew types exist, plus the
        // auction height, the main-screen corner radius and extraSpacing. Example: 60 + 0 + 200 +
        // 16 + 0 = 276.
        return getDefaultBottomInset() + (hasCrewTypes ? crewTypesHeight : 0)
                + computeAuctionViewHeight(remoteOrderEnabled, activeOrderEnded, destinationsEnabled, additionalGroupHeight)
                + (int) res.getDimension(R.dimen.main_screen_default_corner_radius) + extraSpacing;
    }

    /**
     * Скрывает дочернюю панель
     *
     * @param toHide Дочерняя панель
     */
    private static void hideView(View toHide) {
        toHide.setVisibility(View.GONE);
        // The height is reset to wrap_content after GONE, so the next expand can measure the
        // natural height again.
        ViewAnimUtils.setHeightWrapContent(toHide);
    }

    /**
     * Анимирует сворачивание области с типами оплаты по карте
     * @param toCollapse Область с типами оплаты по карте
     * @param oldHeight Старая высота области
     * @param animCollapse Длительность анимации сворачивания
     * @param menuView Главное меню
     * @param bottomPanel Нижняя панель, отступ которой нужно изменить
     * @param bottomPanelMargin Нижний отступ панели
     * @param moveUp Признак учета дополнительного отступа
     * @param animMargin Длительность анимации изменения отступа
     */
    private static void collapseAdditionalGroupView(View toCollapse, int oldHeight, int animCollapse,
                                                    MainMenuView menuView, View bottomPanel,
                                                    int bottomPanelMargin, boolean moveUp, int animMargin) {
        // INVISIBLE keeps the space the view takes while its height animates to 0. The listener
        // later sets it GONE.
        toCollapse.setVisibility(View.INVISIBLE);

        PropertyAnimation collapse = ViewAnimUtils.createAnimator(toCollapse,
                ViewAnimUtils.AnimProperty.HEIGHT, oldHeight, 0, animCollapse);
        collapse.setEndListener(() -> hideView(toCollapse));

        int radius = (int)TaxophoneApplication.instance().getResources().getDimension(R.dimen.screen_default_corner_radius);
        // The separator grows back to the corner radius as the area collapses, mirroring
        // showAdditionalGroup.
        PropertyAnimation separatorResize = ViewAnimUtils.createAnimator(menuView.getBottomSeparator(),
                ViewAnimUtils.AnimProperty.HEIGHT, 0, radius, animCollapse);

        if (bottomPanel != null) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) bottomPanel.getLayoutParams();
            // Example: margin 400 and area height 100 give delta 300, or 240 after a 60-unit
            // offset. Delta only decides whether to animate; the animation still ends at
            // bottomPanelMargin.
            int delta = bottomPanelMargin - oldHeight;

            // Учитываем дополнительный отступ, если он требуется
            if (moveUp && OrderProvider.getInstance().isPaymentOnCard()) {
                // This consumes the bonus flag inside getBottomMarginOffset.
                delta = delta - getBottomMarginOffset();
            }

            if (params.bottomMargin != delta) {
                bottomPanel.setTranslationY(0);

                PropertyAnimation moveBottomPanel = ViewAnimUtils.createAnimator(bottomPanel,
                        ViewAnimUtils.AnimProperty.MARGIN_BOTTOM, params.bottomMargin,
                        bottomPanelMargin, animMargin);

                moveBottomPanel.animateForward();
            }
        }

        collapse.animateForward();
        separatorResize.animateForward();
    }

    /**
     * Возвращает View и ее родителю высоту по содержимому и уведомляет слушателя
     *
     * @param parentView Родительская View
     * @param wrapHeightView Основная View
     * @param endListener Слушатель завершения анимации
     */
    private static void finishCollapse(View parentView, View wrapHeightView, PropertyAnimation.EndListener endListener) {
        // Both views go back to wrap_content, so the fixed heights set by the animation do not
        // stay in place.
        ViewAnimUtils.setHeightWrapContent(parentView);
        ViewAnimUtils.setHeightWrapContent(wrapHeightView);

        if (endListener != null) {
            endListener.onEnd();
        }
    }

    /**
     * Анимирует сворачивание View и показ other
     *
     * @param toHide Панель, которую нужно свернуть
     * @param nestedViewsToHide Дочерние View для toHide, которые нужно скрыть
     * @param startMargin Стартовая высота скрываемой панели
     * @param animHide Длительность анимации изменения высот панелей
     * @param toShow Панель, которая будет отображена
     * @param finalMargin Финальная высота второй панели
     * @param toShowParentPanel Родительская View второй панели
     * @param endListener Слушатель завершения анимации
     * @param isMaintainMargin Признак необходимости анимировать нижний отступ toShowContentView
     * @param toShowContentView View, нижний отступ которой анимируется
     * @param margin Значение отступа
     * @param buttonsView Главное меню, по области оплаты которого корректируется отступ
     * @param withAdditionalGroupOffset Признак учета области оплаты по карте при расчете отступа
     * @param marginAnimDuration Длительность анимации изменения отступа
     */
    private static void animateTransition(View toHide, View[] nestedViewsToHide, int startMargin,
                                                 int animHide, View toShow, int finalMargin,
                                                 View toShowParentPanel, PropertyAnimation.EndListener endListener,
                                                 boolean isMaintainMargin, View toShowContentView,
                                                 int margin, View buttonsView,
                                                 boolean withAdditionalGroupOffset, int marginAnimDuration) {
        // INVISIBLE rather than GONE keeps the view in layout while its height animates to 0.
        toHide.setVisibility(View.INVISIBLE);

        // Если переданы параметры дочерних View - делаем их невидимыми
        if (nestedViewsToHide != null && nestedViewsToHide.length > 0) {
            for (View view : nestedViewsToHide) {
                if (view != null) {
                    view.setVisibility(View.INVISIBLE);
                }
            }
        }

        PropertyAnimation hideResize = new PropertyAnimation(toHide,
                ViewAnimUtils.AnimProperty.HEIGHT, startMargin, 0, animHide);

        int showStartHeight = toShow.getHeight();
        PropertyAnimation showResize = new PropertyAnimation(toShow,
                ViewAnimUtils.AnimProperty.HEIGHT, showStartHeight, finalMargin, animHide);

        // The parent animates from the panel's own height, not the parent's height.
        View parent = (View) toShowParentPanel.getParent();
        int panelStartHeight = toShowParentPanel.getHeight();
        PropertyAnimation parentResize = new PropertyAnimation(parent,
                ViewAnimUtils.AnimProperty.HEIGHT, panelStartHeight, finalMargin, animHide);

        // This is the same value as before, because nothing in between changes the panel's height.
        panelStartHeight = toShowParentPanel.getHeight();
        PropertyAnimation wrap = new PropertyAnimation(toShowParentPanel,
                ViewAnimUtils.AnimProperty.HEIGHT, panelStartHeight, finalMargin, animHide);

        // Only the panel's own animation finishes the transition. All four height animations share
        // animHide.
        wrap.setEndListener(() -> finishCollapse(parent, toShowParentPanel, endListener));

        if (isMaintainMargin && toShowContentView != null) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) toShowContentView.getLayoutParams();
            // Example: margin 300, startMargin 200, normal_margin 16 gives delta 84. It only
            // controls the skip; the animation ends at margin.
            int delta = margin - startMargin - (int)TaxophoneApplication.instance().getResources().getDimension(R.dimen.normal_margin);

            MainMenuView menuView;
            // Any buttonsView that is not a MainMenuView disables the payment-area adjustment.
            if (buttonsView instanceof MainMenuView) {
                menuView = (MainMenuView) buttonsView;
            } else {
                menuView = null;
            }

            // Если область оплаты по карте открыта, учитываем дополнительный отступ
            if (withAdditionalGroupOffset && OrderProvider.getInstance().isPaymentOnCard()
                    && menuView != null && menuView.getAdditionalGroup().getHeight() > 25) {
                delta = delta - getBottomMarginOffset();
            }

            // Если отступ уже равен нужному, то анимировать не нужно
            if (params.bottomMargin != delta) {
                toShowContentView.setTranslationY(0);

                PropertyAnimation moveUp = ViewAnimUtils.createAnimator(toShowContentView, ViewAnimUtils.AnimProperty.MARGIN_BOTTOM,
                        params.bottomMargin, margin, marginAnimDuration);

                moveUp.animateForward();
            }
        }

        hideResize.animateForward();
        showResize.animateForward();
        parentResize.animateForward();
        wrap.animateForward();
    }

    /**
     * Показывает View с типами оплаты по карте
     *
     * @param toShow View с типами оплаты по карте
     * @param animShowCards Анимация проявления типов оплаты по карте
     */
    private static void fadeInPanelView(View toShow, int animShowCards) {
        // wrap_content replaces the fixed height left by the expand animation, so later content
        // changes can resize the view.
        ViewAnimUtils.setHeightWrapContent(toShow);

        toShow.setAlpha(0);

        PropertyAnimation fadeIn = ViewAnimUtils.createAnimator(toShow,
                ViewAnimUtils.AnimProperty.ALPHA, 0, 1, animShowCards);

        fadeIn.animateForward();
    }

    /**
     * Проявляет дочерние View
     *
     * @param toShow Дочерние View
     * @param endListener Слушатель завершения анимации
     */
    private static void showViews(View[] toShow, PropertyAnimation.EndListener endListener) {
        // A null or empty array, and null elements, are skipped, and the listener still fires.
        if (toShow != null && toShow.length > 0) {
            for (View view : toShow) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
            }
        }

        if (endListener != null) {
            endListener.onEnd();
        }
    }

    /**
     * Возвращает basement высоту по содержимому и проявляет toShow
     *
     * @param basement View, которой возвращается высота по содержимому
     * @param toShow View, которую нужно проявить
     * @param animDuration Длительность анимации
     * @param toShowNestedViews Дочерние View, которые показываются после проявления
     * @param endListener Слушатель завершения анимации
     */
    private static void showViewsAfterFade(View basement, View toShow, int animDuration,
                                                  View[] toShowNestedViews, PropertyAnimation.EndListener endListener) {
        // The basement goes back to wrap_content before the reveal, so it fits the shown content.
        ViewAnimUtils.setHeightWrapContent(basement);
        toShow.setVisibility(View.VISIBLE);
        toShow.setAlpha(0);

        // ArrivalAddressViews refreshes its state while still transparent, before the fade shows
        // it.
        if (toShow instanceof ArrivalAddressViews) {
            ((ArrivalAddressViews) toShow).updateContent();
        }

        PropertyAnimation fadeIn = new PropertyAnimation(toShow,
                ViewAnimUtils.AnimProperty.ALPHA, 0, 1, animDuration);

        fadeIn.animateForward();
        // The listener is attached after the fade starts; nested views appear only when the fade
        // ends.
        fadeIn.setEndListener(() -> showViews(toShowNestedViews, endListener));
    }
}
