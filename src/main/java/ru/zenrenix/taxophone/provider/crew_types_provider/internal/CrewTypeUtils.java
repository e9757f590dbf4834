/*
 * Filters, groups, orders and selects the crew types in a ListCrewTypes, using the selected city
 * from VtmSelector, the client's crew-group filter and JaldaTo permission from ClientInfoManager,
 * and the API version from InitialDataLoader. filterVisibleCrewTypes and filterJaldaTo each build
 * a new ListCrewTypes that keeps the source timestamp and cache type. filterVisibleCrewTypes
 * passes ordinary types through one by one, but replaces every JaldaTo type with a single
 * synthetic entry from createJaldaToType. collapseSuperGroups and getSuperGroupMembers map between
 * member types and synthetic super-group entries, matched by name. Run assignIndices before
 * sorting with getComparator, because within a category the comparator orders by the stored index.
 * selectDefaultCrewType and enableJaldaToIfAllowed write the current selection into
 * CrewTypesCache.
 */
package ru.zenrenix.taxophone.provider.crew_types_provider.internal;

import app.transport.special.JaldaToService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import tellato.VtmSelector;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.application_provider.models.ApiVersion;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.FakeCitiInfo;

import startup.InitialDataLoader;

import clientinfo.ClientInfoManager;

import app.tracking.CrewTypesCache;

/**
 * Holds only static helpers and has no fields, so it keeps no state of its own. All shared state
 * lives in the singletons it reads and writes.
 */
public abstract class CrewTypeUtils {

    /**
     * Matches by both name and crew type id, not by object identity, so two separately built
     * super-group entries with the same name count as one. A null list or a null candidate is
     * reported as contained.
     */
    private static boolean containsCrewType(List<CrewType> crewTypes, CrewType crewType) {
        if (crewTypes != null && crewType != null) {
            for (CrewType nowType : crewTypes) {
                if (nowType != null
                        && nowType.getName().equals(crewType.getName())
                        && nowType.getCrewTypeId().equals(crewType.getCrewTypeId())) {
                    return true;
                }
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * True only when the type itself is marked JaldaTo and the current client may use JaldaTo. A
     * null for either argument gives false.
     */
    private static boolean isJaldaToAllowed(ClientInfo clientInfo, CrewType crewType) {
        return crewType != null
                && clientInfo != null
                && clientInfo.isCanUseJaldaTo()
                && crewType.isJaldaTo();
    }

    /**
     * Builds a placeholder named after the child's super-group name, so collapseSuperGroups can
     * put one entry in place of all its members. getSuperGroupMembers later finds those members by
     * comparing their super-group name with this entry's name.
     */
    private static CrewType createSuperGroupType(CrewType child) {
        CrewType superGroup = new CrewType();
        superGroup.setCrewGroupProperties(CrewType.CrewGroupProperties.SUPER_GROUP);
        superGroup.setName(child.getSuperGroupName());
        // synthetic entry that stands for the whole super group
        superGroup.setCrewTypeId(-101);
        return superGroup;
    }

    /**
     * Returns the input itself when it is null or empty. Otherwise it returns a new list of the
     * non-JaldaTo types that pass four checks: available in the selected city, allowed by the
     * crew-groups filter when that filter is active and non-empty, and either not hidden or in a
     * case where hidden types are shown. JaldaTo types are never copied. Instead, if at least one
     * is available in the city and allowed for the client, a single createJaldaToType entry is
     * appended after the ordinary types.
     */
    public static ListCrewTypes filterVisibleCrewTypes(ListCrewTypes listCrewTypes) {
        if (listCrewTypes == null || listCrewTypes.getCrewTypes() == null || listCrewTypes.getCrewTypes().isEmpty()) {
            return listCrewTypes;
        }

        // With no selected city, a FakeCitiInfo is used, which isAvailableInCity treats as
        // matching every type, so no type is dropped by city.
        CityInfo selectedCity = VtmSelector.getInstance().getSelectedCityOfSelectedVtm();
        if (selectedCity == null) {
            selectedCity = new FakeCitiInfo();
        }

        List<CrewType> initialCrewTypes = listCrewTypes.getCrewTypes();
        List<CrewType> resultingCrewTypes = new ArrayList<>();
        // Both helpers count JaldaTo types too. Example: three types, of which only one is
        // available in the city, makes hasSingleAvailableType true, so that one type is kept even
        // if it is hidden.
        int initialCrewTypesSize = initialCrewTypes.size();
        // hidden types are kept when there is nothing else to choose from
        boolean isShowHiddenCrewGroups = initialCrewTypesSize <= 1 || hasSingleAvailableType(initialCrewTypes, selectedCity) || hasNoVisibleTypes(initialCrewTypes, selectedCity);

        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        // The filter list is taken only when the client exists, has a list and has the flag on.
        // Otherwise it stays empty, which selects the unfiltered branch below. The unmodifiable
        // view stops the loops from changing the client's list.
        List<Integer> crewGroupsFilter = new ArrayList<>();
        if (clientInfo != null && clientInfo.getCrewGroupsFilter() != null && clientInfo.isUseCrewGroupsFilter()) {
            crewGroupsFilter = Collections.unmodifiableList(clientInfo.getCrewGroupsFilter());
        }
        // An empty filter means no id restriction, so every city-available non-JaldaTo type is a
        // candidate. A filter that is enabled but holds [] also lands here.
        if (crewGroupsFilter.isEmpty()) {
            for (int idx = 0; idx < initialCrewTypesSize; idx++) {
                CrewType nowType = initialCrewTypes.get(idx);
                boolean isAvailableInCity = isAvailableInCity(selectedCity, nowType);
                if (!nowType.isJaldaTo() && isAvailableInCity) {
                    // A type is dropped only when it is hidden and hidden types are not being
                    // shown.
                    if (!(nowType.isHidden() && !isShowHiddenCrewGroups)) {
                        resultingCrewTypes.add(initialCrewTypes.get(idx));
                    }
                }
            }

            // JaldaTo types are checked in a second pass, so the single synthetic entry always
            // comes after every ordinary type in this branch.
            boolean jaldaToFound = false;
            for (int i = 0; i < initialCrewTypesSize; i++) {
                CrewType nowType = initialCrewTypes.get(i);
                if (nowType.isJaldaTo()) {
                    if (isAvailableInCity(selectedCity, nowType) && isJaldaToAllowed(clientInfo, nowType)) {
                        jaldaToFound = true;
                    }
                }
            }

            if (jaldaToFound) {
                CrewType jaldaToGroup = createJaldaToType();
                if (!resultingCrewTypes.contains(jaldaToGroup)) {
                    resultingCrewTypes.add(jaldaToGroup);
                }
            }

            // The new list keeps the source timestamp and cache type, so only its entries differ
            // from the input.
            ListCrewTypes result =  new ListCrewTypes(listCrewTypes.getTimestamp(), resultingCrewTypes);
            result.setCacheType(listCrewTypes.getCacheType());
            return result;
        }

        // In the filtered branch, one pass handles both kinds of type. An ordinary type must also
        // have its id in the filter. JaldaTo types ignore the filter and need only city
        // availability and client permission. Example: filter [3, 5] with ordinary types 3, 4 and
        // 5, all visible in the city, keeps 3 and 5.
        boolean jaldaToFound = false;
        for (int i = 0; i < initialCrewTypesSize; i++) {
            CrewType nowType = initialCrewTypes.get(i);
            int crewTypeId = nowType.getCrewTypeId();
            if (nowType.isJaldaTo()) {
                if (isAvailableInCity(selectedCity, nowType) && isJaldaToAllowed(clientInfo, nowType)) {
                    jaldaToFound = true;
                }
            } else {
                if (isAvailableInCity(selectedCity, nowType) && crewGroupsFilter.contains(crewTypeId)) {
                    if (!(nowType.isHidden() && !isShowHiddenCrewGroups)) {
                        resultingCrewTypes.add(initialCrewTypes.get(i));
                    }
                }
            }
        }

        if (jaldaToFound) {
            CrewType jaldaToGroup = createJaldaToType();
            if (!resultingCrewTypes.contains(jaldaToGroup)) {
                resultingCrewTypes.add(jaldaToGroup);
            }
        }

        ListCrewTypes result = new ListCrewTypes(listCrewTypes.getTimestamp(), resultingCrewTypes);
        result.setCacheType(listCrewTypes.getCacheType());
        return result;
    }

    /**
     * Keeps only the JaldaTo types available in the selected city. It returns a new list with the
     * source timestamp and cache type, or the input itself when that is null or empty. Unlike
     * filterVisibleCrewTypes, it keeps the real JaldaTo entries, ignores hidden flags and does not
     * check isCanUseJaldaTo.
     */
    public static ListCrewTypes filterJaldaTo(ListCrewTypes listCrewTypes, boolean isRespectCrewTypesFilter) {
        if (listCrewTypes == null || listCrewTypes.getCrewTypes() == null || listCrewTypes.getCrewTypes().isEmpty()) {
            return listCrewTypes;
        }

        CityInfo selectedCity = VtmSelector.getInstance().getSelectedCityOfSelectedVtm();
        if (selectedCity == null) {
            selectedCity = new FakeCitiInfo();
        }

        List<CrewType> initialCrewTypes = listCrewTypes.getCrewTypes();
        List<CrewType> resultingCrewTypes = new ArrayList<>();

        int initialCrewTypesSize = initialCrewTypes.size();
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();

        // The id filter applies only when three things hold: the caller asks for it, the client
        // has the flag on, and the filter list is non-empty. An absent or empty list falls through
        // to the unfiltered loop below, so it does not remove every type.
        if (clientInfo != null && clientInfo.isUseCrewGroupsFilter() && isRespectCrewTypesFilter) {
            List<Integer> crewGroupsFilter;
            if (clientInfo.getCrewGroupsFilter() != null) {
                crewGroupsFilter = Collections.unmodifiableList(clientInfo.getCrewGroupsFilter());
            } else {
                crewGroupsFilter = new ArrayList<>();
            }
            if (!crewGroupsFilter.isEmpty()) {
                for (int idx = 0; idx < initialCrewTypesSize; idx++) {
                    CrewType nowType = initialCrewTypes.get(idx);
                    int crewTypeId = nowType.getCrewTypeId();
                    if (nowType.isJaldaTo() && isAvailableInCity(selectedCity, nowType) && crewGroupsFilter.contains(crewTypeId)) {
                        resultingCrewTypes.add(initialCrewTypes.get(idx));
                    }
                }
                ListCrewTypes result = new ListCrewTypes(listCrewTypes.getTimestamp(), resultingCrewTypes);
                result.setCacheType(listCrewTypes.getCacheType());
                return result;
            }
        }

        // Unfiltered path: every city-available JaldaTo type is kept, in input order.
        for (int idx = 0; idx < initialCrewTypesSize; idx++) {
            CrewType nowType = initialCrewTypes.get(idx);
            boolean isJaldaTo = nowType.isJaldaTo();
            boolean isAvailableInCity = isAvailableInCity(selectedCity, nowType);
            if (isJaldaTo && isAvailableInCity) {
                resultingCrewTypes.add(initialCrewTypes.get(idx));
            }
        }

        ListCrewTypes result = new ListCrewTypes(listCrewTypes.getTimestamp(), resultingCrewTypes);
        result.setCacheType(listCrewTypes.getCacheType());
        return result;
    }

    /**
     * Linear search that returns the first entry whose boxed id equals crewTypeId. Returns null
     * when nothing matches or crewGroups is null.
     */
    public static CrewType findCrewTypeById(ListCrewTypes crewGroups, int crewTypeId) {
        if (crewGroups == null) {
            return null;
        }

        for (CrewType crewGroup : crewGroups.getCrewTypes()) {
            if (crewGroup.getCrewTypeId().equals(crewTypeId)) {
                return crewGroup;
            }
        }

        return null;
    }

    /**
     * Returns null for null or empty input. Otherwise it returns a new list in input order, with
     * null entries dropped. Each non-JaldaTo member of a named super group is replaced by one
     * synthetic super-group entry, placed where the first member stood. Example: [A in S, B, C in
     * S] becomes [S, B].
     */
    public static List<CrewType> collapseSuperGroups(ListCrewTypes listCrewTypes) {
        List<CrewType> result = null;

        if (listCrewTypes != null) {
            List<CrewType> crewGroups = listCrewTypes.getCrewTypes();

            if (crewGroups != null && !crewGroups.isEmpty()) {
                result = new ArrayList<>();

                for (CrewType nowGroup : crewGroups) {
                    if (nowGroup != null) {
                        String superGroupName = nowGroup.getSuperGroupName();
                        boolean hasSuperGroupName = superGroupName != null && !superGroupName.isEmpty();
                        if (!nowGroup.isJaldaTo() && hasSuperGroupName && nowGroup.isInSuperGroup()) {
                            CrewType superGroup = createSuperGroupType(nowGroup);
                            // containsCrewType compares name and id, so later members of the same
                            // super group find their entry already added and are skipped.
                            if (!containsCrewType(result, superGroup)) {
                                result.add(superGroup);
                            }
                        } else {
                            result.add(nowGroup);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Always returns a new list and never null; it is empty unless the argument is flagged as a
     * super group. Members are the non-null entries, in list order, that belong to a super group
     * whose name equals the given entry's name. JaldaTo entries are not excluded here.
     */
    public static List<CrewType> getSuperGroupMembers(ListCrewTypes crewGroups, CrewType superGroup) {
        List<CrewType> result = new ArrayList<>();
        if (crewGroups == null || superGroup == null) {
            return result;
        } else if (!superGroup.isSuperGroup()) {
            return result;
        }
        List<CrewType> groups = crewGroups.getCrewTypes();
        if (groups != null && !groups.isEmpty()) {
            for (CrewType other : groups) {
                if (other == null) {
                    continue;
                }
                if (other.isInSuperGroup() && other.getSuperGroupName() != null) {
                    if (other.getSuperGroupName().equals(superGroup.getName())) {
                        result.add(other);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns null for null or empty input. NORMAL and BUSES entries are always kept, DELIVERY
     * entries only when showBuses is true, and JaldaTo entries only when showUsual is true.
     * Example: showUsual false and showBuses false keeps only NORMAL and BUSES entries. Other
     * properties, such as SUPER_GROUP, are dropped unless the entry is JaldaTo.
     */
    public static List<CrewType> filterByGroupProperties(ListCrewTypes listCrewTypes, boolean showUsual, boolean showBuses) {
        List<CrewType> result = null;

        if (listCrewTypes != null) {
            List<CrewType> crewGroups = listCrewTypes.getCrewTypes();

            if (crewGroups != null && !crewGroups.isEmpty()) {
                result = new ArrayList<>();

                for (CrewType crewGroup : crewGroups) {
                    if (crewGroup != null) {
                        CrewType.CrewGroupProperties groupProps = crewGroup.getCrewGroupProperties();

                        boolean isUsual = groupProps == CrewType.CrewGroupProperties.NORMAL;
                        boolean isBuses = groupProps == CrewType.CrewGroupProperties.BUSES;
                        boolean isDelivery = groupProps == CrewType.CrewGroupProperties.DELIVERY;
                        boolean isJaldaToAllowed = showUsual && crewGroup.isJaldaTo();

                        if (isUsual || isBuses || (isDelivery && showBuses) || isJaldaToAllowed) {
                            result.add(crewGroup);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Reads the cache's filtered list and keeps its non-null entries that are normal types or
     * super-group members. Returns null when the cache has no filtered list or that list is empty,
     * and an empty list when nothing matches.
     */
    public static List<CrewType> getNormalAndSuperGroupTypes() {
        List<CrewType> result = null;

        CrewTypesCache cache = CrewTypesCache.getInstance();
        ListCrewTypes filteredTypes = cache.getFilteredCrewTypes();
        if (filteredTypes == null) {
            return result;
        }

        List<CrewType> crewTypes = filteredTypes.getCrewTypes();

        if (crewTypes != null && !crewTypes.isEmpty()) {
            result = new ArrayList<>();

            for (CrewType nowType : crewTypes) {
                if (nowType != null && (nowType.isNormalType() || nowType.isInSuperGroup())) {
                    result.add(nowType);
                }
            }
        }
        return result;
    }

    /**
     * Same shape as getNormalAndSuperGroupTypes, but keeps every non-null entry that is not
     * JaldaTo.
     */
    public static List<CrewType> getNonSpecialCrewTypes() {
        List<CrewType> result = null;

        CrewTypesCache cache = CrewTypesCache.getInstance();
        ListCrewTypes filteredTypes = cache.getFilteredCrewTypes();
        if (filteredTypes == null) {
            return result;
        }

        List<CrewType> crewTypes = filteredTypes.getCrewTypes();

        if (crewTypes != null && !crewTypes.isEmpty()) {
            result = new ArrayList<>();

            for (CrewType nowType : crewTypes) {
                if (nowType != null && !nowType.isJaldaTo()) {
                    result.add(nowType);
                }
            }
        }
        return result;
    }

    /**
     * Builds a fresh synthetic JaldaTo entry on each call, with a localized name from the
     * application resources, a fixed negative id and SPECIAL_TRANSPORT properties.
     * filterVisibleCrewTypes appends this entry and enableJaldaToIfAllowed selects it.
     */
    public static CrewType createJaldaToType() {
        CrewType result = new CrewType();
        result.setName(TaxophoneApplication.instance().getString(R.string.special_transport_item_item_id));
        result.setCrewTypeId(-100);
        result.setJaldaTo(true);
        result.setCrewMapIconId(7);
        result.setCrewGroupProperties(CrewType.CrewGroupProperties.SPECIAL_TRANSPORT);
        return result;
    }

    /**
     * A NORMAL entry with a negative id is returned as it is, before any list check. Otherwise it
     * returns the first super-group entry in crewTypes whose name equals crewType's super-group
     * name. It returns null for a null or empty list, a null crewType, or a null or empty
     * super-group name.
     */
    public static CrewType findSuperGroup(List<CrewType> crewTypes, CrewType crewType) {
        if (crewType != null && crewType.getCrewGroupProperties() == CrewType.CrewGroupProperties.NORMAL && crewType.getCrewTypeId() != null && crewType.getCrewTypeId() < 0) {
            return crewType;
        }
        if (crewTypes == null || crewTypes.isEmpty() || crewType == null || crewType.getSuperGroupName() == null || crewType.getSuperGroupName().isEmpty()) {
            return null;
        }
        for (CrewType otherType : crewTypes) {
            if (otherType != null) {
                String otherName = otherType.getName();
                if (crewType.getSuperGroupName().equals(otherName) && otherType.isSuperGroup()) {
                    return otherType;
                }
            }
        }

        return null;
    }

    /**
     * Delegates each comparison to compareCrewTypes. The result depends on indices set by
     * assignIndices, and sorting may store first-member indices on super-group entries.
     */
    public static Comparator<CrewType> getComparator() {
        return (group1, group2) -> {
            return compareCrewTypes(group1, group2);
        };
    }

    /**
     * Writes each entry's list position as its index and skips nulls, so later sorting can restore
     * this order within a category. Null or empty input is left alone.
     */
    public static void assignIndices(ListCrewTypes listCrewTypes) {
        if (listCrewTypes == null) {
            return;
        }
        List<CrewType> crewTypes = listCrewTypes.getCrewTypes();
        if (crewTypes == null || crewTypes.isEmpty()) {
            return;
        }
        int groupsSize = crewTypes.size();
        for (int idx = 0; idx < groupsSize; idx++) {
            CrewType current = crewTypes.get(idx);
            if (current == null) {
                continue;
            }
            current.setIndex(idx);
        }
    }

    /**
     * True when the list is null or empty, or when no entry is both available in the city and not
     * hidden. JaldaTo entries count too.
     */
    private static boolean hasNoVisibleTypes(List<CrewType> crewTypes,
                                             CityInfo cityInfo) {
        if (crewTypes == null || crewTypes.isEmpty()) {
            return true;
        }
        for (CrewType otherCrewType : crewTypes) {
            if (otherCrewType != null && isAvailableInCity(cityInfo, otherCrewType) && !otherCrewType.isHidden()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Counts the entries available in the city, JaldaTo included, and is true only for exactly
     * one. Example: two types, one of which belongs to another city, gives a count of 1 and so
     * true.
     */
    private static boolean hasSingleAvailableType(List<CrewType> crewTypes,
                                                  CityInfo cityInfo) {
        if (crewTypes == null || crewTypes.isEmpty()) {
            return false;
        }
        int count = 0;
        for (CrewType otherCrewType : crewTypes) {
            if (otherCrewType != null && isAvailableInCity(cityInfo, otherCrewType)) {
                count++;
            }
        }
        return count == 1;
    }

    /**
     * Gives false for null arguments and true for FakeCitiInfo. Before API version 1.5, a type
     * carries a single geo object id, and an id of 0 matches any city. From 1.5 on, it carries an
     * id list, and an empty list matches any city. Example on the newer API: list [12, 40] gives
     * true for city 40 and false for city 7.
     */
    private static boolean isAvailableInCity(CityInfo cityInfo, CrewType crewType) {
        if (cityInfo == null || crewType == null) {
            return false;
        }
        if (cityInfo instanceof FakeCitiInfo) {
            return true;
        }
        ApiVersion apiVersion = InitialDataLoader.getInstance().getApiVersion();
        if (apiVersion.lessThen(new ApiVersion(1, 5))) {
            int cityId = cityInfo.getGeoObjectId();
            boolean isCityGeoObject = cityId == crewType.getGeoObjectId();
            boolean isTypeAvailableEverywhere = crewType.getGeoObjectId() == 0;
            return isCityGeoObject || isTypeAvailableEverywhere;
        } else {
            return crewType.getGeoObjectIdsList().contains(cityInfo.getGeoObjectId()) || crewType.getGeoObjectIdsList().isEmpty();
        }
    }

    /**
     * Returns 0 when either entry is null. Falls back to index order when either entry has no
     * properties. Otherwise it orders by category, then by index inside NORMAL, DELIVERY or BUSES,
     * and orders two super groups by the index of their first member.
     */
    private static int compareCrewTypes(CrewType group1, CrewType group2) {
        int result = 0;
        if (group1 == null || group2 == null) return result;

        CrewType.CrewGroupProperties props1 = group1.getCrewGroupProperties();
        CrewType.CrewGroupProperties props2 = group2.getCrewGroupProperties();

        if (props1 == null || props2 == null) {
            return Integer.compare(group1.getIndex(), group2.getIndex());
        }

        // Different categories sort in the declaration order of CrewGroupProperties. The checks
        // below replace this only when both entries share a category.
        result = Integer.compare(props1.ordinal(), props2.ordinal());

        if (props1 == CrewType.CrewGroupProperties.NORMAL && props2 == CrewType.CrewGroupProperties.NORMAL) {
            // both are normal crew types. order according to index
            result = Integer.compare(group1.getIndex(), group2.getIndex());
        } else if (props1 == CrewType.CrewGroupProperties.DELIVERY && props2 == CrewType.CrewGroupProperties.DELIVERY) {
            // both are delivery crew types. order according to index
            result = Integer.compare(group1.getIndex(), group2.getIndex());
        } else if (props1 == CrewType.CrewGroupProperties.BUSES && props2 == CrewType.CrewGroupProperties.BUSES) {
            result = Integer.compare(group1.getIndex(), group2.getIndex());
        }

        // A stored first-member index of -1 on either side means it has not been computed yet. In
        // that case both are looked up from the cache's grouped types and stored on the entries
        // for later comparisons. If either group has no members, the result stays the ordinal
        // comparison, which is 0 for two super groups.
        if (props1 == CrewType.CrewGroupProperties.SUPER_GROUP && props2 == CrewType.CrewGroupProperties.SUPER_GROUP) {
            int firstUsualIndex1 = group1.getFirstUsualCrewGroupIdx();
            int firstUsualIndex2 = group2.getFirstUsualCrewGroupIdx();

            if (firstUsualIndex1 != -1 && firstUsualIndex2 != -1) {
                return Integer.compare(firstUsualIndex1, firstUsualIndex2);
            }

            CrewTypesCache cache = CrewTypesCache.getInstance();
            List<CrewType> nested1 = cache.getGroupedTypes(group1);
            List<CrewType> nested2 = cache.getGroupedTypes(group2);

            if (!nested1.isEmpty() && !nested2.isEmpty()) {
                CrewType firstNested1 = nested1.get(0);
                CrewType firstNested2 = nested2.get(0);

                group1.setFirstUsualCrewGroupIdx(firstNested1.getIndex());
                group2.setFirstUsualCrewGroupIdx(firstNested2.getIndex());

                result = Integer.compare(firstNested1.getIndex(), firstNested2.getIndex());
            }
        }
        return result;
    }

    /**
     * Leaves a current non-JaldaTo selection untouched. Otherwise it selects the first non-JaldaTo
     * entry of the cache's filtered list whose id equals the default group. If none matches, it
     * falls back to the first list entry when JaldaTo was selected, or to a FakeCrewType when
     * nothing was selected. It does nothing when the filtered list is null or empty.
     */
    public static void selectDefaultCrewType() {
        CrewTypesCache cache = CrewTypesCache.getInstance();
        CrewType prevSelected = cache.getSelectedCrewType();
        if (prevSelected != null && !prevSelected.isJaldaTo()) {
            return;
        }
        ListCrewTypes crews = cache.getFilteredCrewTypes();
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        int defaultType = 0;
        // The client's default group is used only when the crew-groups filter flag is on.
        // Otherwise the target id stays 0.
        if (clientInfo != null && clientInfo.isUseCrewGroupsFilter()) {
            defaultType = clientInfo.getDefaultCrewGroup();
        }
        if (crews != null) {
            List<CrewType> crewTypes = crews.getCrewTypes();
            if (crewTypes != null && !crewTypes.isEmpty()) {
                CrewType targetType = cache.getSelectedCrewType();
                if (targetType != null && targetType.isJaldaTo()) {
                    targetType = crewTypes.get(0);
                }
                if (targetType == null) {
                    targetType = new FakeCrewType();
                }
                for (CrewType nowType : crewTypes) {
                    if (nowType == null || nowType.isJaldaTo()) {
                        continue;
                    }
                    // Example: with the filter flag off, defaultType is 0, so an entry whose id is
                    // 0 is picked if the list has one.
                    if (nowType.getCrewTypeId() == defaultType) {
                        targetType = nowType;
                        break;
                    }
                }
                cache.selectCrewType(targetType);
            }
        }
    }

    /**
     * Acts only for a client allowed to use JaldaTo and a non-empty list from
     * getCrewTypesList(false). It then turns on JaldaTo destinations and selects a new synthetic
     * JaldaTo entry. selectDefaultCrewType replaces such a selection, because it keeps only
     * non-JaldaTo selections.
     */
    public static void enableJaldaToIfAllowed() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        if (clientInfo == null || !clientInfo.isCanUseJaldaTo()) {
            return;
        }
        CrewTypesCache cache = CrewTypesCache.getInstance();
        List<CrewType> crewTypes = cache.getCrewTypesList(false);
        if (crewTypes == null || crewTypes.isEmpty()) {
            return;
        }
        JaldaToService.getInstance().setDestinationsEnabled(true);
        cache.selectCrewType(createJaldaToType());
    }

    /**
     * False for null or empty input. True when every non-null entry is JaldaTo, so a list holding
     * only nulls also gives true.
     */
    public static boolean hasOnlyJaldaTo(ListCrewTypes listCrewTypes) {
        boolean result = false;

        if (listCrewTypes != null) {
            List<CrewType> crewTypes = listCrewTypes.getCrewTypes();

            if (crewTypes != null && !crewTypes.isEmpty()) {
                result = true;
                for (CrewType crewType : crewTypes) {
                    if (crewType != null && !crewType.isJaldaTo()) {
                        return false;
                    }
                }
            }
        } else {
            return false;
        }

        return result;
    }

    /**
     * With super groups, the list is collapsed first. A non-null result whose entries are all null
     * or hidden gives false, and an empty or null result gives false too. Without super groups,
     * the answer depends only on filterByGroupProperties with both flags on, and hidden flags are
     * ignored.
     */
    public static boolean hasVisibleCrewTypes(ListCrewTypes listCrewTypes, boolean useSuperGroups) {
        List<CrewType> crewTypes;

        if (useSuperGroups) {
            crewTypes = CrewTypeUtils.collapseSuperGroups(listCrewTypes);
            if (crewTypes != null) {
                boolean hidden = true;
                for (CrewType crewType : crewTypes) {
                    if (crewType != null && !crewType.isHidden()) {
                        hidden = false;
                        break;
                    }
                }
                if (hidden) {
                    return false;
                }
            }
        } else {
            crewTypes = CrewTypeUtils.filterByGroupProperties(listCrewTypes, true, true);
        }

        if (crewTypes != null && !crewTypes.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * False for null or empty input. True when every non-null entry is a bus type, so a list
     * holding only nulls counts as true.
     */
    public static boolean hasOnlyBusTypes(ListCrewTypes crewTypes) {
        boolean result = false;
        if (crewTypes != null) {
            List<CrewType> crewTypeList = crewTypes.getCrewTypes();
            if (crewTypeList != null && !crewTypeList.isEmpty()) {
                result = true;
                for (CrewType nowType : crewTypeList) {
                    if (nowType != null && !nowType.isBusType()) {
                        result = false;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * True only when the first entry exists, is non-null and is not hidden. Later entries are
     * never examined.
     */
    public static boolean isFirstTypeVisible(ListCrewTypes listCrewTypes) {
        if (listCrewTypes == null) {
            return false;
        }
        List<CrewType> crewTypes = listCrewTypes.getCrewTypes();
        if (crewTypes != null && !crewTypes.isEmpty()) {
            CrewType firstType = crewTypes.get(0);
            if (firstType != null) return !firstType.isHidden();
        }
        return false;
    }

    /**
     * True as soon as any non-null entry is a normal type or belongs to a super group. False for
     * null or empty input.
     */
    public static boolean hasNormalOrSuperGroupTypes(ListCrewTypes listCrewTypes) {
        boolean result = false;

        if (listCrewTypes != null) {
            List<CrewType> crewTypes = listCrewTypes.getCrewTypes();

            if (crewTypes != null && !crewTypes.isEmpty()) {
                for (CrewType crewType : crewTypes) {
                    if (crewType != null && (crewType.isNormalType() || crewType.isInSuperGroup())) {
                        return true;
                    }
                }
            }
        }

        return result;
    }
}
