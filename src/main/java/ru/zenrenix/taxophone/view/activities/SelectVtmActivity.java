/*
 * Lists VtmInfo entries for one city and lets the user pick one, writing the choice into the
 * shared VtmSelector singleton. onCreate binds views and fills the list through loadVtms. A row
 * tap is delayed by 150 ms and then runs onVtmPicked, which stores the VTM and its matching city,
 * reloads the list and may reverse-geocode the city circle into addressJson. The select button
 * passes addressJson to BradaDexActivity and finishes. The static starters set skipCircleZoom and
 * the selector's step flag before launch, and back navigation reads that flag.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import io.reactivex.disposables.Disposable;

import java.util.Collections;
import java.util.List;

import tellato.VtmSelector;
import app.logging.Logger2;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import ru.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import ru.zenrenix.taxophone.view.activities.base.ConnectivityActivity;
import ru.zenrenix.taxophone.view.adapters.VtmListAdapter;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

import app.map.model.ThemeColor;
import app.format.PhoneUtils;
import company.TaxiCompanyProvider;
import analytics.AnalyticsManager;
import screens.ScreenIds;
import city.CityResolver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import settings.AppSettings;
import push.PushProvider;
import callbacks.NetworkErrorCallback;

public class SelectVtmActivity extends ConnectivityActivity implements NetworkErrorCallback
{
  private ProgressBar progressBar;
  private View progressBackground;
  private Button selectButton;
  private VtmListAdapter vtmAdapter;
  /**
   * Raw list of VtmInfo, replaced on every loadVtms call; the same list goes to the adapter, so a
   * clicked row position indexes straight into it.
   */
  private List vtms = Collections.emptyList();
  private VtmInfo selectedVtm;
  /**
   * Becomes true after a row pick; while false, the select button re-applies the group's VTM found
   * by indexOfSelectedVtm.
   */
  private boolean userSelected;
  /**
   * Gson JSON of an AddressBeforeCreating; stays null unless a geocode result carries a non-empty
   * city, and is passed as-is to BradaDexActivity.
   */
  private String addressJson;
  private Disposable requestDisposable;
  /**
   * Static so the starter methods can set it before the activity exists; only
   * startSelectVtmWithCircle sets it to false, enabling the geocode branch in onVtmPicked.
   */
  private static boolean skipCircleZoom = true;   //пропускаем подтягивание к кругу города

  @Override
  public void onCallClicked()
  {
    // The dial only happens, and the screen only closes, when a company phone is present.
    String phones = TaxiCompanyProvider.getInstance().getPhone();
    if (!TextUtils.isEmpty(phones))
    {
      PhoneUtils.call(this, phones);
      finish();
    }
  }

  @Override
  public void onNeutralClicked()
  {
    finish();
  }

  @Override
  public void onCityOfferClicked()
  {

  }

  @Override
  public void onRetryClicked()
  {
    onAuthFinished();
  }

  @Override
  public void onBackPressed()
  {
    // When the step flag was set by the starter, back leads to city selection; super.onBackPressed
    // still runs in both cases.
    VtmSelector vtmSelector = VtmSelector.getInstance();
    if (vtmSelector.isVtmStepDone())
    {
      SelectCityActivity.startSelectCity(this);
      finish();
    }

    super.onBackPressed();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_select_vtm);

    // Must run before the setup methods, which use selectButton and the progress views.
    bindViews();

    VtmSelector vtmSelector = VtmSelector.getInstance();
    selectedVtm = vtmSelector.getSelectedVtmInGroup();
    userSelected = false;
    setupTopBar();
    setupSelectButton();
    setupList();
    loadVtms();
  }

  private void selectVtm(int position)
  {
    VtmSelector vtmSelector = VtmSelector.getInstance();
    // Throws if position is outside vtms; callers pass either an adapter position or
    // indexOfSelectedVtm, which falls back to 0.
    selectedVtm = (VtmInfo) vtms.get(position);
    vtmSelector.setSelectedVtm(selectedVtm);

    //выставляем город в список текущего вту
    CityInfo city = findCityInVtm(position);
    if (city != null)
    {
      vtmSelector.syncCityFlags(city);
      vtmSelector.setSelectedCity(city);
    }

    // Locked even when the VTM has no matching city.
    vtmSelector.setCityLocked(true);
  }

  private CityInfo findCityByLocation()
  {
    CityInfo ret = null;
    Location location = CityResolver.getInstance().getLastLocation();
    // A fix with latitude or longitude exactly 0 is treated as no location and falls back to the
    // group's selected city.
    if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0)
    {
      double lat = location.getLatitude();
      double lon = location.getLongitude();
      VtmSelector vtmSelector = VtmSelector.getInstance();
      List cities = vtmSelector.getVisibleCities(true);
      ret = CityResolver.getInstance().findCity(lat, lon, cities);
    } else
    {
      VtmSelector vtmSelector = VtmSelector.getInstance();
      ret = vtmSelector.getSelectedCityInGroup();
    }
    return ret;
  }

  /**
   * Returns the VTM's own CityInfo instance that equals the selector's current city, or null when
   * vtms, the entry or its city list is missing or has no match.
   */
  private CityInfo findCityInVtm(int position)
  {
    if (vtms == null)
    {
      return null;
    }

    if (vtms.get(position) == null)
    {
      return null;
    }

    List cities = ((VtmInfo) vtms.get(position)).getCities();
    if (cities == null || cities.isEmpty())
    {
      return null;
    }

    VtmSelector vtmSelector = VtmSelector.getInstance();
    CityInfo city = vtmSelector.getSelectedCity();
    List c = ((VtmInfo) vtms.get(position)).getCities();
    for (CityInfo ci : (List<CityInfo>) c)
    {
      if (ci.equals(city))
      {
        return ci;
      }
    }

    return null;
  }

  /**
   * Finds the row whose key matches the group's selected VTM, ignoring case; any missing value or
   * no match yields 0, the first row.
   */
  private int indexOfSelectedVtm()
  {
    VtmSelector selector = VtmSelector.getInstance();
    VtmInfo vtm = selector.getSelectedVtmInGroup();

    if (vtm == null)
    {
      return 0;
    }

    String key = vtm.getKey();
    if (TextUtils.isEmpty(key))
    {
      return 0;
    }

    if (vtms == null)
    {
      return 0;
    }

    final int size = vtms.size();
    if (size > 0)
    {
      for (int i = 0; i < size; i++)
      {
        VtmInfo item = (VtmInfo) vtms.get(i);
        if (item != null)
        {
          if (item.getKey().equalsIgnoreCase(key))
          {
            return i;
          }
        }
      }
    }
    return 0;
  }

  private void hideProgress()
  {
    progressBackground.setVisibility(View.GONE);
    progressBar.setVisibility(View.GONE);
  }

  private void setupSelectButton()
  {
    selectButton.setText(R.string.activity_taxi_company_select_button);
    selectButton.setOnClickListener(this::onSelectClick);
  }

  private void setupList()
  {
    vtmAdapter = new VtmListAdapter();
    // Clicks go through scheduleVtmPick, not onVtmPicked directly, so the pick lands 150 ms later.
    vtmAdapter.setOnItemClickListener(this::scheduleVtmPick);

    final RecyclerView list = findViewById(R.id.select_vtm_recycler);
    list.setLayoutManager(new LinearLayoutManager(this));
    list.setAdapter(vtmAdapter);
  }

  private void setupTopBar()
  {
    TopBarView topBar = findViewById(R.id.top_bar_view);
    topBar.setBackButtonFlags(true, false);
    topBar.setClickListener(this::onBackClick);
    topBar.setShouldShowTitle(true);

    String title = getString(R.string.nav_item_select_company);
    topBar.setTitle(title);
    topBar.setTitleSingleLine();

    ThemeColor white = ThemeColor.WHITE;
    topBar.setBackgroundType(white);
    topBar.setBackBackgroundType(white);
    topBar.updateViews();
  }

  private void bindViews()
  {
    selectButton = findViewById(R.id.select_vtm_button);
    // At this point onCreate has not yet read selectedVtm, so the field still holds its default.
    selectButton.setEnabled(selectedVtm != null);

    progressBackground = findViewById(R.id.work_in_progress_background);
    progressBar = findViewById(R.id.work_in_progress_progress);
  }

  @Override
  protected void onDestroy()
  {
    // Glide's memory cache is cleared when this activity is torn down.
    Glide.get(this).clearMemory();
    // Reset because the flag is static and would otherwise carry into the next instance.
    skipCircleZoom = true;
    // Disposing stops a pending geocode from calling hideProgress on a destroyed activity.
    if (requestDisposable != null)
    {
      requestDisposable.dispose();
      requestDisposable = null;
    }
    super.onDestroy();
  }

  private void onBackClick(View v)
  {
    onBackPressed();
  }

  private void onSelectClick(View v)
  {
    if (selectedVtm != null)
    {
      // Without a row pick the selector may not have the VTM and city written yet, so the group's
      // VTM is applied here.
      if (!userSelected)
      {
        selectVtm(indexOfSelectedVtm());
      }
      BradaDexActivity.startWithDeparture(this, addressJson);
      PushProvider.getInstance().refresh();
      finish();
    }
  }

  private void onVtmPicked(int position)
  {
    VtmSelector vtmSelector = VtmSelector.getInstance();
    // Read before selectVtm runs, so the circle comes from the group's city as it was at tap time.
    CityInfo city = vtmSelector.getSelectedCityInGroup();

    if (!skipCircleZoom)
    {
      if (city != null)
      {
        CityInfo.Circle2 circle = city.getCityCircle();
        // Both branches store the pick, enable the button, reload and redraw the list; only this
        // one also starts the reverse geocode of the circle centre.
        if (circle != null && circle.hasCoordinates())
        {
          GeoPosition geoPosition = new GeoPosition();
          geoPosition.setLatitude(circle.getLatitude());
          geoPosition.setLongitude(circle.getLongitude());

          selectVtm(position);
          selectButton.setEnabled(selectedVtm != null);
          loadVtms();
          vtmAdapter.notifyDataSetChanged();

          userSelected = true;

          resolveCityCoordinates(geoPosition);

          return;
        }
      }
    }
    selectVtm(position);
    selectButton.setEnabled(selectedVtm != null);
    loadVtms();
    vtmAdapter.notifyDataSetChanged();

    userSelected = true;
  }

  private void scheduleVtmPick(int position)
  {
    // A no-argument Handler posts to the looper of the calling thread, here the UI thread that
    // delivered the click.
    final Handler handler = new Handler();
    handler.postDelayed(() -> onVtmPicked(position), 150);
  }

  private void handleAddressResult(GeoPosition geoPosition, List result)
  {
    hideProgress();

    SuggestedAddress address = null;
    // Only the first suggestion is used.
    if (result != null && !result.isEmpty())
    {
      address = (SuggestedAddress) result.get(0);
    }

    // Without a suggestion a coordinates-only address is built, so a label and the circle's
    // position are still available.
    if (address == null)
    {
      address = new SuggestedAddress(TaxophoneApplication.instance().getString(R.string.address_view_only_coordinates));
      address.setLatitude(geoPosition.getLatitude());
      address.setLongitude(geoPosition.getLongitude());
    }

    // addressJson is overwritten only when the address has a city; otherwise it keeps its earlier
    // value.
    if (address != null && address.getCity() != null && !address.getCity().isEmpty())
    {
      AddressBeforeCreating ret = new AddressBeforeCreating(address);
      addressJson = new Gson().toJson(ret);
    }
  }

  private void handleAddressError(GeoPosition geoPosition, Throwable t)
  {
    SuggestedAddress address = new SuggestedAddress(TaxophoneApplication.instance().getString(R.string.address_view_only_coordinates));
    address.setLatitude(geoPosition.getLatitude());
    address.setLongitude(geoPosition.getLongitude());
    hideProgress();
    // The progress overlay is hidden and the error logged; addressJson is left unchanged.
    Logger2.getInstance().logException(t);
  }

  private void loadVtms()
  {
    VtmSelector vtmSelector = VtmSelector.getInstance();
    // City order: the selector's selected city, then a location match, then the group's city; with
    // none of them every unique VTM is listed. For example, with no selected city and a fix at
    // 0,0, findCityByLocation returns the group city, and if that is null too, getUniqueVtms is
    // used.
    CityInfo city = vtmSelector.getSelectedCity();
    if (city == null)
    {
      city = findCityByLocation();
      if (city == null)
      {
        // Also covers findCity returning null when a valid fix matched no visible city.
        city = vtmSelector.getSelectedCityInGroup();
      }
      if (city == null)
      {
        vtms = vtmSelector.getUniqueVtms();
      } else
      {
        vtms = vtmSelector.getVtmsContainingCity(city);
      }
    } else
    {
      vtms = vtmSelector.getVtmsContainingCity(city);
    }

    if (!vtms.isEmpty())
    {
      if (selectedVtm != null)
      {
        // Marks exactly the rows whose key equals the current pick, case-sensitively, unlike
        // indexOfSelectedVtm; with no pick the flags stay as the selector returned them.
        for (VtmInfo vtm : (List<VtmInfo>) vtms)
        {
          boolean selected = selectedVtm.getKey().equals(vtm.getKey());
          vtm.setSelected(selected);
        }
      }
      vtmAdapter.setItems(vtms);
    } else
    {
      // An empty list is treated as a connectivity failure. onRetryClicked re-runs onAuthFinished.
      showNetworkErrorDialog(this);
    }
  }

  private void trackScreen()
  {
    final AnalyticsManager analytics = AnalyticsManager.getInstance();
    analytics.setCurrentScreen(this, ScreenIds.SELECT_VTM, this.getClass(), new Bundle());
  }

  @Override
  protected void onResume()
  {
    trackScreen();
    super.onResume();
  }


  private void resolveCityCoordinates(GeoPosition geoPosition)
  {
    // Progress is shown only when a request actually starts; handleAddressResult or
    // handleAddressError hide it again.
    if (geoPosition != null && geoPosition.withCoordinates())
    {
      showProgress();

      AppSettings appSettings = AppSettings.getInstance();
      // The lookup runs on the io scheduler and both callbacks run on the main thread, since they
      // touch views.
      requestDisposable = appSettings.findAddresses(geoPosition)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(suggestedAddresses -> handleAddressResult(geoPosition, (List) suggestedAddresses),
        throwable -> handleAddressError(geoPosition, (Throwable) throwable));
    }
  }

  private void showProgress()
  {
    progressBackground.setVisibility(View.VISIBLE);
    progressBar.setVisibility(View.VISIBLE);
  }

  public static void startSelectVtm(Context context)
  {
    skipCircleZoom = true;
    // Step flag false means back simply closes this screen.
    VtmSelector.getInstance().setVtmStepDone(false);
    context.startActivity(new Intent(context, SelectVtmActivity.class));
  }

  public static void startSelectVtmAfterCity(Context context)
  {
    skipCircleZoom = true;
    // Step flag true means back reopens city selection.
    VtmSelector.getInstance().setVtmStepDone(true);
    context.startActivity(new Intent(context, SelectVtmActivity.class));
  }

  public static void startSelectVtmWithCity(Context context)
  {
    skipCircleZoom = true;
    VtmSelector.getInstance().setVtmStepDone(false);
    VtmSelector vtmSelector = VtmSelector.getInstance();
    // Copies the group's city into the selected city, so loadVtms takes its first branch and lists
    // only VTMs holding that city.
    CityInfo city = vtmSelector.getSelectedCityInGroup();
    vtmSelector.setSelectedCity(city);
    context.startActivity(new Intent(context, SelectVtmActivity.class));
  }

  public static void startSelectVtmWithCircle(Context context)
  {
    // The only launch path that lets a pick reverse-geocode the city circle.
    skipCircleZoom = false;
    VtmSelector.getInstance().setVtmStepDone(true);
    context.startActivity(new Intent(context, SelectVtmActivity.class));
  }

  public static void startSelectVtmDefault(Context context)
  {
    // Leaves the selector's step flag as it was set by the previous launch.
    skipCircleZoom = true;
    context.startActivity(new Intent(context, SelectVtmActivity.class));
  }
}
