/*
 * Persists ride addresses in one DAO reached through HistoryDatabase, as a history list and a
 * favorites list. Public write methods check their argument on the calling thread. On failure they
 * return a Completable that errors as soon as it is subscribed. Valid input is wrapped in a Single
 * whose map step runs the DAO work on the io scheduler, and the emitted value is then discarded.
 * Saving a recent address looks the address up by its hash to bump its count, or trims the history
 * first when the address is new. Read methods are synchronous and hit the database on whatever
 * thread calls them.
 */
package app.address_history;

import android.text.TextUtils;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import database.HistoryDatabase;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;

public abstract class SavedAddressRepository {
    /**
     * Emits true once the table is cleared. Nothing runs until subscription, and a DAO exception
     * arrives as onError rather than as false.
     */
    public static Single<Boolean> clearAllAddresses() {
        return Single.just(true)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map(SavedAddressRepository::clearAddressTable);
    }

    public static Completable saveHistoryAddress(HistoryAddress address) {
        // The checks run when the method is called, not on subscription, so a bad argument never
        // reaches the io scheduler.
        if (address == null) {
            return Observable.error(new IOException("Address can't be null")).ignoreElements();
        }
        if (TextUtils.isEmpty(address.getTitle())) {
            return Observable.error(new IOException("Address title can't be empty")).ignoreElements();
        }
        // The name is cleared on the caller's own object before any work is scheduled, so the
        // caller sees this change even if the Completable is never subscribed.
        address.setName(null);
        // Single.just emits the same instance as address, so both parameters that
        // updateHistoryAddress receives are one object.
        return Single.just(address)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map(addr -> updateHistoryAddress(address, addr))
                .ignoreElement();
    }

    // Removes the oldest entries so that the history stays below 30 items
    private static void trimHistoryAddresses() {
        // The list is in LastTripDateComparator order, and every entry from index 29 on is
        // deleted, which leaves 29 for the caller's following write. For example, 32 entries lose
        // indices 29, 30 and 31. With fewer than 30 entries nothing is deleted, and each deletion
        // is its own DAO call.
        List<HistoryAddress> history = getHistoryAddresses();
        if (history.size() >= 30) {
            for (int i = 0; i < history.size(); i++) {
                if (i >= 29) {
                    HistoryAddress item = history.get(i);
                    HistoryDatabase.getInstance().getHelper().historyDao().delete(item);
                }
            }
        }
    }

    /**
     * Runs synchronously on the caller's thread, and ids of 0 or less throw before the DAO is
     * touched.
     */
    public static HistoryAddress getSavedAddressById(long id) throws IOException {
        if (id <= 0L) {
            throw new IOException("Saved address must be grate than 0");
        }
        return HistoryDatabase.getInstance().getHelper().historyDao().findById(id);
    }

    public static List<HistoryAddress> getHistoryAddresses() {
        // Collections.sort reorders in place, so the DAO must hand back a modifiable list, and
        // that same sorted list is what the caller gets.
        List<HistoryAddress> list = HistoryDatabase.getInstance().getHelper().historyDao().getAllHistory();
        Collections.sort(list, new HistoryAddress.LastTripDateComparator());
        return list;
    }

    public static List<HistoryAddress> getFavoriteAddresses() {
        // Same in-place sort as the history list, here in NameComparator order.
        List<HistoryAddress> list = HistoryDatabase.getInstance().getHelper().historyDao().getAllFavorites();
        Collections.sort(list, new HistoryAddress.NameComparator());
        return list;
    }

    /**
     * Rows are matched by getHash() alone, so every caller treats two addresses with equal hashes
     * as the same place.
     */
    private static HistoryAddress findByHash(HistoryAddress address) {
        return HistoryDatabase.getInstance().getHelper().historyDao().findByHash(address.getHash());
    }

    public static Completable saveHistoryAddresses(List<HistoryAddress> addresses) {
        // An empty list is rejected the same way as null, with the same message.
        if (addresses == null || addresses.isEmpty()) {
            return Observable.error(new IOException("Address can't be null")).ignoreElements();
        }
        // The emitted list and addresses are the same object, so replaceHistoryAddresses writes
        // exactly what the caller passed.
        return Single.just(addresses)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map(value -> replaceHistoryAddresses(addresses, value))
                .ignoreElement();
    }

    /**
     * The flag only fits the map signature and is ignored.
     */
    private static Boolean clearAddressTable(Boolean flag) {
        HistoryDatabase.getInstance().getHelper().historyDao().clearAll();
        return true;
    }

    /**
     * When a row with the same hash exists, the count written is the stored count plus one, so a
     * stored 4 becomes 5. Otherwise the history is trimmed before the write. The update targets
     * address.getId() and writes every field, including the name cleared in saveHistoryAddress.
     */
    private static HistoryAddress updateHistoryAddress(HistoryAddress address, HistoryAddress duplicate) {
        HistoryAddress existing = findByHash(address);
        if (existing != null) {
            address.setCount(existing.getCount() + 1);
        } else {
            trimHistoryAddresses();
        }
        HistoryDatabase.getInstance().getHelper().historyDao()
                .update(address.getTitle(),
                        address.getSubtitle(),
                        address.getEntranceNumber(),
                        address.getLat(),
                        address.getLon(),
                        address.getObtainedFrom(),
                        address.getCount(),
                        address.getLastTripDate(),
                        address.getHash(),
                        address.getName(),
                        address.getIsPoi(),
                        address.getId());
        return duplicate;
    }

    /**
     * Whatever clearAll removes is replaced by the given list, and old is ignored. An exception
     * from either DAO call ends the Completable with onError.
     */
    private static List<HistoryAddress> replaceHistoryAddresses(List<HistoryAddress> addresses, List<HistoryAddress> old) {
        HistoryDatabase.getInstance().getHelper().historyDao().clearAll();
        HistoryDatabase.getInstance().getHelper().historyDao().insertAll(addresses);
        return addresses;
    }

    /**
     * When called from saveRecentAddress, source and target are one object, so the count raised on
     * source is the one insertRecent writes. Unlike saveHistoryAddress, the name is kept.
     */
    private static HistoryAddress upsertRecentAddress(HistoryAddress source, HistoryAddress target) {
        HistoryAddress existing = findByHash(source);
        if (existing != null) {
            source.setCount(existing.getCount() + 1);
        } else {
            trimHistoryAddresses();
        }
        HistoryDatabase.getInstance().getHelper().historyDao().insertRecent(target);
        return target;
    }

    /**
     * Checks run in this order: 30 or more favorites already, then a case-insensitive name clash
     * with any favorite, then a hash match. Each failure throws IOException, which the map step
     * turns into onError.
     */
    private static HistoryAddress insertFavoriteAddress(HistoryAddress source, HistoryAddress target) throws IOException {
        List<HistoryAddress> favorites = getFavoriteAddresses();
        if (favorites.size() >= 30) {
            throw new IOException("Favorites list limit reached");
        }
        for (HistoryAddress fav : favorites) {
            if (fav != null && fav.getName() != null && fav.getName().equalsIgnoreCase(source.getName())) {
                throw new IOException("Item with the same name exists");
            }
        }
        // A hash match with no name is promoted to a favorite by copying target's name onto it and
        // rewriting that row. A match that already has a name is rejected even when the names
        // differ. Only when no row matches is target inserted as a new favorite.
        HistoryAddress existing = findByHash(source);
        if (existing != null) {
            if (!TextUtils.isEmpty(existing.getName())) {
                throw new IOException("Item with the same name exists");
            }
            existing.setName(target.getName());
            HistoryDatabase.getInstance().getHelper().historyDao()
                    .update(existing.getTitle(),
                            existing.getSubtitle(),
                            existing.getEntranceNumber(),
                            existing.getLat(),
                            existing.getLon(),
                            existing.getObtainedFrom(),
                            existing.getCount(),
                            existing.getLastTripDate(),
                            existing.getHash(),
                            existing.getName(),
                            existing.getIsPoi(),
                            existing.getId());
            return existing;
        } else {
            HistoryDatabase.getInstance().getHelper().historyDao().insertFavorite(target);
            return target;
        }
    }

    /**
     * A favorite with the same name blocks the change only if isTheSameAddress also holds and its
     * id differs, so a same-named favorite at another address passes. When id is non-null, that
     * row is deleted before source is written through update keyed by source.getId().
     */
    private static HistoryAddress updateFavoriteAddress(HistoryAddress source, Integer id, HistoryAddress target) throws IOException {
        List<HistoryAddress> favorites = getFavoriteAddresses();
        for (HistoryAddress fav : favorites) {
            if (fav != null && fav.getName() != null && fav.getName().equalsIgnoreCase(source.getName())) {
                if (fav.isTheSameAddress(source) && !fav.getId().equals(source.getId())) {
                    throw new IOException("Item with the same name exists");
                }
            }
        }
        if (id != null) {
            HistoryDatabase.getInstance().getHelper().historyDao().deleteById(id);
        }
        HistoryDatabase.getInstance().getHelper().historyDao()
                .update(source.getTitle(),
                        source.getSubtitle(),
                        source.getEntranceNumber(),
                        source.getLat(),
                        source.getLon(),
                        source.getObtainedFrom(),
                        source.getCount(),
                        source.getLastTripDate(),
                        source.getHash(),
                        source.getName(),
                        source.getIsPoi(),
                        source.getId());
        return target;
    }

    /**
     * Same checks as saveHistoryAddress, but the address keeps its name.
     */
    public static Completable saveRecentAddress(HistoryAddress address) {
        if (address == null) {
            return Observable.error(new IOException("Address can't be null")).ignoreElements();
        }
        if (TextUtils.isEmpty(address.getTitle())) {
            return Observable.error(new IOException("Address title can't be empty")).ignoreElements();
        }
        return Single.just(address)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map(value -> upsertRecentAddress(address, value))
                .ignoreElement();
    }

    /**
     * Besides the title, a favorite needs a non-empty name, because insertFavoriteAddress compares
     * and stores names.
     */
    public static Completable saveFavoriteAddress(HistoryAddress address) {
        if (address == null) {
            return Observable.error(new IOException("Address can't be null")).ignoreElements();
        }
        if (TextUtils.isEmpty(address.getTitle())) {
            return Observable.error(new IOException("Address title can't be empty")).ignoreElements();
        }
        if (TextUtils.isEmpty(address.getName())) {
            return Observable.error(new IOException("Address name can't be empty")).ignoreElements();
        }
        return Single.just(address)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map(value -> insertFavoriteAddress(address, value))
                .ignoreElement();
    }

    /**
     * Synchronous, and the rows are returned in DAO order without the sorting done by the history
     * and favorites getters.
     */
    public static List<HistoryAddress> getAllAddresses() {
        return HistoryDatabase.getInstance().getHelper().historyDao().getAll();
    }

    /**
     * The query reaches the DAO unchanged, with no trimming or empty check here.
     */
    public static List<HistoryAddress> searchAddresses(String query) {
        return HistoryDatabase.getInstance().getHelper().historyDao().search(query);
    }

    /**
     * A non-null id names a row deleted before the update, and null skips the deletion. The name
     * check here comes before any scheduling, as in saveFavoriteAddress.
     */
    public static Completable replaceFavoriteAddress(HistoryAddress address, Integer id) {
        if (address == null) {
            return Observable.error(new IOException("Address can't be null")).ignoreElements();
        }
        if (TextUtils.isEmpty(address.getTitle())) {
            return Observable.error(new IOException("Address title can't be empty")).ignoreElements();
        }
        if (TextUtils.isEmpty(address.getName())) {
            return Observable.error(new IOException("Address name can't be empty")).ignoreElements();
        }
        return Single.just(address)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map(value -> updateFavoriteAddress(address, id, value))
                .ignoreElement();
    }
}
