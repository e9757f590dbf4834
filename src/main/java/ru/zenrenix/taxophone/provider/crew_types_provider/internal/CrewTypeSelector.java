/*
 * Chooses the current crew type from the list shared through CrewTypesCache, and announces each
 * choice on crewTypeChanges and each new list on crewTypesChanges. updateCrewTypes writes the
 * cache and then runs applyCrewTypes. That method picks the stored preferred type, the special
 * -100 transport, the lowest-index regular type, a delivery type, or a FakeCrewType placeholder.
 * selectCrewType saves the chosen id under "PreferdeCrewGroupType", so the next applyCrewTypes
 * starts from it. updateSelection and refreshDefaultCrewType re-check the current choice against
 * the client info's crew group filter and default group.
 */
package ru.zenrenix.taxophone.provider.crew_types_provider.internal;

import android.util.Pair;


import app.transport.special.JaldaToService;

import app.logging.Logger2;

import app.prefs.AppPrefs;

import io.reactivex.subjects.BehaviorSubject;

import selection.SelectedCrewTypeStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;

import cache.CrewTypesCache;

import clientinfo.ClientInfoManager;

public class CrewTypeSelector {

    /**
     * A BehaviorSubject replays its latest value to new subscribers. Each pair holds the
     * previously stored preferred id and the new crew type id. The first value is read before the
     * preference is overwritten, and it is -1 when nothing usable was stored.
     */
    public BehaviorSubject<Pair<Integer, Integer>> crewTypeChanges = BehaviorSubject.create();

    /**
     * Carries the raw list as received, not the visibility-filtered list used for selection.
     */
    public BehaviorSubject<ListCrewTypes> crewTypesChanges = BehaviorSubject.create();

    /**
     * Stays true throughout this class, so the client's default group is always tried after the
     * store's selection.
     */
    private boolean preferDefaultGroup = true;

    /**
     * Set only through selectCrewType. The constructor's applyCrewTypes call gives it an initial
     * value.
     */
    private CrewType currentCrewType;

    //Принимать любой тип экипажа, в том числе доставки, скрытые...
    private boolean acceptAnyType;

    /**
     * Selection uses the visible-filtered cached list, while subscribers get the unfiltered list.
     * With no cache, a placeholder is selected and nothing is emitted on crewTypesChanges.
     */
    public CrewTypeSelector(boolean acceptAnyType) {
        this.acceptAnyType = acceptAnyType;
        ListCrewTypes cached = getCachedCrewTypes();
        ListCrewTypes filtered = CrewTypeUtils.filterVisibleCrewTypes(cached);
        applyCrewTypes(filtered, false);
        if (cached != null) {
            crewTypesChanges.onNext(cached);
        }
    }

    /**
     * True when the placeholder is selected even though visible types exist, meaning a real type
     * could now be chosen.
     */
    private boolean isFakeSelectionWithTypes() {
        CrewType current = getCurrentCrewType();
        ListCrewTypes crewTypes = getCachedCrewTypes();
        crewTypes = CrewTypeUtils.filterVisibleCrewTypes(crewTypes);

        final List<CrewType> list = crewTypes != null ? crewTypes.getCrewTypes() : new ArrayList<CrewType>();
        return current instanceof FakeCrewType && !list.isEmpty();
    }

    /**
     * Takes the first delivery type in list order, not the one with the lowest index.
     */
    private CrewType findDeliveryType(List<CrewType> types) {
        if (types != null && !types.isEmpty()) {
            for (CrewType type : types) {
                if (type != null && type.isDeliveryType()) {
                    return type;
                }
            }
        }

        return null;
    }

    /**
     * With acceptAnyType set, the first non-null entry is returned at once, whatever its kind or
     * index. Otherwise delivery, partner and bus types are skipped and the lowest getIndex wins.
     * On ties the earlier entry stays: for indexes 3, 1, 1 the first entry with index 1 is kept.
     */
    private CrewType findRegularType(List<CrewType> types) {
        CrewType currentType = null;

        if (types != null && !types.isEmpty()) {
            for (CrewType type : types) {
                if (type != null) {

                    if (acceptAnyType) return type;

                    if (type.isDeliveryType() || type.isPartnerType() || type.isBusType()) {
                        continue;
                    }

                    if (currentType == null) {
                        currentType = type;
                    } else if (currentType.getIndex() > type.getIndex()) {
                        currentType = type;
                    }
                }
            }
        }

        return currentType;
    }


    /**
     * An empty stored value gives -1, and so does a non-numeric one after it is logged. The "-1"
     * saved for placeholders also parses to -1, so each of these means no preference. A stored
     * -100 marks the special transport.
     */
    private int getPreferredCrewGroupId() {
        String preferredCrewGroupId = AppPrefs.getString("PreferdeCrewGroupType");
        if (preferredCrewGroupId.equalsIgnoreCase("")) return -1;

        try {
            return Integer.parseInt(preferredCrewGroupId);
        } catch (NumberFormatException ex) {
            Logger2.getInstance().logException(ex);
        }

        return -1;
    }


    /**
     * Returns the candidate unchanged when there is no client info, the filter is off, or the
     * default group is not positive. A candidate the non-null filter lets through (the filter is
     * empty or contains its id) is kept unless updateFromServer is set. Otherwise a type is
     * re-picked from the visible cache: the store's selection if it is listed, then the default
     * group id, then the lowest index, and finally a placeholder.
     */
    private CrewType applyCrewGroupFilter(CrewType crewType, boolean updateFromServer) {
        if (crewType == null) return new FakeCrewType();

        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        if (clientInfo == null) {
            return crewType;
        }

        boolean useFilter = clientInfo.isUseCrewGroupsFilter();
        if (!useFilter) {
            return crewType;
        }

        int crewGrpId = clientInfo.getDefaultCrewGroup();
        if (crewGrpId <= 0) {
            return crewType;
        }

        List<Integer> filter = clientInfo.getCrewGroupsFilter();
        if (filter != null) {
            List<Integer> readOnly = Collections.unmodifiableList(filter);
            if (readOnly.isEmpty() || readOnly.contains(crewType.getCrewTypeId())) {
                if (!updateFromServer) return crewType;
            }
        }

        ListCrewTypes crewGroups = getCachedCrewTypes();
        crewGroups = CrewTypeUtils.filterVisibleCrewTypes(crewGroups);
        if (crewGroups == null) {
            return new FakeCrewType();
        } else {
            List<CrewType> crewTypes = Collections.unmodifiableList(crewGroups.getCrewTypes());
            if (crewTypes.isEmpty()) {
                return new FakeCrewType();
            } else {
                // contains relies on CrewType equality, so the stored selection must equal a
                // listed entry.
                CrewType storeSelected = SelectedCrewTypeStore.getInstance().getSelectedCrewType();
                if (storeSelected != null) {
                    if (crewTypes.contains(storeSelected)) return storeSelected;
                }

                if (preferDefaultGroup) {
                    for (CrewType type : crewTypes) {
                        if (type != null) {
                            if (type.getCrewTypeId().intValue() == crewGrpId) return type;
                        }
                    }
                }

                CrewType type = findMinIndexType(crewTypes);
                if (type != null) return type;
            }
        }

        return new FakeCrewType();
    }


    /**
     * Also true for null or empty lists and for lists holding only nulls, so applyCrewTypes then
     * keeps every entry.
     */
    private static boolean allHidden(List<CrewType> types) {
        if (types != null && !types.isEmpty()) {
            for (CrewType type : types) {
                if (type != null && !type.isHidden()) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean isCurrentHidden() {
        CrewType current = getCurrentCrewType();
        if (current != null) {
            return current.isHidden();
        }
        return false;
    }

    /**
     * Replaces the shared cache that getCachedCrewTypes, and every selector built later, reads
     * from.
     */
    public static void saveCrewTypes(ListCrewTypes crewTypes) {
        CrewTypesCache.getInstance().setCrewTypes(crewTypes);
    }

    private boolean hasJaldaTo(ListCrewTypes crewTypes) {
        if (crewTypes == null) return false;
        List<CrewType> types = crewTypes.getCrewTypes();
        if (types == null || types.isEmpty()) return false;

        for (CrewType type : types) {
            if (type != null && type.isJaldaTo()) return true;
        }

        return false;
    }


    /**
     * Ties keep the earlier entry: for indexes 2, 0, 0 the second entry is returned. A null list
     * or empty list gives null.
     */
    public CrewType findMinIndexType(List<CrewType> types) {
        CrewType minIndexType = null;
        if (types == null || types.isEmpty()) {
            return minIndexType;
        }

        for (CrewType type : types) {
            if (minIndexType == null || minIndexType.getIndex() > type.getIndex()) {
                minIndexType = type;
            }
        }

        return minIndexType;
    }


    public ListCrewTypes getCachedCrewTypes() {
        return CrewTypesCache.getInstance().getCrewTypes();
    }

    public CrewType getCurrentCrewType() {
        return currentCrewType;
    }


    /**
     * Re-picks when the filter is on and a default group is set. Otherwise it re-picks only when a
     * placeholder covers a non-empty visible list or the current type is hidden. The order is the
     * store's selection, then the default group, then the first visible entry; a placeholder is
     * used when the list is missing or empty.
     */
    public void updateSelection() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        if (clientInfo == null) {
            return;
        }

        //Если отключена функция проверки - всё ок.
        boolean useFilter = clientInfo.isUseCrewGroupsFilter();
        if (!useFilter) {
            if (!isFakeSelectionWithTypes() && !isCurrentHidden()) return;
        }


        int crewGrpId = clientInfo.getDefaultCrewGroup();
        if (crewGrpId <= 0) {
            if (!isFakeSelectionWithTypes() && !isCurrentHidden()) {
                return;
            }
        }


        CrewType selected = null;
        ListCrewTypes crewGroups = getCachedCrewTypes();
        crewGroups = CrewTypeUtils.filterVisibleCrewTypes(crewGroups);

        if (crewGroups == null) {
            selected = new FakeCrewType();
        } else {
            List<CrewType> crewTypes = Collections.unmodifiableList(crewGroups.getCrewTypes());
            if (crewTypes.isEmpty()) {
                selected = new FakeCrewType();
            } else {
                CrewType storeSelected = SelectedCrewTypeStore.getInstance().getSelectedCrewType();
                if (storeSelected != null) {
                    if (crewTypes.contains(storeSelected)) {
                        selectCrewType(storeSelected);
                        return;
                    }
                }

                if (preferDefaultGroup) {
                    for (CrewType type : crewTypes) {
                        if (type != null) {
                            if (type.getCrewTypeId().intValue() == crewGrpId) {
                                selectCrewType(type);
                                return;
                            }
                        }
                    }
                }

                // Uses list order here, whereas applyCrewGroupFilter falls back to the lowest
                // index.
                selected = crewTypes.get(0);
            }
        }

        selectCrewType(selected);
    }


    /**
     * Holds only until the end of the next applyCrewTypes run, which clears it on its main exits.
     */
    public void setAcceptAnyType(boolean value) {
        this.acceptAnyType = value;
    }


    /**
     * A null list is ignored: the cache, the selection and both streams are left unchanged. The
     * raw list is cached and emitted, while selection runs on the visible subset with
     * updateFromServer false.
     */
    public void updateCrewTypes(ListCrewTypes crewTypes) {
        if (crewTypes != null) {
            saveCrewTypes(crewTypes);
            ListCrewTypes filtered = CrewTypeUtils.filterVisibleCrewTypes(crewTypes);
            applyCrewTypes(filtered, false);

            crewTypesChanges.onNext(crewTypes);
        }
    }


    /**
     * The old preference is read before it is overwritten, so the emitted pair holds the old and
     * new ids. A placeholder is stored as "-1", which later reads as no preference. The pair still
     * carries the placeholder's own id. crewType must be non-null.
     */
    public void selectCrewType(CrewType crewType) {

        int preferredType = getPreferredCrewGroupId();

        String typeStr = String.valueOf(crewType.getCrewTypeId());
        if (crewType instanceof FakeCrewType) {
            typeStr = "-1";
        }

        AppPrefs.putString("PreferdeCrewGroupType", typeStr);

        this.currentCrewType = crewType;

        crewTypeChanges.onNext(new Pair<Integer, Integer>(preferredType, crewType.getCrewTypeId()));
    }


    public void applyCrewTypes(ListCrewTypes crewTypes, boolean updateFromServer) {

        FakeCrewType fakeCrewType = new FakeCrewType();

        if (crewTypes != null) {

            CrewType currentType = null;
            CrewType deliveryType = null;

            List<CrewType> serverList = crewTypes.getCrewTypes();
            int preferredType = getPreferredCrewGroupId();

            if (serverList != null && !serverList.isEmpty()) {
                List<CrewType> cachedList;
                // With more than one entry, nulls are dropped, and hidden entries are dropped too
                // unless every entry is hidden. A single-entry list is copied as is, even when
                // that entry is hidden.
                if (serverList.size() > 1) {
                    cachedList = new ArrayList<>(serverList.size());

                    //Если все скрыты, то показываем все
                    boolean allHidden = allHidden(serverList);
                    for (CrewType crewType : serverList) {
                        if (crewType != null) {
                            if (!crewType.isHidden() || allHidden) {
                                cachedList.add(crewType);
                            }
                        }
                    }
                } else {
                    cachedList = new ArrayList<>(serverList);
                }

                // Selects a synthetic special-transport type only when the client may use it and
                // the raw list contains one. That path returns early and leaves acceptAnyType as
                // it was. Otherwise destinations are switched off and the general choice below
                // runs.
                if (preferredType == -100) { //-100 это особый транспорт
                    ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
                    if (clientInfo != null && clientInfo.isCanUseJaldaTo()) {
                        if (hasJaldaTo(crewTypes)) {
                            CrewType special = CrewTypeUtils.createJaldaToType();
                            JaldaToService.getInstance().setDestinationsEnabled(true);
                            selectCrewType(special);
                            return;
                        }
                    }
                    JaldaToService.getInstance().setDestinationsEnabled(false);
                } else if (preferredType != -1) {
                    //Ищем в списке не доставку, не спец тр-т
                    for (CrewType type : cachedList) {
                        if (type.getCrewTypeId().equals(preferredType)) {
                            if (!type.isJaldaTo()) {
                                if (!type.isHidden() || type.isHidden() && acceptAnyType) {
                                    if (!type.isBusType() || type.isBusType() && acceptAnyType) {
                                        if (!type.isDeliveryType() || type.isDeliveryType() && acceptAnyType) {
                                            if (!type.isPartnerType() || type.isPartnerType() && acceptAnyType) {
                                                currentType = type;
                                                CrewType selected = applyCrewGroupFilter(currentType, updateFromServer);
                                                selectCrewType(selected);

                                                acceptAnyType = false;
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }


                // While destinations are enabled, only a special-transport type at the head of the
                // filtered list is chosen; otherwise the placeholder is selected.
                if (JaldaToService.getInstance().areDestinationsEnabled()) {
                    if (cachedList.get(0).isJaldaTo()) {
                        currentType = cachedList.get(0);
                        CrewType selected = applyCrewGroupFilter(currentType, updateFromServer);
                        selectCrewType(selected);
                    } else
                        selectCrewType(fakeCrewType);
                } else {
                    // If the lowest-index regular type is the special transport, it is replaced by
                    // the synthetic type and destinations are enabled. The special-transport and
                    // delivery choices skip applyCrewGroupFilter.
                    CrewType regularType = findRegularType(cachedList);
                    deliveryType = findDeliveryType(cachedList);

                    if (regularType != null) {
                        if (!regularType.isJaldaTo()) {
                            currentType = regularType;
                            CrewType selected = applyCrewGroupFilter(currentType, updateFromServer);
                            selectCrewType(selected);
                        } else {
                            selectCrewType(CrewTypeUtils.createJaldaToType());
                            JaldaToService.getInstance().setDestinationsEnabled(true);
                        }
                    } else if (deliveryType != null) {
                        selectCrewType(deliveryType);
                    } else {
                        selectCrewType(fakeCrewType);
                    }
                }
            } else {
                // A missing or empty server list leaves only the placeholder, with destinations
                // off.
                selectCrewType(fakeCrewType);
                JaldaToService.getInstance().setDestinationsEnabled(false);
            }
        } else {
            selectCrewType(fakeCrewType);
            JaldaToService.getInstance().setDestinationsEnabled(false);
        }

        // Clears the flag, so acceptAnyType set through setAcceptAnyType applies to one run only.
        acceptAnyType = false;
    }


    /**
     * Acts only while the filter is on, and requires a current type to be set. The current type is
     * kept when the filter lists its id, when no default group is set, or when it is the allowed
     * -100 transport and a visible special-transport type exists. Otherwise the default group
     * entry is selected; a placeholder is used when the visible list is missing or empty.
     */
    public void refreshDefaultCrewType() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        if (clientInfo == null) {
            return;
        }

        boolean useFilter = clientInfo.isUseCrewGroupsFilter();
        if (!useFilter) return;

        CrewType current = getCurrentCrewType();


        List<Integer> filter = clientInfo.getCrewGroupsFilter();
        if (filter != null) {
            List<Integer> readOnly = Collections.unmodifiableList(filter);
            if (readOnly.contains(current.getCrewTypeId())) {
                return;
            }
        }


        int crewGrpId = clientInfo.getDefaultCrewGroup();
        if (crewGrpId <= 0) return;

        ListCrewTypes crewGroups = getCachedCrewTypes();
        crewGroups = CrewTypeUtils.filterVisibleCrewTypes(crewGroups);
        if (crewGroups == null) {
            FakeCrewType fakeCrewType = new FakeCrewType();
            selectCrewType(fakeCrewType);
        } else {
            List<CrewType> crewTypes = Collections.unmodifiableList(crewGroups.getCrewTypes());
            if (crewTypes.isEmpty()) {
                FakeCrewType fakeCrewType = new FakeCrewType();
                selectCrewType(fakeCrewType);
            } else {
                if (current.getCrewTypeId().intValue() == -100 && clientInfo.isCanUseJaldaTo()) {
                    for (CrewType type : crewTypes) {
                        if (type != null) {
                            if (type.isJaldaTo()) return;
                        }
                    }
                }
                boolean selected = false;
                for (CrewType type : crewTypes) {
                    if (type != null) {
                        if (type.getCrewTypeId().intValue() == crewGrpId) {
                            selectCrewType(type);
                            selected = true;
                            break;
                        }
                    }
                }
                // Without the default group in the list nothing changes and nothing is announced
                if (!selected) return;
            }
        }

        // Re-publishes the unchanged client info so subscribers react to the changed selection.
        ClientInfoManager.getInstance().getClientInfoChanges().onNext(clientInfo);
    }
}
