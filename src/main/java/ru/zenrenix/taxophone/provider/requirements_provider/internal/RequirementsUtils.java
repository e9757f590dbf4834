/*
 * Helpers that keep crew-type requirement caches in step with the order being edited.
 * restoreAccelerationRequirements rebuilds the crew cache so it holds only the acceleration
 * requirements of one crew type. notifyOtherCrewTypes passes every filtered crew type except the
 * current one to a CrewRequirementsStore. excludeBlockedRequirements and isOrderWithoutStops apply
 * the setting that hides attributes unless stops are used. All of them read shared state through
 * singletons: the requirements repository, the crew types cache, the order provider and app
 * settings.
 */
package ru.zenrenix.taxophone.provider.requirements_provider.internal;

import app.tracking.CrewTypesCache;
import app.order.OrderProvider;
import app.orders.AppSettings;
import requirements.RequirementsRepository;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

public abstract class RequirementsUtils {
    /**
     * Returns without change when either argument is null.
     */
    public static void restoreAccelerationRequirements(final CrewRequirementsStore requirementsStore, final CrewType crewType) {
        if (requirementsStore == null || crewType == null) {
            return;
        }

        final List<Requirement> crewRequirements = RequirementsRepository.getInstance().loadCrewRequirements(crewType);
        final List<Requirement> allRequirements = RequirementsRepository.getInstance().getAllRequirements(Boolean.FALSE);
        final List<Requirement> copyOfRequirements = new ArrayList<>();
        if (allRequirements != null && !allRequirements.isEmpty()) {
            for (Requirement requirement : allRequirements) {
                if (requirement != null) {
                    copyOfRequirements.add(new Requirement(requirement));
                }
            }
        }
        // The copies are made before this clear; afterwards only copies that are acceleration
        // requirements and found by equals in the crew list are cached again, and if none qualify
        // the cache stays cleared.
        RequirementsRepository.getInstance().clearCrewCache();

        List<Requirement> acceleration = new ArrayList<>();
        if (!copyOfRequirements.isEmpty()) {
            for (Requirement requirement : copyOfRequirements) {
                if (requirement != null && requirement.isAcceleration() && crewRequirements.contains(requirement)) {
                    acceleration.add(requirement);
                }
            }
        }

        if (!acceleration.isEmpty()) {
            RequirementsRepository.getInstance().cacheCrewList(acceleration);
        }
    }

    public static void notifyOtherCrewTypes(final CrewRequirementsStore requirementsStore, CrewType current) {
        // Does nothing unless an updated order exists.
        if (OrderProvider.getInstance().getUpdatedOrder() == null || current == null) {
            return;
        }

        // The filtered types are built for the current type's delivery kind, and each one whose id
        // differs from current is passed to notifyCrewType.
        final List<CrewType> otherCrews = CrewTypesCache.getInstance().createFilteredTypes(false, current.isDeliveryType());
        if (otherCrews != null && !otherCrews.isEmpty()) {
            for (CrewType crewType : otherCrews) {
                if (crewType != null && !crewType.getCrewTypeId().equals(current.getCrewTypeId())) {
                    requirementsStore.notifyCrewType(crewType);
                }
            }
        }
    }

    /**
     * When attributes are hidden unless stops are used, requirements whose ids are among the
     * configured attribute ids are dropped;
     * otherwise the same list instance is returned, not a copy.
     */
    public static List<Requirement> excludeBlockedRequirements(List<Requirement> requirements) {
        List<Requirement> crewRequirements = new ArrayList<>();
        boolean filterEnabled = AppSettings.isHideAttributesUnlessUseStops();
        List<Long> orderAnswerIds = OrderProvider.getInstance().getConfiguredIdList();
        // Filtering needs both the setting and a non-empty configured id list; with ids [5, 7],
        // requirements 5 and 7 are left out of a new list.
        if (filterEnabled && orderAnswerIds != null && !orderAnswerIds.isEmpty()) {
            for (Requirement requirement : requirements) {
                if (!orderAnswerIds.contains(requirement.getRequirementId())) {
                    crewRequirements.add(requirement);
                }
            }
        } else {
            crewRequirements = requirements;
        }
        return crewRequirements;
    }

    /**
     * True only when the setting is on, the configured id list is non-empty and the order in
     * question exists and has no stops.
     */
    public static boolean isOrderWithoutStops() {
        if (!AppSettings.isHideAttributesUnlessUseStops()) {
            return false;
        }

        List<Long> orderAnswerIds = OrderProvider.getInstance().getConfiguredIdList();
        if (orderAnswerIds == null || orderAnswerIds.isEmpty()) {
            return false;
        }

        // With an active order only the updated order is checked, even if an uncreated order also
        // exists; a missing order gives false.
        if (OrderProvider.getInstance().hasActiveOrder()) {
            UpdatedOrder order = OrderProvider.getInstance().getUpdatedOrder();
            return order != null && !order.isStopsExists();
        }

        UncreatedOrder order = OrderProvider.getInstance().getUncreatedOrder();
        return order != null && !order.isStopsExists();
    }
}
