/*
 * Gives callers one place to read, query and save the stored requirement list. Reads go to
 * LocalStorage on each call, crew-type queries are passed to RequirementStore together with the
 * stored list, and a BehaviorSubject republishes the list whenever saveRequirements stores a new
 * one. The subject is seeded in the constructor with what LocalStorage already holds, so a new
 * subscriber gets the latest stored list at once.
 */
package ru.zenrenix.taxophone.provider.requirements_provider.internal;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.subjects.BehaviorSubject;
import app.tracking.CrewTypesCache;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import ru.zenrenix.taxophone.provider.requirements_provider.models.ListRequirements;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import storage.LocalStorage;
import store.RequirementStore;

public class RequirementsRepository {
    private final RequirementStore requirementStore;
    /**
     * Holds the last list given to saveRequirements or loaded at construction; it emits nothing
     * until one exists.
     */
    private final BehaviorSubject<ListRequirements> requirementCache;

    public RequirementsRepository() {
        this.requirementStore = RequirementStore.getInstance();
        this.requirementCache = BehaviorSubject.create();

        ListRequirements requirements = LocalStorage.getInstance().getRequirements();
        if (requirements != null) {
            requirementCache.onNext(requirements);
        }
    }

    /**
     * Reads storage on every call and never consults requirementCache.
     */
    public ListRequirements getRequirements() {
        return LocalStorage.getInstance().getRequirements();
    }

    /**
     * Returns null when nothing is stored, whereas getAvailableRequirements and
     * getRequirementsForOrder return an empty list.
     */
    public List<Requirement> findByCrewType(CrewType crewType) {
        if (getRequirements() == null) {
            return null;
        }

        return requirementStore.findByCrewType(getRequirements().getRequirements(), crewType);
    }

    public List<Requirement> getAvailableRequirements(CrewType crewType, boolean isOrderScreen) {
        if (getRequirements() == null) {
            return new ArrayList<>();
        }

        ListCrewTypes crewTypes = CrewTypesCache.getInstance().getFilteredCrewTypes();
        List<CrewType> listCrewTypes = crewTypes != null ? crewTypes.getCrewTypes() : null;

        return requirementStore.getAvailableRequirements(getRequirements().getRequirements(), listCrewTypes, crewType, isOrderScreen);
    }

    /**
     * Matches only requirements usable for order bundles and returns a new Requirement from the
     * copy constructor rather than the stored instance.
     */
    public Requirement getRequirementById(int requirementId) {
        if (getRequirements() == null) {
            return null;
        }

        List<Requirement> requirements = getRequirements().getRequirements();
        if (requirements == null || requirements.isEmpty()) {
            return null;
        }

        for (Requirement requirement : requirements) {
            if (requirement != null) {
                if (requirement.getRequirementId() == requirementId && requirement.isCanUseForOrderBundles()) {
                    return new Requirement(requirement);
                }
            }
        }

        return null;
    }

    public BehaviorSubject<ListRequirements> getRequirementCache() {
        return requirementCache;
    }

    /**
     * Calls the same store method as getAvailableRequirements, passing isMainType where that
     * method passes isOrderScreen.
     */
    public List<Requirement> getRequirementsForOrder(CrewType crewType, boolean isMainType) {
        if (getRequirements() == null) {
            return new ArrayList<>();
        }

        ListCrewTypes crewTypes = CrewTypesCache.getInstance().getFilteredCrewTypes();
        List<CrewType> listCrewTypes = crewTypes != null ? crewTypes.getCrewTypes() : null;

        return requirementStore.getAvailableRequirements(getRequirements().getRequirements(), listCrewTypes, crewType, isMainType);
    }

    public List<Requirement> getCrewTypeRequirements(CrewType crewType) {
        return requirementStore.getCrewTypeRequirements(crewType);
    }

    public Requirement findRequirement(CrewType crewType) {
        if (getRequirements() == null) {
            return null;
        }

        return requirementStore.findRequirement(getRequirements().getRequirements(), crewType);
    }

    /**
     * Changes the given requirements in place, setting each current value back to its default;
     * null or empty input does nothing.
     */
    public void resetCurrentValues(List<Requirement> listRequirements) {
        if (listRequirements != null && !listRequirements.isEmpty()) {
            for (Requirement requirement : listRequirements) {
                requirement.getValue().setCurrentValue(requirement.getValue().getDefaultValue());
            }
        }
    }

    /**
     * Writes to storage without emitting on any requirementCache, so subscribers see this list
     * only by reading getRequirements.
     */
    public static void storeRequirements(ListRequirements requirements) {
        LocalStorage.getInstance().saveRequirements(requirements);
    }

    /**
     * Stores before emitting, so a subscriber that reacts by calling getRequirements reads the new
     * list.
     */
    public void saveRequirements(ListRequirements requirements) {
        LocalStorage.getInstance().saveRequirements(requirements);
        requirementCache.onNext(requirements);
    }

    public void updateRequirement(Requirement requirement, boolean isOrderScreen) {
        requirementStore.updateRequirement(requirement, isOrderScreen);
    }

    public void reset() {
        requirementStore.reset();
    }

    public void refresh() {
        requirementStore.refresh();
    }
}
