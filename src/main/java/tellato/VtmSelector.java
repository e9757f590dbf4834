/*
 * Holds the app-wide choice of a city and a company (VtmInfo) within a loaded company group
 * (GarlaVexInfo), as a lazily created singleton. loadGroupInfo fetches the group and persists it,
 * falling back to the stored copy on failure. It then hands the group to SelectionRestorer and
 * checks the selected company's key, and the queries afterwards walk the in-memory group. The
 * selection lives as selected flags on the CityInfo and VtmInfo objects inside the group, saved
 * through VtmSelectionStore. The separate selectedCity and selectedVtm fields and the step flags
 * are plain setter-backed state. Selecting a company emits it on the analytics subject.
 */
package tellato;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.Single;
import app.format.CollectionUtils;

import app.network2.RouterApiClient;

import app.garlavex.SelectionRestorer;
import app.garlavex.GarlaVexLoader;
import app.garlavex.GarlaVexSelector;
import app.garlavex.GarlaVexStorage;
import app.garlavex.VtmSelectionStore;



import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.GarlaVexInfo;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;

public class VtmSelector {

    /**
     * Common base for selection errors. Being an IOException, it can be thrown from the map step
     * in loadGroupInfo and reaches subscribers as the Completable's error.
     */
    public static class VtmSelectorException extends IOException {}

    /** The server knows no company by the selected key (code 4). */
    public static class VtmKeyMissingException extends VtmSelectorException {}

    private static VtmSelector instance;

    /**
     * Setter-backed choices kept apart from the selected flags inside groupInfo, which the InGroup
     * getters read. selectedVtm is also set by selectCityInVtm.
     */
    private CityInfo selectedCity;
    private VtmInfo selectedVtm;
    /**
     * Null until loadGroupInfo stores a group; while it is null, most lookups below return null,
     * empty lists, an empty name or false.
     */
    private GarlaVexInfo groupInfo;
    /**
     * No logic in this class reads cityLocked or the three step and load flags apart from their
     * getters. userChoseCity is only ever set to true here and feeds shouldAutoSelectCity.
     */
    private boolean cityLocked;
    private boolean cityStepDone;
    private boolean vtmStepDone;
    private boolean cityListLoaded;
    private boolean userChoseCity;

    /**
     * Receives each company that selectVtm or selectVtmAndTrack marks as selected; as a
     * PublishSubject it gives late subscribers no earlier values.
     */
    private final PublishSubject analytics = PublishSubject.create();

    /**
     * Returns true only when a company still has to be chosen by hand. Candidates are the
     * companies showing the selectedCity field's city, or all unique companies when that field is
     * null. Two cases select the candidate and give false: exactly one candidate with no company
     * flagged, or one candidate with no city flagged and exactly one visible city. In both, the
     * city (if any) is first marked across the group. Otherwise the result is true when no company
     * is flagged: city X served by A and B, with nothing flagged, gives true.
     */
    public boolean handleAutoSelection() {
        CityInfo selectedCity = getSelectedCity();
        List<VtmInfo> findedVtms = null;

        if (selectedCity != null) {
            findedVtms = getVtmsContainingCity(selectedCity);
        } else {
            findedVtms = getUniqueVtms();
        }

        final int FIRST_ZONE = 0;

        if (findedVtms.size() == 1 && getSelectedVtmInGroup() == null) {
            if (selectedCity != null) {
                selectCityInAllVtms(selectedCity);
            }
        } else if (findedVtms.size() == 1 && getSelectedCityInGroup() == null && getVisibleCities(true).size() == 1) {
            if (selectedCity != null) {
                selectCityInAllVtms(selectedCity);
            }
        } else if (getSelectedVtmInGroup() == null) {
            return true;
        } else {
            return false;
        }

        // Reached only from the first two branches, where the candidate list holds exactly one
        // company.
        selectVtm(findedVtms.get(FIRST_ZONE));
        return false;
    }

    private static Boolean pingServerWithLog() {
        return GarlaVexLoader.isServerReachable(true);
    }

    private static Boolean pingServerWithoutLog() {
        return GarlaVexLoader.isServerReachable(false);
    }

    /**
     * The error itself is dropped. The result is the stored copy, or null when none was saved,
     * which loadGroupInfo turns back into the original error.
     */
    private GarlaVexInfo onLoadError(Throwable throwable) {
        return loadCachedGroupInfo();
    }

    /**
     * The field is set before restoreSelection and before validateKey runs, because validateKey
     * reads the selection from the field rather than from its argument.
     */
    private GarlaVexInfo storeGroupInfo(GarlaVexInfo groupInfo) {
        this.groupInfo = groupInfo;
        SelectionRestorer.restoreSelection(this.groupInfo);
        return groupInfo;
    }

    /**
     * A group with no selected company passes unchanged; only a selected company whose key is null
     * or empty fails.
     */
    private GarlaVexInfo validateKey(GarlaVexInfo groupInfo) throws VtmKeyMissingException {
        final VtmInfo selectedVtm = getSelectedVtmInGroup();

        if (selectedVtm != null && (selectedVtm.getKey() == null || selectedVtm.getKey().isEmpty())) {
            throw new VtmKeyMissingException();
        }

        return groupInfo;
    }

    /**
     * Stored under the key read from the virtual_services_list_key string resource, the same key
     * loadCachedGroupInfo reads back.
     */
    private void persistGroupInfo(GarlaVexInfo groupInfo) {
        if (groupInfo != null) {
            GarlaVexStorage.saveGarlaVex(groupInfo, getListKey());
        }
    }

    private String getListKey() {
        return TaxophoneApplication.instance().getString(R.string.virtual_services_list_key);
    }

    public static VtmSelector getInstance() {
        if (instance == null) {
            instance = new VtmSelector();
        }
        return instance;
    }

    /**
     * Returns the first index whose element equals city. When none does, 0 is returned as well, so
     * the result alone cannot tell a miss from the first slot.
     */
    private int indexOfCity(CityInfo city, List<CityInfo> areas) {
        final int FIRST_PLACE = 0;

        final int size = areas.size();

        for (int i = 0; i < size; i++) {
            if (areas.get(i).equals(city)) {
                return i;
            }
        }

        return FIRST_PLACE;
    }

    private GarlaVexInfo loadCachedGroupInfo() {
        return GarlaVexStorage.loadGarlaVex(getListKey());
    }

    /**
     * Scans the raw list in order, so with duplicates the first matching entry wins. Returns null
     * when there is no group, no list or no match.
     */
    public VtmInfo findVtmByKey(String key) {
        if (groupInfo != null) {
            if (groupInfo.getVtmList() != null) {
                for (VtmInfo vtm : groupInfo.getVtmList()) {
                    if (vtm != null && vtm.getKey().equals(key)) {
                        return vtm;
                    }
                }
            }
        }
        return null;
    }

    public PublishSubject getAnalytics() {
        return analytics;
    }

    /**
     * Same scan as findVtmByKey, but a miss yields an empty string instead of null.
     */
    public String getCompanyNameByKey(String key) {
        if (groupInfo != null) {
            if (groupInfo.getVtmList() != null) {
                for (VtmInfo vtm : groupInfo.getVtmList()) {
                    if (vtm != null && vtm.getKey().equals(key)) {
                        return vtm.getCompanyName();
                    }
                }
            }
        }
        return "";
    }

    public GarlaVexInfo getGroupInfo() {
        return groupInfo;
    }

    /**
     * Delegates the matching to GarlaVexSelector, giving it the de-duplicated company list.
     */
    public List<VtmInfo> getVtmsForCity(CityInfo city) {
        return GarlaVexSelector.findVtmsForCity(city, getUniqueVtms());
    }

    /**
     * Matches by CityInfo equality and counts only visible cities; each company is added once and
     * the group's order is kept. A null city or a missing group gives an empty list, never null.
     */
    public List<VtmInfo> getVtmsContainingCity(CityInfo city) {

        final List<VtmInfo> foundedVtms = new ArrayList<>();

        if (city == null) {
            return foundedVtms;
        }

        if (groupInfo != null) {
            if (groupInfo.getVtmList() != null) {

                for (VtmInfo vtm : groupInfo.getVtmList()) {
                    if (vtm != null && vtm.getCities() != null) {
                        for (CityInfo cityInfo : vtm.getCities()) {
                            if (cityInfo.equals(city) && cityInfo.isVisible()) {
                                if (!foundedVtms.contains(vtm)) {
                                    foundedVtms.add(vtm);
                                }
                            }
                        }
                    }
                }

            }
        }
        return foundedVtms;
    }

    /**
     * Reads the availability flag on the RouterApiClient singleton, the same flag that
     * setFeatureEnabled and enableAndGetResult write.
     */
    public boolean isFeatureEnabled() {
        return RouterApiClient.getInstance().isServerAvailable();
    }

    public boolean hasVisibleCities() {
        return !getVisibleCities(true).isEmpty();
    }

    /**
     * All three conditions must hold. The store asks for a company choice, markUserChoseCity has
     * not been called, and hasDuplicateCityNames finds the selected city in several companies (or,
     * with no city selected, there are several companies).
     */
    public boolean shouldAutoSelectCity() {
        return VtmSelectionStore.isCompanyChoosingRequired() && !userChoseCity && hasDuplicateCityNames();
    }

    /**
     * With no selected city, this is true only for exactly one unique company. Otherwise each
     * company is counted once if any of its cities, visible or not, equals the selected one. A
     * selected city X listed by A and B gives 2, so the result is false.
     */
    public boolean hasSingleVtmForSelectedCity() {
        final List<VtmInfo> unique = Collections.unmodifiableList(getUniqueVtms());

        final List<VtmInfo> vtmsWithCity = new ArrayList<>();

        final CityInfo city = getSelectedCityInGroup();

        if (city == null) {
            return unique.size() == 1;
        }

        for (VtmInfo vtm : unique) {
            if (vtm != null && vtm.getCities() != null) {
                for (CityInfo vtmCity : vtm.getCities()) {
                    if (vtmCity != null && vtmCity.equals(city)) {
                        vtmsWithCity.add(vtm);
                        break;
                    }
                }
            }
        }

        return vtmsWithCity.size() == 1;
    }

    public boolean isCityStepDone() {
        return cityStepDone;
    }

    public boolean isVtmStepDone() {
        return vtmStepDone;
    }

    public boolean isCityListLoaded() {
        return cityListLoaded;
    }

    /**
     * Unlike getVtmsContainingCity, this compares trimmed names rather than CityInfo equality, and
     * it ignores visibility. With city "X" selected, companies listing "X" and "X " count as two,
     * so the result is true.
     */
    public boolean hasDuplicateCityNames() {
        List<VtmInfo> taxationServices = getInstance().getUniqueVtms();

        CityInfo city = getSelectedCityInGroup();
        // Если город не выбран или таксопарков не больше одного, решает только их количество
        if (city == null || taxationServices == null || taxationServices.size() <= 1) {
            return taxationServices != null && taxationServices.size() > 1;
        }

        // Находим таксопарки, которые содержат выбранный город
        List<VtmInfo> vtmsWithCity = new ArrayList<>();

        for (VtmInfo vtm : taxationServices) {
            if (vtm == null) {
                continue;
            }

            List<CityInfo> vtmCities = vtm.getCities();
            if (vtmCities == null || vtmCities.isEmpty()) {
                continue;
            }

            // Проверяем, есть ли в таксопарке город с таким же названием
            for (CityInfo vtmCity : vtmCities) {
                if (vtmCity == null) {
                    continue;
                }

                // Сравниваем по имени без пробелов по краям
                if (vtmCity.getName() != null && city.getName() != null) {
                    String vtmCityName = vtmCity.getName().trim();
                    String selectedCityName = city.getName().trim();

                    if (vtmCityName.equals(selectedCityName)) {
                        vtmsWithCity.add(vtm);
                        break; // Таксопарк уже найден, переходим к следующему
                    }
                }
            }
        }

        // Возвращаем true, если найдено больше одного таксопарка с таким городом
        return vtmsWithCity.size() > 1;
    }

    public boolean hasVtms() {
        return !getUniqueVtms().isEmpty();
    }

    // Загружает группу, сохраняет её, при ошибке берёт сохранённую копию и проверяет ключ выбранного таксопарка
    public Completable loadGroupInfo(boolean forceReload) {
        // Without forceReload and with a group already in memory, nothing is fetched and the
        // Completable completes at once. Only a freshly fetched group is persisted, since
        // doOnSuccess sits before the fallback. If the fetch callable returns null, the Maybe
        // completes empty, so no group is stored or validated. Nothing runs until the result is
        // subscribed.
        if(forceReload || groupInfo == null) {
            return Maybe.fromCallable(GarlaVexLoader::fetchGarlaVex)
                    .doOnSuccess((info) -> persistGroupInfo((GarlaVexInfo) info))
                    .onErrorResumeNext((throwable) -> {
                        final GarlaVexInfo cached = onLoadError((Throwable) throwable);
                        // With no stored copy, the original fetch error is passed on unchanged.
                        return cached != null ? Maybe.just(cached) : Maybe.error((Throwable) throwable);
                    })
                    .map(o -> storeGroupInfo((GarlaVexInfo) o))
                    .map(o -> validateKey((GarlaVexInfo) o)).ignoreElement();
        } else {
            return Observable.empty().ignoreElements();
        }
    }

    /**
     * Clears VtmSelectionStore's restart flag, the one that trackCityChanged sets and
     * isTrackingEnabled reads.
     */
    public void trackCityListOpened() {
        VtmSelectionStore.clearRestartFlag();
    }

    /**
     * Clears the saved company key that getSessionToken returns.
     */
    public void trackCityListClosed() {
        VtmSelectionStore.clearSavedVtmKey();
    }

    /**
     * Clears the saved city name that getCurrentVtmKey returns.
     */
    public void trackCitySelected() {
        VtmSelectionStore.clearSavedCityName();
    }

    public void setFeatureEnabled(boolean enabled) {
        RouterApiClient.getInstance().setServerAvailable(enabled);
    }

    public void markUserChoseCity() {
        userChoseCity = true;
    }

    public void setSelectedCity(CityInfo city) {
        selectedCity = city;
    }

    public void setSelectedVtm(VtmInfo vtm) {
        selectedVtm = vtm;
    }

    public void trackCityChanged() {
        VtmSelectionStore.setRestartNeeded();
    }

    /**
     * Walks every company's cities in list order, clearing each flag until it reaches the first
     * city that isTheSameGeoObject as city. That city is marked and saved to the store, and the
     * walk stops, so later entries keep their old flags. Example: A lists X then Y and B lists Y;
     * selecting Y clears A's X, marks A's Y and leaves B's Y untouched. With no match, every city
     * visited is cleared.
     */
    public void selectCityInAllVtms(CityInfo city) {
        if(groupInfo != null && groupInfo.getVtmList() != null) {
            for (VtmInfo vtm : groupInfo.getVtmList()) {
                if(vtm != null && vtm.getCities() != null) {
                    for (CityInfo areaInfo : vtm.getCities()) {

                        if (areaInfo == null) {
                            continue;
                        }

                        if (areaInfo.isTheSameGeoObject(city)) {
                            areaInfo.setSelected(true);
                            VtmSelectionStore.saveCity(areaInfo);

                            return;
                        }
                        areaInfo.setSelected(false);
                    }
                }
            }
        }
    }

    /**
     * Same walk as selectCityInAllVtms, but it saves with saveCityCommit and records the owning
     * company in selectedVtm. The company's own selected flag is not touched.
     */
    public void selectCityInVtm(CityInfo city) {
        if(groupInfo != null && groupInfo.getVtmList() != null) {
            for (VtmInfo vtm : groupInfo.getVtmList()) {
                if (vtm != null && vtm.getCities() != null) {
                    for (CityInfo areaInfo : vtm.getCities()) {

                        if (areaInfo == null) {
                            continue;
                        }

                        if (areaInfo.isTheSameGeoObject(city)) {
                            areaInfo.setSelected(true);
                            VtmSelectionStore.saveCityCommit(areaInfo);
                            selectedVtm = vtm;
                            return;
                        }
                        areaInfo.setSelected(false);
                    }
                }
            }
        }
    }

    public boolean hasMultipleVisibleCities() {
        return getVisibleCities(true).size() > 1;
    }

    /**
     * Uses the city flagged in the group, not the selectedCity field. With no such city the list
     * is empty and nothing is selected.
     */
    public void autoSelectSingleVtmForCity() {
        final List<VtmInfo> vtmsWithCity = getVtmsContainingCity(getSelectedCityInGroup());

        if (vtmsWithCity.size() == 1) {
            selectVtm(vtmsWithCity.get(0));
        }
    }

    /**
     * The flag is set when this method is called, while the ping runs only when the returned
     * Single is subscribed.
     */
    public Single enableAndGetResult() {
        setFeatureEnabled(true);
        return Single.fromCallable(VtmSelector::pingServerWithLog);
    }

    public void selectVtmByKey(String key) {
        final VtmInfo vtm = findVtmByKey(key);
        if (vtm != null) {
            selectVtm(vtm);
        }
    }

    /**
     * Pings without logging and, unlike enableAndGetResult, leaves the feature flag as it is.
     */
    public Single getDisabledResult() {
        return Single.fromCallable(VtmSelector::pingServerWithoutLog);
    }

    /**
     * Every entry equal to vtm is marked, saved and emitted, since the loop continues after a
     * match; all others are cleared. Passing null clears every company and emits nothing.
     */
    public void selectVtm(VtmInfo vtm) {
        if(groupInfo != null && groupInfo.getVtmList() != null) {
            for (VtmInfo vtmInfo : groupInfo.getVtmList()) {
                if (vtmInfo != null) {
                    if (vtmInfo.equals(vtm)) {
                        vtmInfo.setSelected(true);
                        VtmSelectionStore.saveVtm(vtmInfo);

                        analytics.onNext(vtmInfo);

                        continue;
                    }
                    vtmInfo.setSelected(false);
                }
            }
        }
    }

    /**
     * Works through the singleton rather than this, passing null to the city walk and to
     * selectVtm, which then deselects every company.
     */
    public void resetSelection() {
        VtmSelector.getInstance().selectCityInAllVtms(null);
        VtmSelector.getInstance().selectVtm(null);
    }

    /**
     * Identical to selectVtm except that the store write uses saveVtmCommit.
     */
    public void selectVtmAndTrack(VtmInfo vtm) {
        if(groupInfo != null && groupInfo.getVtmList() != null) {
            for (VtmInfo vtmInfo : groupInfo.getVtmList()) {
                if (vtmInfo != null) {
                    if (vtmInfo.equals(vtm)) {
                        vtmInfo.setSelected(true);
                        VtmSelectionStore.saveVtmCommit(vtmInfo);

                        analytics.onNext(vtmInfo);
                        continue;
                    }
                    vtmInfo.setSelected(false);
                }
            }
        }
    }

    // Возвращает видимые города всех загруженных таксопарков.
    // При onlyUnique повторы убираются: остаётся город с меньшей позицией, отметка выбора ставится по выбранному городу.
    public List<CityInfo> getVisibleCities(boolean onlyUnique) {
        final List<CityInfo> cities = new ArrayList<>();
        // Read before the loop, since the setSelected calls below change which city
        // getSelectedCityInGroup would find.
        final CityInfo currentCity = getSelectedCityInGroup();

        if (groupInfo != null && groupInfo.getVtmList() != null) {
            for (VtmInfo vtm : groupInfo.getVtmList()) {
                if (vtm != null && vtm.getCities() != null) {
                    for (CityInfo city : vtm.getCities()) {
                        if (city != null && city.isVisible()) {
                            cities.add(city);
                        }
                    }
                }
            }
        } else {
            return cities;
        }

        // Full mode keeps duplicates and, like unique mode, sorts by CityInfo.PositionComparator.
        if (!onlyUnique || cities.isEmpty()) {
            Collections.sort(cities, new CityInfo.PositionComparator());
            return cities;
        }

        final List<CityInfo> uniqueCities = new ArrayList<>();
        CityInfo existingCity;
        int unicalCityPosition;
        int size = cities.size();

        for (int i = 0; i < size; i++) {
            boolean isSelected;
            final CityInfo iterationCity = cities.get(i);
            // De-duplication uses CityInfo equality, and these flags are written onto the group's
            // own objects. Example: A lists city X at position 3 and B lists it at position 1. A's
            // entry is kept first, then B's lower position replaces it and B's entry gets the
            // selected flag. A's entry keeps the flag it was given when it was added.
            if (!uniqueCities.contains(iterationCity)) {

                uniqueCities.add(iterationCity);
                isSelected = currentCity != null && currentCity.getGeoObjectId() == iterationCity.getGeoObjectId();
                iterationCity.setSelected(isSelected);

            } else {

                existingCity = CollectionUtils.findEqual(uniqueCities, iterationCity);

                if (existingCity == null) {
                    continue;
                }

                unicalCityPosition = existingCity.getPosition();

                if (iterationCity.getPosition() < unicalCityPosition) {
                    final int index = indexOfCity(existingCity, uniqueCities);
                    uniqueCities.set(index, iterationCity);
                    isSelected = currentCity != null && currentCity.getGeoObjectId() == iterationCity.getGeoObjectId();
                    iterationCity.setSelected(isSelected);
                }

            }
        }

        Collections.sort(uniqueCities, new CityInfo.PositionComparator());
        return uniqueCities;
    }

    public void setCityLocked(boolean cityLocked) {
        this.cityLocked = cityLocked;
    }

    /**
     * Removes repeats by equality while keeping first-seen order, and returns an empty list, never
     * null, when there is no group.
     */
    public List<VtmInfo> getUniqueVtms() {
        final List<VtmInfo> uniqueVtmInfos = new ArrayList<>();

        if (groupInfo != null && groupInfo.getVtmList() != null) {
            for (VtmInfo vtm : groupInfo.getVtmList()) {
                if (vtm != null && !uniqueVtmInfos.contains(vtm)) {
                    uniqueVtmInfos.add(vtm);
                }
            }
        }
        return uniqueVtmInfos;
    }

    public void setCityStepDone(boolean cityStepDone) {
        this.cityStepDone = cityStepDone;
    }

    /**
     * Returns the group's own list object, so changes to it change the group. Returns null when no
     * company with that key has a city list.
     */
    public List<CityInfo> getCitiesOfVtm(String vtmInfoId) {
        if (groupInfo != null) {
            if (groupInfo.getVtmList() != null) {
                for (VtmInfo vtm : groupInfo.getVtmList()) {
                    if (vtm != null && vtm.getCities() != null && vtm.getKey().equals(vtmInfoId)) {
                        return vtm.getCities();
                    }
                }
            }
        }
        return null;
    }

    public void setVtmStepDone(boolean vtmStepDone) {
        this.vtmStepDone = vtmStepDone;
    }

    public CityInfo getSelectedCity() {
        return selectedCity;
    }

    public void setCityListLoaded(boolean cityListLoaded) {
        this.cityListLoaded = cityListLoaded;
    }

    public VtmInfo getSelectedVtm() {
        return selectedVtm;
    }

    public boolean isGroupInfoMissing() {
        return groupInfo == null;
    }

    public boolean isCityLocked() {
        return cityLocked;
    }

    // Возвращает true, если видимых городов больше одного и ни один из них не выбран.
    // Если видимый город единственный и ничего не выбрано, он запоминается как выбранный.
    public boolean shouldSkipCityStep() {
        // getVisibleCities also rewrites the selected flags of the kept cities before the checks.
        // A single unselected city is written only to the selectedCity field, not to the group
        // flags, so getSelectedCityInGroup still sees no city afterwards.
        final List<CityInfo> visibleCities = getVisibleCities(true);
        final int size = visibleCities.size();

        if (size <= 1) {
            if (size == 1 && getSelectedCityInGroup() == null) {
                setSelectedCity(visibleCities.get(0));
            }
            return false;
        }

        return getSelectedCityInGroup() == null;
    }

    /**
     * Returns the company key saved in VtmSelectionStore.
     */
    public String getSessionToken() {
        return VtmSelectionStore.getSavedVtmKey();
    }

    /**
     * Uses the selectedCity field; when it is null, getVtmsContainingCity returns an empty list,
     * so the answer is false.
     */
    public boolean hasMultipleVtmsForCity() {
        final CityInfo city = getSelectedCity();
        return getVtmsContainingCity(city).size() > 1;
    }

    public boolean isTrackingEnabled() {
        return VtmSelectionStore.isRestartNeeded();
    }

    /**
     * Marks each visible city, duplicates included, as selected exactly when its geoObjectId
     * matches the given city's. A null city leaves all flags as they are.
     */
    public void syncCityFlags(CityInfo city) {
        final List<CityInfo> cities = getInstance().getVisibleCities(false);

        if (city != null) {
            for (CityInfo info : cities) {
                info.setSelected(info.getGeoObjectId() == city.getGeoObjectId());
            }
        }
    }

    /**
     * Returns the city name saved in VtmSelectionStore.
     */
    public String getCurrentVtmKey() {
        return VtmSelectionStore.getSavedCityName();
    }

    /**
     * Copies the geoObjectId from the first city of the selected company that equals the given
     * one, and marks the given object as selected. It returns that same object, unchanged when no
     * company is selected or nothing matches.
     */
    public CityInfo syncCityGeoId(CityInfo city) {
        final VtmInfo vtm = VtmSelector.getInstance().getSelectedVtmInGroup();

        if (vtm == null) {
            return city;
        }

        for (CityInfo cityInList : vtm.getCities()) {
            if (cityInList.equals(city)) {
                city.setGeoObjectId(cityInList.getGeoObjectId());
                city.setSelected(true);
                break;
            }
        }

        return city;
    }

    /**
     * Returns the first flagged city in group order; since one city can appear under several
     * companies, it may belong to any of them.
     */
    public CityInfo getSelectedCityInGroup() {
        CityInfo city = null;
        if (groupInfo != null) {
            if (groupInfo.getVtmList() != null) {
                for (VtmInfo vtm : groupInfo.getVtmList()) {
                    if (vtm != null && vtm.getCities() != null) {
                        for (CityInfo cityInfo : vtm.getCities()) {
                            if (cityInfo != null && cityInfo.isSelected()) {
                                return cityInfo;
                            }
                        }
                    }
                }
            }
        }
        return city;
    }

    /**
     * Like getSelectedCityInGroup, but searches only the company flagged as selected.
     */
    public CityInfo getSelectedCityOfSelectedVtm() {
        CityInfo city = null;
        final VtmInfo selectedVtm = VtmSelector.getInstance().getSelectedVtmInGroup();

        if (selectedVtm != null) {
            if (selectedVtm.getCities() != null) {
                for (CityInfo cityInfo : selectedVtm.getCities()) {
                    if (cityInfo != null && cityInfo.isSelected()) {
                        return cityInfo;
                    }
                }
            }
        }
        return city;
    }

    public VtmInfo getSelectedVtmInGroup() {
        return GarlaVexSelector.findSelectedVtm(groupInfo);
    }

    /** The keys of the group's other companies, comma-separated (their orders are not asked for), or null. */
    public String getDisabledVtms() {
        // Example: companies A (selected), B and C give "B,C". A company listed twice adds its key
        // twice, and with no unselected company that has a key the result is null.
        List<String> keys = new ArrayList<>();
        if (groupInfo != null && groupInfo.getVtmList() != null) {
            for (VtmInfo vtm : groupInfo.getVtmList()) {
                if (vtm != null && !vtm.isSelected() && vtm.getKey() != null) {
                    keys.add(vtm.getKey());
                }
            }
        }
        return keys.isEmpty() ? null : String.join(",", keys);
    }

    public String getSelectedVtmKey() {
        // Returns null when no company in the group is flagged as selected.
        if (getSelectedVtmInGroup() != null) {
            return getSelectedVtmInGroup().getKey();
        }
        return null;
    }

}
