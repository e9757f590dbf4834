/*
 * Shared access point for saved addresses. It keeps the address being edited before an order is
 * created, and forwards loading and saving to SavedAddressRepository and favourite shortcuts to
 * FavouriteAddressUtils. Reads are wrapped in lazy Singles that run on subscription, and the
 * suggestion loaders add a title and ResultFilter check. After an order, update or bundle is
 * created, the bind methods save the entered addresses as recent history and then emit the
 * original result unchanged.
 */
package ru.zenrenix.taxophone.provider.saved_addresses_provider;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.Single;
import android.text.TextUtils;

import androidx.annotation.Keep;

import app.map.model.AddressFocus;
import app.map.model.OrderScreen;


import app.address_history.SavedAddressRepository;

import app.addresses.FavouriteAddressUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import geocoding.ResultFilter;

import app.geo.CityGeoUtils;

import tellato.VtmSelector;

import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleResponse;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;

public class SavedAddressesProvider {

    /**
     * Created on the first getInstance call and kept as long as the class stays loaded. Every
     * caller of getInstance shares the fields below, including the pending address.
     */
    private static SavedAddressesProvider instance;

    private AddressFocus holder = null;

    /**
     * The address under edit. setPendingAddress and setPendingFromHistory both replace it.
     */
    private AddressBeforeCreating pendingAddress;
    private DisplayType displayType;
    private OrderScreen callback;

    private SavedAddressesProvider() {

    }

    /**
     * The unlocked test skips the lock once the instance exists. The second test inside the lock
     * stops two threads that both saw null from each creating an instance.
     */
    public static SavedAddressesProvider getInstance() {
        if (instance == null) {
            synchronized (SavedAddressesProvider.class) {
                if (instance == null) {
                    instance = new SavedAddressesProvider();
                }
            }
        }
        return instance;
    }

    /**
     * Returns its argument unchanged, so rebindToUpdatedOrder still yields the order when there
     * are no addresses to save.
     */
    private static UpdatedOrder.OrderResult passThroughUpdatedOrder(UpdatedOrder.OrderResult order) {
        return order;
    }

    private static OrderForCreatingResponse passThroughOrderResponse(OrderForCreatingResponse response) {
        return response;
    }

    private static CreateOrderBundleResponse passThroughBundleResponse(CreateOrderBundleResponse response) {
        return response;
    }

    private static List<HistoryAddress> loadAddressesByQuery(String q) {
        return SavedAddressRepository.searchAddresses(q);
    }

    private static HistoryAddress loadAddress(long addressId) throws IOException {
        return SavedAddressRepository.getSavedAddressById(addressId);
    }

    /**
     * True for a non-null address that is not a favourite and has a non-empty title.
     * rebindToUpdatedOrder uses it to choose which addresses go to history.
     */
    private static boolean isNonFavoriteWithTitle(AddressBeforeCreating ab) {
        return ab != null && !ab.isFavorite() && !TextUtils.isEmpty(ab.getTitle());
    }

    /**
     * Same test as isNonFavoriteWithTitle; bindOrderResponse uses this one.
     */
    private static boolean isNotFavoriteTitled(AddressBeforeCreating ab) {
        return ab != null && !ab.isFavorite() && !TextUtils.isEmpty(ab.getTitle());
    }

    /**
     * Unlike the two checks above, favourites pass too. Only a null address or an empty title
     * fails. bindBundleResponse uses it.
     */
    private static boolean hasTitle(AddressBeforeCreating ab) {
        return ab != null && !TextUtils.isEmpty(ab.getTitle());
    }

    public AddressFocus getHolder() {
        return holder;
    }

    public void setHolder(AddressFocus holder) {
        this.holder = holder;
    }

    @Keep
    public enum DisplayType {
        MENU_VIEW,
        PRE_SCREEN_VIEW,
        MAP_VIEW
    }

    /**
     * Each bind method calls this once for every address that passes its filter.
     */
    public Completable saveAddress(HistoryAddress address) {
        return SavedAddressRepository.saveRecentAddress(address);
    }

    public AddressBeforeCreating getPendingAddress() {
        return pendingAddress;
    }

    /**
     * A null argument clears the pending address. If the old pending address had entrance 3, the
     * new one is set to 3 even when it carried its own entrance. Note that the passed object
     * itself is modified.
     */
    public void setPendingAddress(AddressBeforeCreating pendingAddress) {
        if (pendingAddress == null) {
            this.pendingAddress = null;
            return;
        }

        // keep the entrance number already entered for the previous pending address
        if (this.pendingAddress != null && !TextUtils.isEmpty(this.pendingAddress.getEntranceNumber()))
            pendingAddress.setEntranceNumber(this.pendingAddress.getEntranceNumber());
        this.pendingAddress = pendingAddress;
    }

    public void setCallback(OrderScreen callback) {
        this.callback = callback;
    }

    /**
     * Builds a new HistoryAddress on every call.
     */
    public HistoryAddress getPendingHistoryAddress() {
        if (pendingAddress != null) {
            return new HistoryAddress(pendingAddress);
        }
        return null;
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    /**
     * Replaces the pending address without the entrance carry-over that setPendingAddress
     * performs. Null clears it.
     */
    public void setPendingFromHistory(HistoryAddress historyAddress) {
        if (historyAddress != null) {
            pendingAddress = new AddressBeforeCreating(historyAddress);
        } else {
            pendingAddress = null;
        }
    }

    public long getSelectedShortcut() {
        return FavouriteAddressUtils.getSelectedShortcut();
    }

    public Completable saveHistoryAddresses(List<HistoryAddress> addresses) {
        return SavedAddressRepository.saveHistoryAddresses(addresses);
    }

    public void saveSelectedShortcut(long addressId) {
        FavouriteAddressUtils.saveSelectedShortcut(addressId);
    }

    public Completable updateAddressOrder(HistoryAddress address, Integer position) {
        return SavedAddressRepository.replaceFavoriteAddress(address, position);
    }

    public Single<Boolean> clearAllAddresses() {
        return SavedAddressRepository.clearAllAddresses();
    }

    public void clearSelectedShortcut() {
        FavouriteAddressUtils.clearSelectedShortcut();
    }

    public Completable insertAddress(HistoryAddress address) {
        return SavedAddressRepository.saveFavoriteAddress(address);
    }

    /** A favourite is removed by saving it as a plain history address (its name cleared). */
    public Completable removeAddress(HistoryAddress address) {
        return SavedAddressRepository.saveHistoryAddress(address);
    }

    /**
     * Negates FavouriteAddressUtils.isChanged, so true means the two lists count as unchanged.
     */
    public boolean areSameAddresses(List<HistoryAddress> list1, List list2) {
        return !FavouriteAddressUtils.isChanged(list1, list2);
    }

    /**
     * Returns the input list itself when it is null or empty, or when no city is given. Otherwise
     * it builds a new list that leaves out null entries and the entries rejected by the check
     * below.
     */
    public List<HistoryAddress> filterByCity(List<HistoryAddress> addresses, CityInfo city) {
        if (addresses == null || addresses.isEmpty()) return addresses;
        if (city == null) return addresses;

        List<HistoryAddress> result = new ArrayList<>();
        for (HistoryAddress item : addresses) {
            if (item == null) continue;
            // drop addresses lying outside the city whose title names one of the visible cities
            if (item.withCoordinates() && !CityGeoUtils.isInCityArea(
                    item.getLatitude(), item.getLongitude(), city.getPolygon(), city.getCityCircle())
                    && CityGeoUtils.hasCity(item.getTitle(),
                    VtmSelector.getInstance().getVisibleCities(true))) {
                continue;
            }
            result.add(item);
        }
        return result;
    }

    /**
     * Keeps entries with a non-empty title that ResultFilter.isAcceptable accepts for both values
     * of its first flag, with the second flag false.
     */
    private ArrayList<HistoryAddress> filterValidAddresses(List<HistoryAddress> resultList) {
        ArrayList<HistoryAddress> filtered = new ArrayList<>();
        for (HistoryAddress item : resultList) {
            if (!TextUtils.isEmpty(item.getTitle()) && ResultFilter.isAcceptable(item, true, false)
                    && ResultFilter.isAcceptable(item, false, false)) {
                filtered.add(item);
            }
        }
        return filtered;
    }

    /**
     * The lookup runs on subscription. An IOException, or a null result (which RxJava 2 does not
     * allow from fromCallable), ends the Single with an error.
     */
    public Single<HistoryAddress> loadAddressById(long addressId) {
        return Single.fromCallable(() -> loadAddress(addressId));
    }

    public Single<List<HistoryAddress>> loadHistoryAddresses() {
        return Single.fromCallable(SavedAddressRepository::getHistoryAddresses);
    }

    public Single<List<HistoryAddress>> loadFavoriteAddresses() {
        return Single.fromCallable(SavedAddressRepository::getFavoriteAddresses);
    }

    public Single<List<HistoryAddress>> loadAllAddresses() {
        return Single.fromCallable(SavedAddressRepository::getAllAddresses);
    }

    public Single<List<HistoryAddress>> searchAddresses(String q) {
        return Single.fromCallable(() -> loadAddressesByQuery(q));
    }

    /**
     * Each subscription reloads the favourites from the repository, then passes the list through
     * filterValidAddresses.
     */
    public Single<List<HistoryAddress>> loadFavoriteSuggestions() {
        return loadFavoriteAddresses()
                .map(resultList -> {
                    return filterValidAddresses(resultList);
                });
    }

    public Single<List<HistoryAddress>> loadHistorySuggestions() {
        return loadHistoryAddresses()
                .map(resultList -> {
                    return filterValidAddresses(resultList);
                });
    }

    /**
     * Saves every non-favourite titled address to history, then emits order unchanged.
     * flatMapCompletable subscribes to each save as it arrives, and the first error fails the
     * Single instead of emitting. If every address is filtered out, order is still emitted. A null
     * addresses list fails at size().
     */
    public Single<UpdatedOrder.OrderResult> rebindToUpdatedOrder(List<AddressBeforeCreating> addresses, UpdatedOrder.OrderResult order) {
        if (addresses.size() == 0) {
            return Single.fromCallable(() -> passThroughUpdatedOrder(order));
        }

        return Observable.just(addresses)
                .flatMapIterable(items -> items)
                .filter(SavedAddressesProvider::isNonFavoriteWithTitle)
                .flatMapCompletable(ab -> pendingAddressObservable(ab))
                .toSingleDefault(order);
    }

    /**
     * Same flow as rebindToUpdatedOrder, applied to the response for a newly created order.
     */
    public Single<OrderForCreatingResponse> bindOrderResponse(List<AddressBeforeCreating> addresses, OrderForCreatingResponse response) {
        if (addresses.size() == 0) {
            return Single.fromCallable(() -> passThroughOrderResponse(response));
        }

        return Observable.just(addresses)
                .flatMapIterable(items -> items)
                .filter(SavedAddressesProvider::isNotFavoriteTitled)
                .flatMapCompletable(ab -> nonFavoriteAddressObservable(ab))
                .toSingleDefault(response);
    }

    /**
     * Like the other bind methods, except that titled favourites are saved to history as well.
     */
    public Single<CreateOrderBundleResponse> bindBundleResponse(List<AddressBeforeCreating> addresses, CreateOrderBundleResponse response) {
        if (addresses.size() == 0) {
            return Single.fromCallable(() -> passThroughBundleResponse(response));
        }

        return Observable.just(addresses)
                .flatMapIterable(items -> items)
                .filter(SavedAddressesProvider::hasTitle)
                .flatMapCompletable(ab -> savedAddressObservable(ab))
                .toSingleDefault(response);
    }

    /**
     * Wraps the address in a new HistoryAddress and saves it. The two methods below do the same.
     */
    private CompletableSource pendingAddressObservable(AddressBeforeCreating ab) {
        return saveAddress(new HistoryAddress(ab));
    }

    private CompletableSource nonFavoriteAddressObservable(AddressBeforeCreating ab) {
        return saveAddress(new HistoryAddress(ab));
    }

    private CompletableSource savedAddressObservable(AddressBeforeCreating ab) {
        return saveAddress(new HistoryAddress(ab));
    }
}
