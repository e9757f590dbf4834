/*
 * Keeps the news items of every service in one list, read lazily from the preferences under a
 * single key and written back whole as JSON. Every public method but getStorage is synchronized
 * and reaches the list through items(), so the first use loads the saved JSON. Changes are held in
 * memory until commit, which saves the whole list and pushes one service's unread count into the
 * storage subject. add, update and clearFor call commit themselves; insert and remove do not, so
 * their changes reach the preferences only at the next commit.
 */
package ru.zenrenix.taxophone.provider.news_provider.internal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.prefs.AppPrefs;
import io.reactivex.subjects.BehaviorSubject;
import ru.zenrenix.taxophone.provider.news_provider.models.NewsItem;

/**
 * The news items of all services, kept in the preferences between starts; commit saves a
 * service's items and tells the storage's subscribers how many of them are unread.
 */
public class NewsCache {
    private static final String KEY = "NewsCache";
    /**
     * Dates are written in yyyyMMddHHmmss form and read back with this same Gson instance.
     */
    private final Gson gson = new GsonBuilder().setDateFormat("yyyyMMddHHmmss").create();
    /**
     * A BehaviorSubject keeps the last count, so a new subscriber gets it at once; it holds no
     * value until the first commit or clearAll.
     */
    private final BehaviorSubject<Integer> storage = BehaviorSubject.create();
    private List<NewsItem> items;

    private List<NewsItem> items() {
        if (items == null) {
            String json = AppPrefs.getString(KEY);
            // An empty stored string skips parsing, and a JSON null also leaves items null; both
            // cases end with an empty list.
            items = json.isEmpty() ? null : gson.fromJson(json, new TypeToken<List<NewsItem>>() { }.getType());
            if (items == null) {
                items = new ArrayList<>();
            }
        }
        return items;
    }

    public synchronized void add(NewsItem item) {
        insert(item);
        commit(item.getVtmKey());
    }

    public synchronized void insert(NewsItem item) {
        items().add(item);
    }

    /** Replaces the stored item with the same id (its read mark, mostly). */
    public synchronized void update(NewsItem item) {
        List<NewsItem> list = items();
        for (int i = 0; i < list.size(); i++) {
            // Every item with the same id is replaced, not only the first one; items without an id
            // never match.
            if (list.get(i).getItemId() != null && list.get(i).getItemId().equals(item.getItemId())) {
                list.set(i, item);
            }
        }
        commit(item.getVtmKey());
    }

    public synchronized void remove(int id) {
        Iterator<NewsItem> iterator = items().iterator();
        while (iterator.hasNext()) {
            Long itemId = iterator.next().getItemId();
            // The stored Long id is narrowed to int before it is compared with the given id.
            if (itemId != null && itemId.intValue() == id) {
                iterator.remove();
            }
        }
    }

    public synchronized List<NewsItem> getItems(String vtmKey) {
        List<NewsItem> result = new ArrayList<>();
        for (NewsItem item : items()) {
            // A null key gives an empty list; the result is a new list, so changing it does not
            // change the cache.
            if (vtmKey != null && vtmKey.equals(item.getVtmKey())) {
                result.add(item);
            }
        }
        return result;
    }

    public synchronized void clearFor(String vtmKey) {
        // removeAll matches by equals, which NewsItem does not override, so exactly the objects
        // getItems returned are removed.
        items().removeAll(getItems(vtmKey));
        commit(vtmKey);
    }

    /** Forgets the items in memory; the saved ones are read again when next asked for. */
    public synchronized void clearItems() {
        items = null;
    }

    public synchronized void clearAll() {
        // An empty list rather than null, so the next items() does not read the removed key again;
        // subscribers then receive 0.
        items = new ArrayList<>();
        AppPrefs.remove(KEY);
        storage.onNext(0);
    }

    public synchronized void commit(String vtmKey) {
        // The whole list of all services is saved, but only the given service's items are counted;
        // e.g. two unread for service A and one for B, commit("A") emits 2.
        AppPrefs.putString(KEY, gson.toJson(items()));
        int unread = 0;
        for (NewsItem item : getItems(vtmKey)) {
            if (!item.isWasRead()) {
                unread++;
            }
        }
        storage.onNext(unread);
    }

    public BehaviorSubject<Integer> getStorage() {
        return storage;
    }
}
