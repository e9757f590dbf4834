/*
 * Shows the visible cities for the user to pick from and, when location permission is granted,
 * preselects the city that contains the device location. A picked city is checked against the
 * visible list and stored as selected. Then one of three things happens: the VTM selection screen
 * opens when the city has several VTMs; a confirmation is shown when switching VTM while orders
 * exist; or the city is applied directly. At first launch, applying resolves an address near the
 * city centre or the saved map position and hands it to restartWithMessage as JSON. From the menu,
 * it resets the session and restarts through InitialActivity. The static fromMenu flag, set by the
 * start methods, picks these flows, and async work is kept in a CompositeDisposable.
 */
package ru.zenrenix.taxophone.view.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import app.map.model.ThemeColor;
import app.order.OrderProvider;
import app.transport.special.JaldaToService;
import io.reactivex.functions.Consumer;
import app.location.MapSettings;
import app.logging.Logger2;

import analytics.AnalyticsManager;
import screens.ScreenIds;
import app.geo.CityGeoUtils;
import city.CityResolver;
import settings.AppSettings;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import favorite.address.FavoriteStateReset;
import favorite.address.ShortcutBuilders;

import tellato.VtmSelector;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import ru.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.adapters.CityAdapter;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;

import startup.InitialDataLoader;

public class SelectCityActivity extends BaseActivity {


    private TopBarView topBarView;
    private RecyclerView cityRecyclerView;
    private TextView manualSelectionTitle;
    private CityAdapter cityAdapter;
    /**
     * Snapshot from getVisibleCities(true), refreshed by reloadCities; adapter click positions
     * index into it, so it must match what the adapter was last given.
     */
    private List<CityInfo> cities;
    private View progressBackground;
    private ProgressBar progressBar;

    // true when the screen is opened again after the initial city selection
    private static boolean fromMenu = false;

    /**
     * Holds the address lookup and favourite-shortcut subscriptions so onDestroy can dispose them
     * together.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_city);

        findViews();

        setHintText();

        setupTopBar();

        setupCityList();

        // The list is filled before the location request, because a location result reloads it
        // again through updateCitySelection.
        reloadCities();

        // Location is requested only when both fine and coarse permissions are granted; see
        // isLocationPermissionMissing.
        boolean locationPermissionGranted = !isLocationPermissionMissing();

        if (locationPermissionGranted) {
            requestCurrentLocation();
        }
    }

    @Override
    protected void onDestroy() {
        // The field is nulled after disposing, so the null check keeps a second pass from failing.
        if (disposables != null) { disposables.dispose(); disposables = null; }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        logScreenView();
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // The resolver's stored location is cleared before leaving, whether back comes from the
        // system or the top bar button.
        CityResolver.getInstance().clearLocation();
        super.onBackPressed();
    }

    private void requestCurrentLocation() {
        // Each location result is routed to onLocationReceived to preselect the containing city.
        requestLocationWithPermission(location -> onLocationReceived(location), true);
    }

    private void logScreenView () {

        AnalyticsManager analyticsManager = AnalyticsManager.getInstance();

        Bundle bundle = new Bundle();

        analyticsManager.setCurrentScreen(this, ScreenIds.SELECT_CITY, getClass(), bundle);
    }

    private void findViews () {

        cityRecyclerView = findViewById(R.id.select_city_recycler);
        manualSelectionTitle = findViewById(R.id.select_city_activity_manual_selection_title);

        topBarView = findViewById(R.id.select_city_activity_top_bar);


        progressBackground = findViewById(R.id.work_in_progress_background);
        progressBar = findViewById(R.id.work_in_progress_progress);
    }

    private void setupTopBar () {

        // The back button depends on the city step flag: startSelectCityAtStart sets it true and
        // startSelectCityFromMenu sets it false.
        boolean needAddBack = VtmSelector.getInstance().isCityStepDone();

        topBarView.setBackgroundType(ThemeColor.WHITE);
        topBarView.setBackBackgroundType(ThemeColor.WHITE);

        topBarView.setTitleSingleLine();
        topBarView.setShouldShowTitle(true);
        topBarView.setTitleGravity(Gravity.START);

        // setupTitle sets CENTER_HORIZONTAL gravity and calls updateViews, so the START gravity
        // set just above does not last.
        setupTitle();

        if (needAddBack) {
            topBarView.setBackButtonFlags(true,false);
            topBarView.setClickListener(v -> SelectCityActivity.this.onTopBarBackClick(v));
        } else {
            topBarView.setBackButtonFlags(false, false);
        }

        topBarView.updateViews();
    }

    private void setupCityList () {
        cityAdapter = new CityAdapter();

        final VtmSelector vtmSelector = VtmSelector.getInstance();

        // The VtmSelector instance is captured once here and reused for every click.
        cityAdapter.setOnItemClickListener(position -> SelectCityActivity.this.onCityItemClicked(vtmSelector, position));

        cityRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        cityRecyclerView.setAdapter(cityAdapter);
    }

    private void reloadCities () {
        // Display and selection checks use getVisibleCities(true), while location matching uses
        // getVisibleCities(false).
        cities = VtmSelector.getInstance().getVisibleCities(true);
        cityAdapter.setCities(cities);
        cityAdapter.notifyDataSetChanged();
    }

    private void onLocationReceived(Location location) {
        CityInfo firstIfNotSelected = null;

        VtmSelector vtmSelector = VtmSelector.getInstance();
        List<CityInfo> cities = vtmSelector.getVisibleCities(false);

        // Example: if city A contains the point but is not selected and city B contains it and is
        // selected, B is applied at once; if only A contains it, A is applied after the loop.
        for (CityInfo city : cities) {
            // A city matches when the coordinates fall in its area as given by its polygon and
            // circle.
            boolean isInside = CityGeoUtils.isInCityArea(location.getLatitude(), location.getLongitude(), city.getPolygon(), city.getCityCircle());

            if (isInside) {

                if (city.isSelected()) {
                    updateCitySelection(city);
                    return;
                }

                if (firstIfNotSelected == null) {
                    firstIfNotSelected = city;
                }
            }

        }

        // This check sits after the loop, so the first containing city that is not selected
        // is applied only when no selected city contains the point.
        if (firstIfNotSelected != null) {
            updateCitySelection(firstIfNotSelected);
        }
    }


    private void onTopBarBackClick(View v) {
        onBackPressed();
    }

    private void onCityItemClicked(VtmSelector vtmSelector, int position) {
        // The position is taken from the adapter and indexes the cities snapshot, not a fresh
        // list.
        CityInfo cityInfo = cities.get(position);
        // The instance returned by syncCityGeoId replaces the clicked one for all later steps.
        cityInfo = vtmSelector.syncCityGeoId(cityInfo);
        selectCity(cityInfo);
    }

    private void selectCity(final CityInfo cityInfo) {

        Location cityResolveLocation = CityResolver.getInstance().getLocation();

        // A stored resolver location is cleared only when the city circle has coordinates and the
        // location lies within the chosen city's bounds.
        if (cityResolveLocation != null && cityInfo != null) {
            CityInfo.Circle2 circle = cityInfo.getCityCircle();
            if (circle != null && circle.hasCoordinates()) {
                boolean cityResolveLocationInCity = CityGeoUtils.isInCityBounds(cityResolveLocation, cityInfo, false);

                if (cityResolveLocationInCity) {
                    CityResolver.getInstance().clearLocation();
                }
            }

        }

        // A city that is not in the visible list is ignored and returns early, also skipping the
        // shortcut update; a null list skips this check.
        List<CityInfo> visibleCities = VtmSelector.getInstance().getVisibleCities(true);

        if (visibleCities != null) {
            boolean contains = visibleCities.contains(cityInfo);
            if (!contains) return;
        }

        VtmSelector.getInstance().setSelectedCity(cityInfo);
        CityResolver.getInstance().setCitySelected(true);

        // Several VTMs for the city hand over to the VTM screen and finish this one; otherwise the
        // city is applied, after confirmation if needed.
        if (VtmSelector.getInstance().hasMultipleVtmsForCity()) {

            // At first launch the city is also selected in the VTM before the VTM screen opens;
            // from the menu the default VTM screen opens instead.
            if (!fromMenu) {
                VtmSelector.getInstance().selectCityInVtm(cityInfo);

                SelectVtmActivity.startSelectVtmAfterCity(this);

            } else {
                SelectVtmActivity.startSelectVtmDefault(this);
            }

            this.finish();
        } else if (cityInfo != null && cityInfo.getVtmInfo() != null && VtmSelector.getInstance().getSelectedVtmInGroup() != null
                && !cityInfo.getVtmInfo().equals(VtmSelector.getInstance().getSelectedVtmInGroup()) && OrderProvider.getInstance().getOrdersCount() > 0) {
            // Reached only when the city's VTM differs from the currently selected one and at
            // least one order exists; the city is applied only from the dialog's callback.
            showChangeVtmDialog(() -> applyCityAfterConfirm(cityInfo));
        } else {
            applyCity(cityInfo);
        }


        // ShortcutManager exists only from API 25 (N_MR1), so older devices skip the shortcut
        // refresh.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            updateDynamicShortcuts();
        }
    }

    private void applyCityAfterConfirm(CityInfo cityInfo) {
        applyCity(cityInfo);
    }

    /**
     * At first launch an address is looked up before restarting; from the menu the session is
     * reset and the app restarts through InitialActivity without a lookup.
     */
    private void applyCity(CityInfo cityInfo) {
        if (!fromMenu) {
            // The saved map position is read up front as the fallback when the city has no circle
            // coordinates.
            MapGeoPosition fix = MapSettings.getInstance().getPosition();

            if (cityInfo != null) {
                CityInfo.Circle2 circle = cityInfo.getCityCircle();
                GeoPosition position = null;

                // The city circle centre is preferred; the saved map position is used only if the
                // circle has no coordinates; with neither, an error message is shown and no lookup
                // starts.
                if (circle != null && circle.hasCoordinates()) {
                    position = new GeoPosition();
                    position.setLatitude(circle.getLatitude());
                    position.setLongitude(circle.getLongitude());

                    VtmSelector.getInstance().markUserChoseCity();

                    // The session is reset before the address lookup, so the restart that follows
                    // runs on a fresh session.
                    InitialDataLoader.getInstance().resetSession();

                    loadAddressForCity(position, cityInfo);
                } else if (fix != null && fix.withCoordinates()) {
                    position = new GeoPosition();
                    position.setLatitude(fix.getLatitude());
                    position.setLongitude(fix.getLongitude());

                    VtmSelector.getInstance().markUserChoseCity();

                    InitialDataLoader.getInstance().resetSession();

                    loadAddressForCity(position, cityInfo);
                } else {
                    showErrorMessage(R.string.dialog_about_unable_to_cancel_order_title);
                }

                // This runs after any of the three branches, including the error one.
                VtmSelector.getInstance().selectCityInVtm(cityInfo);
            }
        } else {
            VtmSelector.getInstance().selectCityInVtm(cityInfo);

            VtmSelector.getInstance().markUserChoseCity();

            InitialDataLoader.getInstance().resetSession();

            // The static fromMenu flag is left as is, so a new instance opened later keeps the
            // menu flow until a start method changes it.
            InitialActivity.startFrom(this);

            this.finish();
        }
    }

    private void loadAddressForCity(final GeoPosition pos, final CityInfo cityInfo) {
        // Without coordinates nothing happens, so the progress overlay stays hidden and no restart
        // follows.
        if (pos != null && pos.withCoordinates()) {
            showProgress();

            // The lookup runs on the io scheduler and reports on the main thread, since both
            // outcomes update views.
            Disposable addressDisposable = AppSettings.getInstance().findAddresses(pos)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            new Consumer<List<SuggestedAddress>>() {
                                @Override
                                public void accept(List<SuggestedAddress> addresses) throws Exception {
                                    SelectCityActivity.this.onAddressesLoaded(pos, cityInfo, addresses);
                                }
                            },
                            new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) {
                                    SelectCityActivity.this.onAddressLoadFailed(pos, cityInfo, throwable);
                                }
                            }
                    );


            disposables.add(addressDisposable);
        }
    }

    /**
     * The city name comes from the first available source: the address's own city, then the chosen
     * city's name, then the group's selected city, else an empty string.
     */
    private void proceedWithAddress(SuggestedAddress address, CityInfo cityInfo) {
        String summary;

        boolean hasCity = address.getCity() != null && !address.getCity().isEmpty();

        if (hasCity) {
            AddressBeforeCreating addressBeforeCreating = new AddressBeforeCreating(address);
            // The address is serialized with Gson and the JSON string is what restartWithMessage
            // receives.
            summary = new Gson().toJson(addressBeforeCreating);
        } else if ((cityInfo != null) && (cityInfo.getName() != null && !cityInfo.getName().isEmpty())) {
            AddressBeforeCreating addressBeforeCreating = new AddressBeforeCreating(address);
            addressBeforeCreating.setCity(cityInfo.getName());
            summary = new Gson().toJson(addressBeforeCreating);
        } else {
            CityInfo selected = VtmSelector.getInstance().getSelectedCityInGroup();
            AddressBeforeCreating addressBeforeCreating = new AddressBeforeCreating(address);
            if (selected != null) {
                addressBeforeCreating.setCity(selected.getName());
            } else {
                addressBeforeCreating.setCity("");
            }
            summary = new Gson().toJson(addressBeforeCreating);
        }

        restartWithMessage(summary);
    }

    /**
     * Only the first suggestion is used; a null or empty result falls back to a placeholder
     * address labelled as coordinates only, placed at the looked-up position.
     */
    private void onAddressesLoaded(GeoPosition pos, CityInfo cityInfo, List<SuggestedAddress> addresses) {
        hideProgress();

        SuggestedAddress address = null;

        if (addresses != null && !addresses.isEmpty()) {
            address = addresses.get(0);
        }

        if (address == null) {
            address = new SuggestedAddress(TaxophoneApplication.instance().getString(R.string.address_view_only_coordinates));
            address.setLatitude(pos.getLatitude());
            address.setLongitude(pos.getLongitude());
        }

        proceedWithAddress(address, cityInfo);
    }

    /**
     * Nothing is published when shortcuts are disabled or destinations are enabled; otherwise
     * favourites are loaded asynchronously and passed to publishShortcuts, and errors are only
     * logged.
     */
    private void updateDynamicShortcuts() {
        OrderProvider session = OrderProvider.getInstance();
        boolean enabled = session.isShortcutsEnabled();

        if (!enabled) return;

        if (JaldaToService.getInstance().areDestinationsEnabled()) {
            return;
        }


        final ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);

        // The list is created empty here and filled inside the callback on the main thread.
        final List<ShortcutInfo> shortcuts = new ArrayList<>();

        final SavedAddressesProvider savedAddressesProvider = SavedAddressesProvider.getInstance();

        Disposable addressLoadSubscription = savedAddressesProvider.loadFavoriteSuggestions()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Consumer<List<HistoryAddress>>() {
                            @Override
                            public void accept(List<HistoryAddress> addresses) throws Exception {
                                SelectCityActivity.this.publishShortcuts(savedAddressesProvider, shortcuts, shortcutManager, addresses);
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                Logger2.getInstance().logException(throwable);
                            }
                        }
                );

        disposables.add(addressLoadSubscription);
    }

    private void setupTitle () {

        if (topBarView != null) {
            String title = getString(R.string.activity_select_city_title);

            topBarView.setTitle(title);
            topBarView.setTitleGravity(Gravity.CENTER_HORIZONTAL);
            topBarView.updateViews();
        }
    }

    /**
     * The failure path builds the same coordinates-only placeholder as an empty result, so the
     * flow still continues to proceedWithAddress.
     */
    private void onAddressLoadFailed(GeoPosition pos, CityInfo cityInfo, Throwable throwable) {

        SuggestedAddress address = new SuggestedAddress(TaxophoneApplication.instance().getString(R.string.address_view_only_coordinates));
        address.setLatitude(pos.getLatitude());
        address.setLongitude(pos.getLongitude());

        proceedWithAddress(address, cityInfo);
        // The progress overlay is hidden only after proceedWithAddress has run.
        hideProgress();

        Logger2.getInstance().logException(throwable);
    }

    /**
     * A location match is stored as the selected city, in all VTMs, only in the menu flow; in both
     * flows the list is reloaded.
     */
    private void updateCitySelection(CityInfo cityInfo) {
        if (cityInfo != null) {

            if (fromMenu) {
                VtmSelector vtmSelector = VtmSelector.getInstance();
                vtmSelector.setSelectedCity(cityInfo);
                vtmSelector.selectCityInAllVtms(cityInfo);
            }

            reloadCities();
        }
    }

    private void showProgress() {
        progressBackground.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        progressBackground.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    private boolean isLocationPermissionMissing () {

        // Permission counts as missing if either one is not granted; both are needed for the
        // location request in onCreate.
        boolean fineLocationPermissionProvided = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarseLocationPermissionProvided = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        boolean noLocationPermissions = !fineLocationPermissionProvided || !coarseLocationPermissionProvided;

        return noLocationPermissions;
    }

    public static void startSelectCity(Context context) {
        // The static flag must be set before the activity starts, because onCreate and the
        // selection flow read it.
        fromMenu = true;

        Intent intent = new Intent(context, SelectCityActivity.class);

        context.startActivity(intent);
    }

    public static void startSelectCityFromMenu(Context context) {
        fromMenu = true;

        // Clearing the city step makes setupTopBar leave out the back button.
        VtmSelector.getInstance().setCityStepDone(false);

        Intent intent = new Intent(context, SelectCityActivity.class);

        context.startActivity(intent);
    }

    public static void startSelectCityAtStart(Context context) {
        fromMenu = false;

        // Any earlier resolver selection is reset and the city step is marked done before the
        // first-launch screen opens.
        CityResolver.getInstance().resetSelection();

        VtmSelector.getInstance().setCityStepDone(true);

        Intent intent = new Intent(context, SelectCityActivity.class);

        context.startActivity(intent);
    }

    private void setHintText() {
        if (manualSelectionTitle != null) {
            manualSelectionTitle.setText(R.string.select_city_manual_hint);
        }
    }

    /**
     * Favourites are filtered to the selected city and sorted by the last-trip-date comparator,
     * and up to five named ones become shortcuts that replace all dynamic shortcuts. For example,
     * seven named addresses give the first five after sorting. A null or empty list only removes
     * existing shortcuts.
     */
    private void publishShortcuts(SavedAddressesProvider savedAddressesProvider, List<ShortcutInfo> shortcuts, ShortcutManager shortcutManager, List<HistoryAddress> addresses) {
        if (addresses != null && !addresses.isEmpty()) {

            CityInfo selectedCity = VtmSelector.getInstance().getSelectedCity();

            List<HistoryAddress> local;
            local = savedAddressesProvider.filterByCity(addresses, selectedCity);

            Collections.sort(local, new HistoryAddress.LastTripDateComparator());

            for (HistoryAddress anAddress : local) {
                String name = anAddress.getName();

                boolean nameExists = name != null && !name.isEmpty();

                // Addresses without a name are skipped and do not count toward the limit of five.
                if (nameExists) {

                    if (shortcuts.size() < 5) {
                        FavoriteStateReset.resetFavoriteState();

                        // The shortcut ID is the address ID as a string, while the launch intent
                        // receives its int value.
                        ShortcutInfo info = ShortcutBuilders.createShortcutBuilder(this, anAddress.getId() + "")
                                .setShortLabel(name)
                                .setIcon(Icon.createWithResource(this, R.drawable.ic_bookmark))
                                .setIntent(createFavoriteIntent(anAddress.getId().intValue())).build();

                        shortcuts.add(info);
                    }
                }
            }
            // Existing dynamic shortcuts are removed before the new set is applied.
            shortcutManager.removeAllDynamicShortcuts();
            shortcutManager.setDynamicShortcuts(shortcuts);
        } else {
            shortcutManager.removeAllDynamicShortcuts();
        }
    }
}
