/*
 * Keeps one shared instance in front of a CrewTypeSelector. loadCrewTypes takes crew types from
 * the local cache when ApiClient allows it, and otherwise from CrewTypesFetcher. In both cases it
 * assigns indices, saves the list, pushes it into the selector and records the type names by ID.
 * Most queries read the selector's cached list through getFilteredCrewTypes and then test or
 * search the result, while the is...Selected checks look at the selector's current type. Sorted
 * lists stay in fields until clear, clearSortedLists or clearFilteredLists nulls them, and
 * loadCrewTypes does not reset them, so a new type list needs one of those calls before callers
 * see a new order.
 */
package app.tracking;

import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.Maybe;
import android.text.TextUtils;
import android.util.SparseArray;

import api.ApiClient;

import clientinfo.ClientInfoManager;



import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.logging.Logger2;

import ru.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.internal.CrewTypeSelector;
import ru.zenrenix.taxophone.provider.crew_types_provider.internal.CrewTypeUtils;
import ru.zenrenix.taxophone.provider.crew_types_provider.internal.CrewTypesFetcher;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrderTemplate;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;

/**
 * Репозиторий типов экипажей.
 *
 * Загружает список типов с сервера или из кеша, хранит имена типов по ID,
 * кеширует отфильтрованные и отсортированные списки и выбирает тип для заказа.
 */
public class CrewTypesCache {

    /**
     * Static so the value outlives resetInstance: the constructor passes it to each new
     * CrewTypeSelector, and setCacheEnabled updates both this field and the live selector so the
     * two agree.
     */
    private static boolean acceptAnyType = false;

    /**
     * Created lazily by getInstance; resetInstance sets it back to null, so the next call builds a
     * new selector and starts every field below afresh.
     */
    private static CrewTypesCache instance;
    /**
     * Set by selectCrewType and setCrewTypeSelected, reset by clear, and read only through
     * isCrewTypeSelected.
     */
    private boolean crewTypeSelected = false;

    /**
     * ID-to-name map filled by cacheCrewTypeNames on each load and on each getFilteredCrewTypes
     * call; the shown code only adds or overwrites entries, so names of types no longer served
     * stay in it.
     */
    private final SparseArray<String> crewTypeNames = new SparseArray<>();

    /**
     * Holds the cached type list and the current selection; nearly every query here reads through
     * it.
     */
    private final CrewTypeSelector repository;
    /**
     * Both subjects are the selector's own crewTypesChanges and crewTypeChanges objects, taken
     * once in the constructor, so subscribers here receive what the selector emits.
     */
    private final BehaviorSubject primaryStore;
    public final BehaviorSubject secondaryStore;

    /**
     * Memo for getSortedCrewTypes; it is stored only when the sorted list is non-empty, so a null
     * or empty result is computed again on each call.
     */
    private List<CrewType> cachedTypes;
    /**
     * Memos read by createFilteredTypes, one for each combination of its two flags; clear resets
     * all four.
     */
    private List<CrewType> cachedTypesNoFlags;
    private List<CrewType> cachedTypesBothFlags;
    private List<CrewType> cachedTypesFirstFlag;
    private List<CrewType> cachedTypesSecondFlag;

    /**
     * Reads the static acceptAnyType at construction, so a value set through setCacheEnabled
     * before the first getInstance reaches the selector.
     */
    private CrewTypesCache() {
        repository = new CrewTypeSelector(acceptAnyType);
        primaryStore = repository.crewTypesChanges;
        secondaryStore = repository.crewTypeChanges;
    }

    /**
     * True when no list is loaded or its timestamp differs from the service's crew groups
     * timestamp; vtm is read only when types is non-null, and in that case it must be non-null.
     */
    public static boolean isCrewTypesOutdated(ListCrewTypes types, VtmInfo vtm) {
        return (types == null || types.getTimestamp() != vtm.getCrewGroupsTimestamp());
    }

    /**
     * Double-checked locking: the outer test skips the lock once the instance exists, and the
     * inner test stops two threads that both saw null from each building one.
     */
    public static CrewTypesCache getInstance() {
        if (instance == null) {
            synchronized (CrewTypesCache.class) {
                if (instance == null) {
                    instance = new CrewTypesCache();
                }
            }
        }
        return instance;
    }

    /**
     * Кеширует имена типов экипажей по их ID для быстрого доступа в UI.
     *
     * @param types список типов экипажей, может быть null.
     */
    private void cacheCrewTypeNames(ListCrewTypes types) {
        if (types == null) {
            return;
        }

        List<CrewType> crewTypesList = types.getCrewTypes();
        if (crewTypesList == null) {
            return;
        }

        for (CrewType crewType : crewTypesList) {
            // Entries lacking an ID or a name are skipped; if an ID repeats, the name of the last
            // such entry is kept.
            if (crewType != null && crewType.getCrewTypeId() != null && crewType.getName() != null) {
                crewTypeNames.put(crewType.getCrewTypeId(), crewType.getName());
            }
        }
    }

    public List<CrewType> getGroupedTypes(CrewType type) {
        // Searches the list from getFilteredCrewTypes rather than the raw cached list.
        return CrewTypeUtils.getSuperGroupMembers(getFilteredCrewTypes(), type);
    }

    /**
     * Возвращает список типов экипажей, отфильтрованный по двум флагам и отсортированный.
     *
     * @return отфильтрованный и отсортированный список, или null.
     */
    public List<CrewType> createFilteredTypes(boolean isMeagreEnabled, boolean isPrioritiseOnMap) {
        // Each flag pair has its own memo. For example, (true, false) returns cachedTypesFirstFlag
        // when that field is set, and only a null memo falls through to filtering below.
        if (isMeagreEnabled && isPrioritiseOnMap) {
            if (cachedTypesBothFlags != null) {
                return cachedTypesBothFlags;
            }
        }

        if (isMeagreEnabled && !isPrioritiseOnMap) {
            if (cachedTypesFirstFlag != null) {
                return cachedTypesFirstFlag;
            }
        }

        if (!isMeagreEnabled && isPrioritiseOnMap) {
            if (cachedTypesSecondFlag != null) {
                return cachedTypesSecondFlag;
            }
        }

        if (!isMeagreEnabled && !isPrioritiseOnMap) {
            if (cachedTypesNoFlags != null) {
                return cachedTypesNoFlags;
            }
        }

        // Narrows the list from getFilteredCrewTypes by the two flags; the result may be null, and
        // it is then returned as is.
        List<CrewType> filtered = CrewTypeUtils.filterByGroupProperties(
                getFilteredCrewTypes(), isMeagreEnabled, isPrioritiseOnMap);

        if (filtered != null && !filtered.isEmpty()) {
            // Sorts in place with the shared comparator, so the list from filterByGroupProperties
            // must be mutable; a null or empty list is returned unsorted.
            Collections.sort(filtered, CrewTypeUtils.getComparator());

            if (isMeagreEnabled && isPrioritiseOnMap && cachedTypesBothFlags != null) {
                cachedTypesBothFlags = filtered;
            } else if (isMeagreEnabled && !isPrioritiseOnMap && cachedTypesFirstFlag != null) {
                cachedTypesFirstFlag = filtered;
            } else if (!isMeagreEnabled && isPrioritiseOnMap && cachedTypesSecondFlag != null) {
                cachedTypesSecondFlag = filtered;
            } else if (!isMeagreEnabled && !isPrioritiseOnMap && cachedTypesNoFlags != null) {
                cachedTypesNoFlags = filtered;
            }
        }

        return filtered;
    }

    public boolean isBusesSelected() {
        CrewType type = getSelectedCrewType();
        // Like the other is...Selected checks, this gives false when the selector has no current
        // type.
        return type != null && type.getCrewGroupProperties() == CrewType.CrewGroupProperties.BUSES;
    }

    public boolean hasValidCrewTypes() {
        return CrewTypeUtils.hasOnlyBusTypes(getFilteredCrewTypes());
    }

    /** Whether more than one crew type can be picked; a super group counts as one. */
    public boolean hasMultipleCrewTypes() {
        List types = getSortedCrewTypes();
        // Counts the same sorted list that getSortedCrewTypes memoises, so a stale cachedTypes
        // gives a stale answer.
        return types != null && types.size() > 1;
    }

    public boolean hasCrewTypesWithFlag(boolean isMeagreFlag) {
        return CrewTypeUtils.hasVisibleCrewTypes(getFilteredCrewTypes(), isMeagreFlag);
    }

    public boolean isDeliverySelected() {
        CrewType type = getSelectedCrewType();
        return type != null && type.getCrewGroupProperties() == CrewType.CrewGroupProperties.DELIVERY;
    }

    public boolean isCrewTypeSelected() {
        return crewTypeSelected;
    }

    public boolean isNormalOrDeliverySelected() {
        CrewType type = getSelectedCrewType();
        return type != null && (type.getCrewGroupProperties() == CrewType.CrewGroupProperties.NORMAL
                || type.getCrewGroupProperties() == CrewType.CrewGroupProperties.DELIVERY);
    }

    public boolean hasCrewTypesOfKind() {
        return CrewTypeUtils.hasOnlyJaldaTo(getFilteredCrewTypes());
    }

    public boolean isPartnerSelected() {
        CrewType type = getSelectedCrewType();
        return type != null && (type.getCrewGroupProperties() == CrewType.CrewGroupProperties.PARTNER
                || type.getCrewGroupProperties() == CrewType.CrewGroupProperties.FRAME_PARTNER);
    }

    public boolean isInSuperGroupSelected() {
        CrewType type = getSelectedCrewType();
        // Needs both the in-group flag and a non-empty super group name; a type flagged as in a
        // group whose name is null or empty gives false.
        return type != null && type.isInSuperGroup() && !TextUtils.isEmpty(type.getSuperGroupName());
    }

    public boolean hasActualCrewTypes() {
        // Unlike most checks here, this reads the unfiltered cached list.
        return CrewTypeUtils.isFirstTypeVisible(getCachedCrewTypes());
    }

    public boolean hasNonSpecialTypes() {
        // Same test as isFilterEnabled.
        List list = getDefaultCrewTypes();
        return list != null && !list.isEmpty();
    }

    public boolean hasSpecialTypes() {
        // Passes respectFilter as true; hasSpecialTypes and getJaldaToIds differ in this argument.
        List list = getCrewTypesList(true);
        return list != null && !list.isEmpty();
    }

    public boolean isSuperGroupSelected() {
        CrewType type = getSelectedCrewType();
        return type != null && type.getCrewGroupProperties() == CrewType.CrewGroupProperties.SUPER_GROUP;
    }

    public boolean isClientAgreementSelected() {
        CrewType type = getSelectedCrewType();
        return type != null && type.isUseClientAgreement();
    }

    public boolean hasNormalOrSuperGroupTypes() {
        return CrewTypeUtils.hasNormalOrSuperGroupTypes(getFilteredCrewTypes());
    }

    /**
     * Загружает типы экипажей из кеша или с сервера.
     *
     * @return Maybe с загруженным списком типов экипажей.
     */
    public Maybe loadCrewTypes() {
        Logger2.getInstance().debugWithTag(CrewTypesCache.class, "LOADING", "I started");
        // The cached branch answers at once with a CACHE_CHECKED list; when cached data may not be
        // used or none is cached, the fetch below is used instead.
        if (ApiClient.getInstance().canUseCachedData()) {
            ListCrewTypes cached = repository.getCachedCrewTypes();
            if (cached != null) {
                cached.setCacheType(CacheableData.CacheType.CACHE_CHECKED);
                CrewTypeUtils.assignIndices(cached);
                CrewTypeSelector.saveCrewTypes(cached);
                repository.updateCrewTypes(cached);
                cacheCrewTypeNames(cached);
                return Maybe.just(cached);
            }
        }

        // fromCallable defers the network call until subscription; if fetchCrewTypes returns null
        // the Maybe completes empty and map never runs, and an exception becomes an error before
        // any state changes.
        return Maybe.fromCallable(CrewTypesFetcher::fetchCrewTypes)
                .map(result -> {
                    ListCrewTypes types = (ListCrewTypes) result;
                    // Same steps in the same order as the cached branch: assignIndices runs before
                    // saveCrewTypes and updateCrewTypes, so both receive the list after indices
                    // are assigned.
                    types.setCacheType(CacheableData.CacheType.NETWORK_VALID);
                    CrewTypeUtils.assignIndices(types);
                    CrewTypeSelector.saveCrewTypes(types);
                    repository.updateCrewTypes(types);
                    cacheCrewTypeNames(types);
                    return types;
                });
    }

    public void clearCache() {
        repository.updateSelection();
    }

    public void resetCrewTypes() {
        CrewTypeUtils.selectDefaultCrewType();
    }

    public void setCacheEnabled(boolean isEnabled) {
        acceptAnyType = isEnabled;
        repository.setAcceptAnyType(isEnabled);
    }

    /**
     * updateCrewTypes is called even when nothing is cached, and then it receives null.
     */
    public void setCacheType(CacheableData.CacheType cacheType) {
        ListCrewTypes cached = getCachedCrewTypes();
        if (cached != null) {
            cached.setCacheType(cacheType);
        }
        repository.updateCrewTypes(cached);
    }

    public void setCrewTypeSelected(boolean selected) {
        crewTypeSelected = selected;
    }

    /** The main screen has shown its first-launch hint. */
    public void setFirstLaunch(boolean firstLaunch) {
        this.firstLaunch = firstLaunch;
    }

    public boolean isFirstLaunch() {
        return firstLaunch;
    }

    private boolean firstLaunch;

    /**
     * Выбирает тип экипажа для текущего заказа.
     *
     * @param type выбранный тип экипажа.
     */
    public void selectCrewType(CrewType type) {
        // The flag is set even when type is null. The order template takes the type only when it
        // is non-null and not isJaldaTo, so such a type is selected in the selector but not
        // written to the order.
        crewTypeSelected = true;
        repository.selectCrewType(type);
        UncreatedOrderTemplate order = UncreatedOrderTemplate.getInstance();
        if (order != null && type != null && !type.isJaldaTo()) {
            order.setCrewType(type);
        }
    }

    /**
     * Выбирает тип экипажа по ID.
     *
     * @param crewTypeId идентификатор типа экипажа.
     */
    public void selectCrewTypeById(int crewTypeId) {
        // When the ID is not in the cached list, the selector gets the visible list with false
        // instead of a new selection.
        CrewType type = findCrewType(crewTypeId);
        if (type != null) {
            selectCrewType(type);
        } else {
            repository.applyCrewTypes(getFilteredCrewTypes(), false);
        }
    }

    /**
     * Возвращает true, если список не пуст и в нём нет видимых типов, кроме спецтранспорта.
     */
    public boolean hasOnlyHiddenTypes() {
        // For example, [hidden A, isJaldaTo B] gives true, while [hidden A, visible C] stops at C
        // with false; null entries are skipped, so a list holding only nulls gives true.
        List list = getSortedCrewTypes();
        if (list == null || list.isEmpty()) {
            return false;
        }

        for (Object obj : list) {
            CrewType type = (CrewType) obj;
            if (type != null && !type.isHidden() && !type.isJaldaTo()) {
                return false;
            }
        }
        return true;
    }

    public void resetTypesStorage() {
        CrewTypeUtils.enableJaldaToIfAllowed();
    }

    public void clearSortedLists() {
        cachedTypesNoFlags = null;
        cachedTypesBothFlags = null;
        cachedTypesSecondFlag = null;
    }

    /**
     * Only drops the static reference: holders of the old instance keep using it, and the next
     * getInstance builds a fresh one.
     */
    public void resetInstance() {
        instance = null;
    }

    public void clearCacheStorage() {
        repository.refreshDefaultCrewType();
    }

    public void updateSelection() {
        repository.applyCrewTypes(getFilteredCrewTypes(), true);
    }

    public void clearFilteredLists() {
        cachedTypes = null;
        cachedTypesNoFlags = null;
    }

    /**
     * Returns the live map, so callers see names added later.
     */
    public SparseArray getCrewTypeNames() {
        return crewTypeNames;
    }

    public BehaviorSubject getSecondaryStore() {
        return secondaryStore;
    }

    /**
     * Возвращает список ID всех типов экипажей, не являющихся спецтранспортом.
     *
     * @return список ID типов экипажей.
     */
    public List getCrewTypeIds() {
        // Always returns a new mutable list, empty rather than null when nothing is loaded; IDs
        // follow the order of the visible list.
        List<Integer> ids = new ArrayList<>();
        ListCrewTypes types = getFilteredCrewTypes();
        if (types == null) {
            return ids;
        }

        List<CrewType> crewTypesList = types.getCrewTypes();
        if (crewTypesList == null || crewTypesList.isEmpty()) {
            return ids;
        }

        for (CrewType type : crewTypesList) {
            if (type != null && !type.isJaldaTo()) {
                ids.add(type.getCrewTypeId());
            }
        }
        return ids;
    }

    /**
     * Находит тип экипажа по ID в текущем кешированном списке.
     *
     * @param crewTypeId идентификатор типа экипажа.
     * @return найденный тип или null.
     */
    public CrewType findCrewType(int crewTypeId) {
        // Searches the unfiltered cached list, so types that getFilteredCrewTypes would drop can
        // still be found and selected by ID.
        return CrewTypeUtils.findCrewTypeById(repository.getCachedCrewTypes(), crewTypeId);
    }

    public BehaviorSubject getPrimaryStore() {
        return primaryStore;
    }

    /**
     * Создаёт пустой тип экипажа с группой BUSES.
     *
     * @return тип экипажа с группой BUSES.
     */
    public CrewType createBusesCrewType() {
        CrewType type = new CrewType();
        type.setCrewTypeId(0);
        type.setName("");
        type.setCrewGroupProperties(CrewType.CrewGroupProperties.BUSES);
        return type;
    }

    public ListCrewTypes getFilteredCrewTypes() {
        // Refreshes the name map on every call as a side effect, so names follow the latest cached
        // list even without a reload.
        ListCrewTypes types = repository.getCachedCrewTypes();
        cacheCrewTypeNames(types);
        return CrewTypeUtils.filterVisibleCrewTypes(types);
    }

    /**
     * Возвращает список типов спецтранспорта, с учётом фильтра групп клиента или без него.
     *
     * @return список типов или null.
     */
    public List getCrewTypesList(boolean respectFilter) {
        ListCrewTypes types = CrewTypeUtils.filterJaldaTo(repository.getCachedCrewTypes(), respectFilter);
        if (types == null) {
            return null;
        }
        return types.getCrewTypes();
    }

    public List getAllCrewTypeList() {
        return CrewTypeUtils.getNormalAndSuperGroupTypes();
    }

    public List getDefaultCrewTypes() {
        return CrewTypeUtils.getNonSpecialCrewTypes();
    }

    public CrewType getFilteredCrewType(CrewType fallback) {
        // Goes through getInstance rather than this; the two are the same object unless
        // resetInstance has run.
        CrewTypesCache repo = getInstance();
        ListCrewTypes types = repo.repository.getCachedCrewTypes();
        if (types == null) {
            return fallback;
        }

        List<CrewType> list = types.getCrewTypes();
        if (list != null && !list.isEmpty()) {
            // With a non-empty filter, the first entry in list order whose ID is in the filter
            // wins, e.g. IDs [3, 7, 5] with filter [5, 7] give 7, and no match gives fallback;
            // with no client or an empty filter the first entry is returned.
            ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
            if (clientInfo != null) {
                List<Integer> filter = clientInfo.getCrewGroupsFilter();
                if (filter != null && !filter.isEmpty()) {
                    for (CrewType type : list) {
                        if (filter.contains(type.getCrewTypeId())) {
                            return type;
                        }
                    }
                    return fallback;
                }
            }
            return list.get(0);
        }
        return fallback;
    }

    public CrewType findCrewTypeIn(List typesToSearch) {
        return repository.findMinIndexType(typesToSearch);
    }

    public ListCrewTypes getCachedCrewTypes() {
        return repository.getCachedCrewTypes();
    }

    public CrewType getSelectedCrewType() {
        return repository.getCurrentCrewType();
    }

    public int getSelectedCrewTypeId() {
        // Returns 0 when no type is selected.
        if (repository.getCurrentCrewType() != null) {
            return repository.getCurrentCrewType().getCrewTypeId();
        }
        return 0;
    }

    /**
     * Возвращает список ID всех типов спецтранспорта.
     *
     * @return список ID типов спецтранспорта.
     */
    public List getJaldaToIds() {
        List<Integer> ids = new ArrayList<>();
        // Passes false, so the list is not narrowed by respectFilter; the isJaldaTo check then
        // drops any other entries.
        List specialTypes = getCrewTypesList(false);
        if (specialTypes != null) {
            for (Object obj : specialTypes) {
                CrewType type = (CrewType) obj;
                if (type != null && type.isJaldaTo()) {
                    ids.add(type.getCrewTypeId());
                }
            }
        }
        return ids;
    }

    public CrewType getJaldaToType(ClientInfo clientInfo) {
        // Builds a new type on each call, and only for a client allowed isCanUseJaldaTo; otherwise
        // null.
        if (clientInfo != null && clientInfo.isCanUseJaldaTo()) {
            return CrewTypeUtils.createJaldaToType();
        }
        return null;
    }

    /**
     * Возвращает отсортированный список типов экипажей, кешируя непустой результат.
     *
     * @return отсортированный список типов или null.
     */
    public List getSortedCrewTypes() {
        // A memo hit returns the same list object each time, so a caller that modifies it changes
        // what later callers get.
        List cached = cachedTypes;
        if (cached != null) {
            return cached;
        }

        // Sorted in place as in createFilteredTypes; a null or empty result is not stored and is
        // computed again next time.
        List<CrewType> list = CrewTypeUtils.collapseSuperGroups(getFilteredCrewTypes());
        if (list != null && !list.isEmpty()) {
            Collections.sort(list, CrewTypeUtils.getComparator());
            cachedTypes = list;
        }
        return list;
    }

    /**
     * Ищет тип экипажа в отсортированном списке.
     *
     * @param type тип экипажа для поиска.
     */
    public CrewType findInSortedList(CrewType type) {
        return CrewTypeUtils.findSuperGroup(getSortedCrewTypes(), type);
    }
    /**
     * The type a client starts with: the client's default crew group when it is among the visible
     * types, otherwise the first visible type the client's crew group filter allows.
     */
    public CrewType getDefaultCrewType(ClientInfo client) {
        // A default group of 0 or less goes straight to the filter search, as does a default ID
        // that is not in the visible list.
        if (client != null && client.getDefaultCrewGroup() > 0) {
            CrewType type = CrewTypeUtils.findCrewTypeById(getFilteredCrewTypes(), client.getDefaultCrewGroup());
            if (type != null) {
                return type;
            }
        }
        ListCrewTypes visible = getFilteredCrewTypes();
        List<CrewType> list = visible != null ? visible.getCrewTypes() : null;
        if (list == null || list.isEmpty()) {
            return null;
        }
        // The filter applies only when isUseCrewGroupsFilter is set. For example, visible IDs [2,
        // 4] with filter [4] give 4, and with the flag off they give 2; null entries are skipped.
        List<Integer> filter = client != null && client.isUseCrewGroupsFilter() ? client.getCrewGroupsFilter() : null;
        for (CrewType type : list) {
            if (type != null && (filter == null || filter.isEmpty() || filter.contains(type.getCrewTypeId()))) {
                return type;
            }
        }
        return null;
    }

    /** The default type of the signed-in client (see getDefaultCrewType(ClientInfo)). */
    public CrewType getDefaultCrewType() {
        return getDefaultCrewType(ClientInfoManager.getInstance().getClientInfo());
    }

    /** Whether the service's visible crew types are gathered into super groups. */
    public boolean hasSuperGroups() {
        ListCrewTypes types = getFilteredCrewTypes();
        if (types != null && types.getCrewTypes() != null) {
            for (CrewType type : types.getCrewTypes()) {
                // A type counts if it is a super group itself or a member of one.
                if (type != null && (type.isSuperGroup() || type.isInSuperGroup())) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasPartnerTypes() {
        ListCrewTypes types = getFilteredCrewTypes();
        if (types != null && types.getCrewTypes() != null) {
            for (CrewType type : types.getCrewTypes()) {
                if (type != null && type.isPartnerType()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether the service has ordinary (not special transport) crew types, whose orders the orders list shows. */
    public boolean isFilterEnabled() {
        List types = getDefaultCrewTypes();
        return types != null && !types.isEmpty();
    }

    /** Stops can't be added for a type without destinations, nor for buses and partner types. */
    public boolean isStopsRestricted() {
        CrewType type = getSelectedCrewType();
        return type != null && (type.isNoDestinationType() || type.isBusType() || type.isPartnerType());
    }

    /**
     * Forgets the stored crew types, the sorted lists and the selection flag; the next
     * loadCrewTypes reads them from the server again.
     */
    public void clear() {
        // Clears the separate cache.CrewTypesCache class; the selector here is not touched.
        cache.CrewTypesCache.getInstance().setCrewTypes(null);
        cachedTypes = null;
        // clearSortedLists leaves cachedTypesFirstFlag, so it is reset here; together these lines
        // reset cachedTypes and all four flag memos.
        cachedTypesFirstFlag = null;
        clearSortedLists();
        // The selector's current type is left as is, so the is...Selected checks still answer from
        // it.
        crewTypeSelected = false;
    }

    /**
     * Only one service's crew types are stored (the last one loaded), so clearing for a service
     * key clears them when there is a key at all.
     */
    public void clear(String vtmKey) {
        // A null key clears nothing, and any non-null key clears everything, whichever service it
        // names.
        if (vtmKey != null) {
            clear();
        }
    }

    /** After an app update the stored crew types of the last service may be out of date. */
    public void onVersionChanged(String lastProgramKey) {
        clear(lastProgramKey);
    }
}
