/*
 * Process-wide facade over two stores of order requirements: a per-crew store holding
 * per-crew-type and common lists, and an internal repository holding the loaded ListRequirements,
 * current values and a BehaviorSubject cache. loadRequirements fetches from the network, marks the
 * result NETWORK_VALID and saves it through both the internal class's static storeRequirements and
 * the instance store. Readers then query by crew type. When none is given, they use the crew type
 * selected in CrewTypesCache or a new FakeCrewType. Most list getters sort by requirement index
 * before returning. release refreshes the store and drops the singleton, so the next getInstance
 * builds fresh stores.
 */
package requirements;

import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.Completable;
import io.reactivex.Maybe;
import api.ApiClient;



import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import logging.AppLogger;

import app.order.OrderProvider;

import ru.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import ru.zenrenix.taxophone.provider.requirements_provider.internal.CrewRequirementsStore;
import ru.zenrenix.taxophone.provider.requirements_provider.internal.RequirementsFetcher;
import ru.zenrenix.taxophone.provider.requirements_provider.internal.RequirementsUtils;
import ru.zenrenix.taxophone.provider.requirements_provider.models.ListRequirements;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;

import app.tracking.CrewTypesCache;

public class RequirementsRepository {

    /**
     * Created lazily by getInstance and set back to null by release.
     */
    private static RequirementsRepository instance;

    private final CrewRequirementsStore crewRequirementsStore = new CrewRequirementsStore();

    /**
     * The internal repository shares this class's simple name, so it is referenced fully
     * qualified.
     */
    private final ru.zenrenix.taxophone.provider.requirements_provider.internal.RequirementsRepository requirementsStore =
            new ru.zenrenix.taxophone.provider.requirements_provider.internal.RequirementsRepository();

    /**
     * Obtained once from the internal store when this instance is built, and kept for its
     * lifetime.
     */
    private final BehaviorSubject dataSource = requirementsStore.getRequirementCache();

    private RequirementsRepository() {}

    /**
     * Ascending by index via subtraction: indexes 3 and 7 give -4, so 3 sorts first.
     */
    private static int compareByIndex(Requirement r1, Requirement r2) {
        return r1.getIndex() - r2.getIndex();
    }

    /**
     * Sets NETWORK_VALID, then saves through the static storeRequirements and the instance
     * saveRequirements. It returns the same object, now mutated.
     */
    private ListRequirements prepareNetworkRequirements(ListRequirements listRequirements) {
        listRequirements.setCacheType(CacheableData.CacheType.NETWORK_VALID);

        ru.zenrenix.taxophone.provider.requirements_provider.internal.RequirementsRepository.storeRequirements(listRequirements);
        requirementsStore.saveRequirements(listRequirements);

        return listRequirements;
    }

    // Requirements must be reloaded when missing, stale or when a reload is forced
    public static boolean isOutdated(ListRequirements listRequirements, VtmInfo vtmInfo) {
        // Stale means the stored timestamp differs from vtmInfo's, e.g. 100 against 120. vtmInfo
        // is read only when the list is non-null, so it may be null only when the list is too.
        return (listRequirements == null || listRequirements.getTimestamp() != vtmInfo.getRequirementsTimestamp()
                || ApiClient.getInstance().isForceReload());
    }

    private List applyFilter(List requirements) {
        // Blocked requirements are excluded only for orders without stops. Null or empty lists
        // pass through unchanged.
        if (RequirementsUtils.isOrderWithoutStops() && requirements != null && !requirements.isEmpty()) {

            return RequirementsUtils.excludeBlockedRequirements(requirements);
        }
        return requirements;
    }

    public static RequirementsRepository getInstance() {
        // Double-checked creation: the lock is taken only while no instance exists, and the inner
        // check stops two racing threads from each building one.
        if (instance == null)
            synchronized (RequirementsRepository.class) {
                if (instance == null) {
                    instance = new RequirementsRepository();
                }
            }
        return instance;
    }

    public boolean hasRequirements() {
        // Uses the copied order requirements of the crew type currently selected in
        // CrewTypesCache.
        List requirements = getRequirementsCopy(CrewTypesCache.getInstance().getSelectedCrewType());

        return !requirements.isEmpty() ? true : false;
    }

    public Completable loadRequirements() {
        AppLogger.getInstance().debugWithTag(RequirementsRepository.class, "LOADING", "I started");
        // Nothing runs until subscribed. fetchRequirements executes on subscription, a null result
        // completes empty without storing, and ignoreElement discards the stored list.
        return Maybe
                .fromCallable(RequirementsFetcher::fetchRequirements)
                .map(listRequirements ->
                        prepareNetworkRequirements((ListRequirements) listRequirements))
                .ignoreElement();
    }

    public void storeRequirements(List requirements) {
        requirementsStore.resetCurrentValues(requirements);
    }

    public void addRequirementsForCrew(CrewType crewType, List uniqueRequirements) {

        // A null crew type or a null or empty list leaves the existing entry untouched.
        if (crewType == null || uniqueRequirements == null || uniqueRequirements.isEmpty()) {
            return;
        }

        crewRequirementsStore.setRequirements(crewType, uniqueRequirements);
    }

    public void cacheCrewList(List list) {

        crewRequirementsStore.setCommonRequirements(list);
    }

    public void updateCacheType(CacheableData.CacheType cacheType) {
        // Reads the current list, changes its cache type and saves it back. The store must already
        // hold a list, since the result is used unchecked.
        ListRequirements requirements = getListRequirements();

        requirements.setCacheType(cacheType);
        requirementsStore.saveRequirements(requirements);
    }

    public void setRequirementFlag(Requirement requirement, boolean isChecked) {

        requirementsStore.updateRequirement(requirement, isChecked);
    }

    public void markRequirements(List requirements) {
        // A null list is ignored; otherwise each entry is cast to Requirement and marked checked.
        if (requirements == null) {
            return;
        }
        for (Object object : requirements) {
            Requirement requirement = (Requirement) object;

            setRequirementFlag(requirement, true);
        }
    }

    public void clearCache() {
        requirementsStore.reset();
    }

    /**
     * Package-private; release calls it before dropping the singleton.
     */
    void resetStore() {
        requirementsStore.refresh();
    }

    public void addRequirement(CrewType crewType, Requirement requirement) {

        // With no crew type, the requirement is filed under a new FakeCrewType. A null requirement
        // is dropped after that substitution.
        if (crewType == null) {
            crewType = new FakeCrewType();
        }

        if (requirement == null) {
            return;
        }

        crewRequirementsStore.addRequirement(crewType, requirement);
    }

    public void addRequirements(CrewType crewType, List list) {

        // Same substitution as addRequirement; a null or empty list is then ignored.
        if (crewType == null) {
            crewType = new FakeCrewType();
        }

        if (list == null || list.isEmpty()) {
            return;
        }

        crewRequirementsStore.addRequirements(crewType, list);
    }

    public boolean hasAnyRequirement() {

        // True if the selected crew has requirements or the order allows a comment or a
        // flight number.
        return (hasRequirements() || OrderProvider.getInstance().isCommentAllowed() || OrderProvider.getInstance().isFlightNumberAllowed());
    }

    public void clearCrewCache() {

        crewRequirementsStore.clear();
    }

    public void resetCrewCache() {

        // Unlike clearCrewCache, this also calls removeRequirements with null.
        crewRequirementsStore.clear();
        crewRequirementsStore.removeRequirements(null);
    }

    public void clearCrewRequirements(CrewType crewType) {

        crewRequirementsStore.removeRequirements(crewType);
    }

    public void copyRequirements(CrewType fromCrewType, CrewType toCrewType) {

        // The copy source is read from fromCrewType and passed to the store as a fresh list.
        List fromCrewTypeRequirements = getRequirementsCopy(fromCrewType);

        // If no copies come back, an empty list is passed instead of null.
        ArrayList requirements = fromCrewTypeRequirements != null ? new ArrayList<>(fromCrewTypeRequirements) : new ArrayList<>();

        crewRequirementsStore.copyRequirements(fromCrewType, toCrewType, requirements);
    }

    public void refreshCrew(CrewType crewType) {

        RequirementsUtils.notifyOtherCrewTypes(crewRequirementsStore, crewType);

        RequirementsUtils.restoreAccelerationRequirements(crewRequirementsStore, crewType);
    }

    /**
     * After release, the next getInstance creates a new repository with new stores and a new
     * dataSource.
     */
    public void release() {

        resetStore();

        instance = null;
    }

    public List getRequirements(CrewType crewType) {

        // A null crew type means the one selected in CrewTypesCache. The found list is sorted in
        // place with Collections.sort before being returned.
        CrewType currentCrewType = crewType == null ? CrewTypesCache.getInstance().getSelectedCrewType() : crewType;
        List requirements = requirementsStore.findByCrewType(currentCrewType);

        if (requirements != null) {
            Collections.sort(requirements, getComparator());
        }
        return requirements;
    }

    public List getAllRequirements(Boolean isAllRequirements) {
        List requirements = crewRequirementsStore.getCommonRequirements(isAllRequirements);

        // If the common list is null or empty, the selected crew type's available requirements are
        // used. A non-empty result is cached as the new common list.
        if (requirements == null || requirements.isEmpty()) {
            CrewType selectedCrewType = CrewTypesCache.getInstance().getSelectedCrewType();
            if (selectedCrewType != null) {
                requirements = loadCrewRequirements(selectedCrewType);

                if (requirements != null && !(requirements.isEmpty())) {
                    crewRequirementsStore.setCommonRequirements(requirements);
                }
            }
        }

        if (requirements != null) {
            Collections.sort(requirements, getComparator());
        }

        return requirements;
    }

    public List loadCrewRequirements(CrewType selectedCrewType) {
        // Requests available requirements with the flag true. The result is sorted without a null
        // check, so the store must return a list.
        List requirements = requirementsStore.getAvailableRequirements(selectedCrewType, true);

        Collections.sort(requirements, getComparator());

        return requirements;
    }

    public List getMergedRequirements(CrewType crewType, Boolean isAllRequirements) {
         // Common requirements come first, then the crew's own filtered ones. Neither part is
         // sorted or deduplicated, so an entry found in both appears twice.
         List mergedRequirements = new ArrayList<>();
         List cachedCrewID = crewRequirementsStore.getCommonRequirements(isAllRequirements);
         List availableRequirements = crewRequirementsStore.getRequirements(crewType, isAllRequirements);
         availableRequirements = applyFilter(availableRequirements);

         if (cachedCrewID != null && !cachedCrewID.isEmpty()) {
              mergedRequirements.addAll(cachedCrewID);
         }

         if (availableRequirements != null && !availableRequirements.isEmpty()) {
              mergedRequirements.addAll(availableRequirements);
         }

         return mergedRequirements;
    }

    public Requirement getRequirementByIndex(int index) {

        return requirementsStore.getRequirementById(index);
    }

    public ListRequirements getListRequirements() {

        return requirementsStore.getRequirements();
    }

    public BehaviorSubject getDataSource() {
        return dataSource;
    }

    public List<Requirement> getRequirementsCopy(CrewType crewType) {
        // The order requirements are sorted by index. Each non-null entry is then rebuilt with the
        // Requirement copy constructor, so callers receive new Requirement objects.
        List<Requirement> requirements = requirementsStore.getRequirementsForOrder(crewType, false);
        Collections.sort(requirements, getComparator());

        List<Requirement> copyRequirementsList = new ArrayList<>();

        if (requirements != null && !requirements.isEmpty()) {
            for (Object value : requirements) {
                Requirement requirement = (Requirement) value;


                if (requirement != null) {
                    copyRequirementsList.add(new Requirement(requirement));
                }
            }
            return copyRequirementsList;
        } else {
            // An empty list from the store is returned as is rather than as a fresh copy.
            return requirements;
        }
    }

    /** Copies of the crew type's order requirements, each holding its default value. */
    public List getDefaultRequirements(CrewType crewType) {
        List<Requirement> requirements = getRequirementsCopy(crewType);
        requirementsStore.resetCurrentValues(requirements);
        return requirements;
    }

    public Comparator getComparator() {
        // Comparator used by every sorting getter here; it casts both elements to Requirement.
        return (r1, r2) -> {
            return compareByIndex((Requirement) r1, (Requirement) r2);
        };
    }

    public List getCrewRequirements(CrewType crewType, boolean isEmptyCollection, boolean ignoreFilter) {

        // A null crew type becomes a fresh FakeCrewType. Passing ignoreFilter true skips the
        // no-stops exclusion of blocked requirements.
        CrewType currentCrewType = crewType == null ? new FakeCrewType() : crewType;

        List list = crewRequirementsStore.getRequirements(currentCrewType, isEmptyCollection);

        list = ignoreFilter ? list : applyFilter(list);

        if (list != null) {
            Collections.sort(list, getComparator());
        }

        return list;
    }

    public List getCachedRequirements(CrewType crewType) {
        List requirements = requirementsStore.getCrewTypeRequirements(crewType);
        // Never returns null: a missing entry becomes a new empty list.
        if (requirements == null) {
            return new ArrayList();
        } else {
            return requirements;
        }
    }

    public Requirement getRequirementForCrew(CrewType crewType) {

        // A null crew type gives null without asking the store.
        if (crewType != null) {
            return requirementsStore.findRequirement(crewType);
        } else {
            return null;
        }
    }
    
    public boolean hasRequirementsForCurrentCrew() {
        
        // Like hasRequirements, but a missing selection is replaced by a FakeCrewType, and a null
        // list counts as empty.
        CrewType crewType = CrewTypesCache.getInstance().getSelectedCrewType();
        
        List requirements = getRequirementsCopy(crewType == null ? new FakeCrewType() : crewType);
        
        return !(requirements == null || requirements.isEmpty());
    }

}
