package ru.zenrenix.taxophone.view.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

import app.order.OrderProvider;
import app.orders2.PaymentController;
import requirements.RequirementsRepository;

import base.BaseView;

import ru.zenrenix.taxophone.view.view.main_menu.ActivatableMenuView;
import ru.zenrenix.taxophone.view.view.main_menu.PaymentOptionsMenuView;

/**
 * Адаптер для PagerView
 */
public abstract class MainMenuPagerAdapter extends PagerAdapter {
    /**
     * Page views held by the adapter; subclasses fill it in initPages. It is a raw list, so the
     * pages are cast to BaseView or ActivatableMenuView where they are used.
     */
    protected List items = new ArrayList();
    /**
     * Set by updateState to the number of true conditions among "payment not blocked" and "any
     * requirement present", so it is always 0, 1 or 2.
     */
    public int mode;
    /**
     * Set by updateState: 0 when remote ordering is enabled, otherwise 1 only while payment is not
     * blocked.
     */
    public int leadingFlag;
    // Индекс ведущей страницы
    public int position;

    /**
     * Refreshes the page at position only while payment is not blocked; activatePage refreshes
     * without that check. Only PaymentOptionsMenuView pages react; other page types are left as
     * they are.
     */
    public void startCurrentPage() {
        if (items != null && !items.isEmpty() && PaymentController.getInstance().isNotPaymentBlocked()) {
            // Unlike activatePage, this does not check position against the list size, so position
            // must be a valid index before this is called.
            BaseView page = (BaseView) items.get(position);
            if (page instanceof PaymentOptionsMenuView) {
                ((PaymentOptionsMenuView) page).refresh();
            }
        }
    }

    /**
     * Удаляет страницу из адаптера
     * @param container  Контейнер из которого удаляем вьюшку
     * @param position   Позиция удаляемой вьюшки
     * @param view       Удаляемая вьюшка
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        // The page object returned by instantiateItem is the view itself, so it can be cast and
        // detached directly.
        container.removeView((View) view);
    }

    /**
     * Возвращает количество страниц во ViewPager
     */
    @Override
    public int getCount() {
        // A null list counts as zero pages, so the pager shows nothing instead of failing.
        return (items != null) ? items.size() : 0;
    }

    /**
     * Проверка, что созданная для определенной позиции View относится к паре <View, Object> от instantiateItem().
     * Чтобы адаптер мог при необходимости удалять страницы или менять их позиции.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison holds because each page's key object is its own view.
        return view == object;
    }

    /**
     * Создание и инициализация страниц
     */
    public abstract void initPages();

    /**
     * Освобождение ресурсов
     */
    public abstract void releasePages();

    /**
     * Остановка текущей страницы
     */
    public void stopCurrentPage() {
        // Mirrors startCurrentPage: reset undoes the refresh. Position is not checked against the
        // size here either.
        if (items != null && !items.isEmpty()) {
            BaseView page = (BaseView) items.get(position);
            if (page instanceof PaymentOptionsMenuView) {
                ((PaymentOptionsMenuView)page).reset();
            }
        }
    }

    /**
     * Активация текущей страницы меню.
     */
    public void activatePage() {
        // Guards against both a null list and a position past the end, so this can be called
        // before the pages are built.
        if (items == null || items.size() <= position) {
            return;
        }
        BaseView page = (BaseView) items.get(position);
        if (page instanceof PaymentOptionsMenuView) {
            ((PaymentOptionsMenuView)page).refresh();
        }
    }

    /**
     * Остановка всех страниц
     */
    public void stopAllPages() {
        if (items != null && !items.isEmpty()) {
            // Unchecked cast: every item must implement ActivatableMenuView, or iteration throws
            // ClassCastException. Null entries are skipped. Despite the method name, each page is
            // reloaded.
            for (ActivatableMenuView menuItem : (List<ActivatableMenuView>) items) {
                if (menuItem != null) {
                    menuItem.reload();
                }
            }
        }
    }

    /**
     * Возвращает список страниц, вьюшек меню.
     */
    public List getItems() {
        return items;
    }

    /**
     * Обновить состояние.
     */
    void updateState() {
        // Проверка заблокированной оплаты
        boolean isNotPaymentBlocked = PaymentController.getInstance().isNotPaymentBlocked();

        // Проверка наличия требований
        boolean hasAnyRequirement = RequirementsRepository.getInstance().hasAnyRequirement();

        // Вычисленное состояние
        if (OrderProvider.getInstance().isRemoteOrderEnabled()) {
            // With remote ordering, position is 1 when any requirement exists. Example: payment
            // allowed and requirements present gives position 1, mode 2, leadingFlag 0.
            leadingFlag = 0;
            position = (hasAnyRequirement) ? 1 : 0;
            mode = (isNotPaymentBlocked) ? ((hasAnyRequirement) ? 2 : 1) : ((hasAnyRequirement) ? 1 : 0);
        } else {
            // Without remote ordering, the leading page is always the first. Example: payment
            // blocked and no requirements gives position 0, leadingFlag 0, mode 0.
            position = 0;
            leadingFlag = (isNotPaymentBlocked) ? 1 : 0;
            mode = (isNotPaymentBlocked) ? ((hasAnyRequirement) ? 2 : 1) : ((hasAnyRequirement) ? 1 : 0);
        }
    }
}
