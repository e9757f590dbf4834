/*
 * Lets the user pick a crew type from a pager in one of two modes. USUAL changes the app-wide
 * selection held by CrewTypesCache, and ORDER_EDIT writes the chosen type into the UpdatedOrder
 * being edited. getCrewTypesList builds the page list for the current mode and is called again by
 * reloadCrewTypes, refresh and applySelectedCrewType, so the list is never stored. currentIndex
 * only points at the intended type if the list has not changed between refresh and
 * applySelectedCrewType. Set workMode and updatedOrder before calling refresh.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;

import app.tracking.CrewTypesCache;
import app.order.OrderProvider;
import requirements.RequirementsRepository;
import app.transport.special.JaldaToService;

import routes.RouteManager;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;

import widgets.BaseCrewTypesPager;

public class CrewGroupDetailInfoPagerView
        extends BaseCrewTypesPager
{
    /**
     * Used only in ORDER_EDIT; while null, getCrewTypesList returns null and selectOrderCrewType
     * does nothing.
     */
    private UpdatedOrder updatedOrder;
    private WorkMode workMode = WorkMode.USUAL;

    public CrewGroupDetailInfoPagerView(Context context)
    {
        super(context);

        setupViews();
    }

    public CrewGroupDetailInfoPagerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setupViews();
    }

    /**
     * Clears temporary attributes of the edited order.
     */
    private void clearTempAttrs()
    {
        if (updatedOrder != null) {
            updatedOrder.clearTempAttrs();
        }
    }

    /**
     * Clears unavailable attributes of the edited order.
     */
    private void clearUnavailableAttrs()
    {
        if (updatedOrder != null) {
            updatedOrder.clearUnavailableAttrs();
        }
    }

    // Drops crew types that belong to a super group
    private List filterOutSuperGroupTypes(List crewTypesList)
    {
        // A null or empty input is returned as is, so a null list stays null and reloadCrewTypes
        // then returns early.
        if (crewTypesList == null || crewTypesList.isEmpty()) {
            return crewTypesList;
        }

        List result = new ArrayList();
        for (Object object : crewTypesList) {
            CrewType crewType = (CrewType) object;
            // Null entries are dropped along with super-group members.
            if (crewType == null || crewType.isInSuperGroup()) {
                continue;
            }

            result.add(crewType);
        }

        return result;
    }

    // Carries requirements over from the selected crew type to the new one
    private void replaceCurrentCrewType(CrewType newCrewType)
    {
        CrewType currentCrewType = CrewTypesCache.getInstance().getSelectedCrewType();
        // Acts only when an existing selection is replaced by a different type: the requirement
        // cache is cleared first, then requirements are copied from the old type to the new one.
        if (currentCrewType != null && !currentCrewType.equals(newCrewType)) {
            RequirementsRepository.getInstance().clearCache();
            RequirementsRepository.getInstance().copyRequirements(currentCrewType, newCrewType);
        }
    }

    private void applyJaldaToMode(CrewType crewType)
    {
        // A null type leaves the destinations setting unchanged.
        if (crewType != null) {
            boolean isSpecial = crewType.isJaldaTo();
            JaldaToService.getInstance().setDestinationsEnabled(isSpecial);
        }
    }

    private void reloadCrewTypes()
    {
        List<CrewType> crewTypesList = getCrewTypesList();
        // A null list leaves the adapter and pager as they were.
        if (crewTypesList == null) {
            return;
        }

        adapter.setCrewTypes(crewTypesList);
        adapter.notifyDataSetChanged();

        // The pager is reattached only when there is something to show and no route is active; an
        // empty list keeps the old indicator binding.
        if (tabIndicator != null && crewTypesList.size() > 0 && !RouteManager.getInstance().isRouteActive()) {
            tabIndicator.setupWithViewPager(viewPager, true);
        }

        // The adapter is notified again after the indicator is rebound, and then
        // notifyPagerChanged runs.
        adapter.notifyDataSetChanged();

        notifyPagerChanged();
    }

    private void selectUsualCrewType(CrewType newCrewType)
    {
        // Both calls run before the new type is selected, so getSelectedCrewType below still
        // returns the old type, which the comparisons need.
        applyJaldaToMode(newCrewType);

        replaceCurrentCrewType(newCrewType);

        CrewType currentCrewType = CrewTypesCache.getInstance().getSelectedCrewType();
        if (currentCrewType != null) {
            // True when exactly one of the two types is a JaldaTo type. For example, JaldaTo to a
            // normal type requests an order refresh.
            if ((currentCrewType.isJaldaTo() && !newCrewType.isJaldaTo()) ||
                    (!currentCrewType.isJaldaTo() && newCrewType.isJaldaTo())) {
                OrderProvider.getInstance().setNeedRefresh(true);

                // This check runs on a switch into or out of special transport.
                if ((currentCrewType.isJaldaTo() && newCrewType.isNoDestinationType()) ||
                    (currentCrewType.isNoDestinationType() && newCrewType.isJaldaTo())) {
                    OrderProvider.getInstance().setFlagW(true);
                }
            } else if (currentCrewType.isNormalOrBusType() && !newCrewType.isNormalOrBusType()
                    || (!currentCrewType.isNormalOrBusType() && newCrewType.isNormalOrBusType())) {
                OrderProvider.getInstance().setNeedRefresh(true);
            } else if (currentCrewType.isBusType()) {
                CrewTypesCache.getInstance().selectCrewType(newCrewType);

                OrderProvider.getInstance().setNeedRefresh(true);
                return;
            }
        }

        // With no previous selection, or when neither flag changes and the old type is not a bus
        // type, the type is selected without requesting a refresh.
        CrewTypesCache.getInstance().selectCrewType(newCrewType);
    }

    /**
     * ORDER_EDIT handler; it changes only the edited order, never the global selection.
     */
    private void selectOrderCrewType(CrewType newCrewType)
    {
        if (updatedOrder == null) {
            return;
        }

        // Disallow spec transport choosing
        if (newCrewType.isJaldaTo()) {
            return;
        }

        // The group id is written first, then requirements are refreshed for the new crew, and
        // then the order's temporary and unavailable attributes are cleared.
        updatedOrder.setCrewGroupId(newCrewType.getCrewTypeId());

        RequirementsRepository.getInstance().refreshCrew(newCrewType);

        clearTempAttrs();
        clearUnavailableAttrs();
    }

    private List<CrewType> getCrewTypesList()
    {
        if (workMode == WorkMode.USUAL) {
            // USUAL list: filtered types with super-group members removed.
            return filterOutSuperGroupTypes(CrewTypesCache.getInstance().createFilteredTypes(false, true));
        }

        if (workMode == WorkMode.ORDER_EDIT) {
            if (updatedOrder == null) {
                return null;
            }

            CrewType crewType = updatedOrder.getUsedCrewType();
            if (crewType == null) {
                return null;
            }

            // A delivery order may switch only to delivery types. If none exist, the result is an
            // empty list rather than null.
            if (crewType.isDeliveryType()) {
                // в режиме редактирования заказа для экипажа доставки берём для выбора только виды доставки
                List crewTypes = CrewTypesCache.getInstance().createFilteredTypes(false, true);

                if (crewTypes == null || crewTypes.isEmpty()) {
                    return null;
                }

                @SuppressWarnings("unchecked")
                List<CrewType> deliveryTypes = new ArrayList<>();

                for (Object object : crewTypes) {
                    CrewType type = (CrewType) object;
                    if (type == null || !type.isDeliveryType()) {
                        continue;
                    }

                    deliveryTypes.add(type);
                }

                return deliveryTypes;
            }

            // Taken for normal, bus, super-group or FakeCrewType orders. Any other kind of order
            // falls through and gets null.
            if (crewType.isNormalOrBusType() || crewType.isSuperGroup() || crewType instanceof FakeCrewType) {
                // в режиме редактирования заказа для обычного экипажа берём для выбора все, кроме автобусных видов экипажей
                List crewTypes = CrewTypesCache.getInstance().getDefaultCrewTypes();

                if (crewTypes == null || crewTypes.isEmpty()) {
                    return null;
                }

                @SuppressWarnings("unchecked")
                List<CrewType> nonBusTypes = new ArrayList<>();

                for (Object object : crewTypes) {
                    CrewType type = (CrewType) object;

                    if (type == null) {
                        continue;
                    }

                    if (type.isBusType()) {
                        continue;
                    }

                    // A type is kept only if it is normal-or-bus (bus already excluded above) or a
                    // super group.
                    if (!type.isNormalOrBusType() && !type.isSuperGroup()) {
                        continue;
                    }

                    nonBusTypes.add(type);
                }

                return nonBusTypes;
            }
        }

        // Also reached for a mode other than the two handled above.
        return null;
    }

    @Override
    public void refresh()
    {
        // The adapter is reloaded even when nothing is selected.
        reloadCrewTypes();

        List<CrewType> crewTypes = null;
        // With no selection, the pager stays on its current page.
        if (selectedCrewType == null) {
            return;
        }

        crewTypes = getCrewTypesList();

        int index;

        if (crewTypes != null) {
            // The first type whose id matches the selection becomes the current page. If none
            // matches, currentIndex and the page stay unchanged.
            for (index = 0; index < crewTypes.size(); index++) {
                CrewType crewType = crewTypes.get(index);
                if (crewType == null) {
                    continue;
                }

                if (!crewType.getCrewTypeId().equals(selectedCrewType.getCrewTypeId())) {
                    continue;
                }

                currentIndex = index;
                viewPager.setCurrentItem(index);
                break;
            }
        }
    }

    /**
     * An open popup is dismissed and the press is consumed. Otherwise pending work is disposed and
     * false is returned, so the caller goes on handling the press.
     */
    public boolean handleBackPress()
    {
        if (popup != null && isPanelOpen()) {
            popup.dismiss();
            return true;
        }

        if (pendingDisposable != null && !pendingDisposable.isDisposed()) {
            pendingDisposable.dispose();
            pendingDisposable = null;
        }

        return false;
    }

    public void refreshAll()
    {
        refreshPager();
        refreshTabs();
    }

    public void applySelectedCrewType()
    {
        List<CrewType> crewTypes = getCrewTypesList();
        if (crewTypes == null) {
            return;
        }

        // An index outside the rebuilt list is a silent no-op; for example, size 3 with
        // currentIndex 3 returns here.
        if (currentIndex < 0 || currentIndex >= crewTypes.size()) {
            return;
        }

        CrewType crewType = crewTypes.get(currentIndex);
        if (crewType == null){
            return;
        }

        if (workMode == WorkMode.USUAL) {
            selectUsualCrewType(crewType);
        } else if (workMode == WorkMode.ORDER_EDIT) {
            selectOrderCrewType(crewType);
        }
    }

    /**
     * @return {@code UpdatedOrder} object for interacation
     */
    public UpdatedOrder getUpdatedOrder()
    {
        return updatedOrder;
    }

    public void setUpdatedOrder(UpdatedOrder updatedOrder)
    {
        this.updatedOrder = updatedOrder;
    }

    public void setWorkMode(WorkMode workMode)
    {
        this.workMode = workMode;
    }

    public enum WorkMode
    {
        USUAL, ORDER_EDIT
    }
}
