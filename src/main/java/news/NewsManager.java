/*
 * Singleton that loads news for the selected VTM key, merges it into NewsCache, and keeps three
 * flags: whether any items exist, whether any are actions, and whether any are regular. loadNews
 * fetches JSON, parses it, and replaces cached items when a newer version arrives. It then commits
 * the cache and has NewsHistory recount unread items. loadNewsFor reads only the cache and just
 * recomputes the flags. The flags are shared fields, so they hold the outcome of whichever load
 * finished last.
 */
package news;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.reactivex.Single;
import io.reactivex.subjects.BehaviorSubject;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import tellato.VtmSelector;

import ru.zenrenix.taxophone.provider.news_provider.internal.NewsCache;
import ru.zenrenix.taxophone.provider.news_provider.internal.NewsHistory;
import ru.zenrenix.taxophone.provider.news_provider.internal.NewsLoader;
import ru.zenrenix.taxophone.provider.news_provider.internal.NewsParser;
import ru.zenrenix.taxophone.provider.news_provider.models.NewsItem;

import app.logging.Logger2;

public class NewsManager {
    private static NewsManager instance = null;
    private final NewsLoader loader = new NewsLoader();
    private final NewsCache cache = new NewsCache();
    private final NewsParser parser = new NewsParser();

    private boolean visible;
    private Long userId;
    private String userName;
    private boolean hasItems = false;
    private boolean hasActionItems = false;
    private boolean hasRegularItems = false;

    private NewsManager() {}

    public static NewsManager getInstance() {
        if (instance == null) {
            synchronized (NewsManager.class) {
                if (instance == null) {
                    instance = new NewsManager();
                }
            }
        }
        return instance;
    }

    public NewsItem parseItem(Map<String, Object> map) {
        return parser.parseItem(map);
    }

    public void setUser(Long userId, String userName) {
        this.userId = userId;
        this.userName = userName;
    }

    public Long getUserId() { return userId; }
    public String getUserName() { return userName; }

    /**
     * Synchronized on the manager instance, so concurrent addItem calls are serialised.
     */
    public synchronized void addItem(NewsItem item) {
        cache.add(item);
    }

    public Single<List<NewsItem>> loadNews() {
        Logger2.getInstance().debugWithTag(NewsManager.class, "LOADING", "I started");
        // The key is read once, when loadNews is called; both deferred steps use that same key
        // even if the selection changes before subscription.
        String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();
        return Single.fromCallable(() -> fetchJson(vtmKey))
                .map(json -> mergeNews(vtmKey, json));
    }

    public void clearItems() {
        cache.clearItems();
    }

    public void saveItem(NewsItem item) {
        cache.update(item);
    }

    public void removeItem(int id) {
        cache.remove(id);
    }

    public BehaviorSubject<Integer> getCacheStorage() {
        return cache.getStorage();
    }

    public void clearCache() {
        cache.clearAll();
    }

    /**
     * Despite the name, this stores time as the unread count for the selected key, clamped at
     * zero: deleteBefore(-5) stores 0. Nothing is stored when no key is selected.
     */
    public void deleteBefore(long time) {
        String vtmKey = VtmSelector.getInstance().getSelectedVtmKey();
        if (vtmKey != null && !vtmKey.isEmpty()) {
            NewsHistory.setUnreadCount(Math.max(time, 0), vtmKey);
        }
    }

    public void clearCacheFor(String vtmKey) {
        cache.clearFor(vtmKey);
    }

    public void removeItemsFor(String vtmKey) {
        // Only asks NewsHistory to recount unread news for the key; cached items are left in
        // place.
        NewsHistory.recountUnread(vtmKey);
    }

    public Single<List<NewsItem>> loadNewsFor(final String vtmKey) {
        return Single.fromCallable(() -> loadCached(vtmKey))
                .map(this::updateFlags);
    }

    public List<NewsItem> getCachedItems(String vtmKey) {
        return cache.getItems(vtmKey);
    }

    public long getLastUpdate(String vtmKey) {
        // Returns the unread count that NewsHistory keeps for the key.
        return NewsHistory.getUnreadCount(vtmKey);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isHasActionItems() {
        return hasActionItems;
    }

    public boolean isHasRegularItems() {
        return hasRegularItems;
    }

    public boolean isHasItems() {
        return hasItems;
    }

    // --- helpers ---
    private List<NewsItem> loadCached(final String vtmKey) {
        return getCachedItems(vtmKey);
    }

    private JsonObject fetchJson(String vtmKey) throws IOException {
        return loader.load(vtmKey);
    }

    private List<NewsItem> mergeNews(final String vtmKey, JsonObject json) {
        // Flags are reset before the merge. parseNewsData then sets them from parsed items and the
        // loop below sets them from the merged list, so a kind counts if it appears in either.
        hasActionItems = false;
        hasRegularItems = false;
        // Arguments run left to right, so the cached list is taken before parsing; mergeItems
        // returns the cache's full list for the key after insertion.
        List<NewsItem> merged = mergeItems(cache.getItems(vtmKey), parseNewsData(json, vtmKey), vtmKey);
        if (merged != null) {
            for (NewsItem item : merged) {
                if (item.isAction()) hasActionItems = true;
                else hasRegularItems = true;
            }
        } else {
            merged = cache.getItems(vtmKey);
            for (NewsItem item : merged) {
                if (item.isAction()) hasActionItems = true;
                else hasRegularItems = true;
            }
        }
        // Overwrites the hasItems value parseNewsData set, so it finally reflects the merged list
        // rather than just the incoming one.
        hasItems = !merged.isEmpty();
        // The cache is committed for this key before NewsHistory recounts unread items for the
        // same key.
        cache.commit(vtmKey);
        NewsHistory.recountUnread(vtmKey);

        return merged;
    }

    private List<NewsItem> parseNewsData(JsonObject json, String vtmKey) {
        JsonElement data = json.get("data");
        // Missing or non-object data, or a missing or non-primitive version below, yields null,
        // which mergeItems treats as nothing new.
        if (data == null || !data.isJsonObject() || data.isJsonNull()) {
            return null;
        }
        JsonObject dataObj = data.getAsJsonObject();
        if (dataObj == null || !dataObj.isJsonObject() || dataObj.isJsonNull()) {
            return null;
        }
        JsonElement version = dataObj.get("version");
        if (version != null && version.isJsonPrimitive() && !version.isJsonNull()) {
            // A version of -100 also yields null; a primitive version that is not numeric makes
            // getAsInt throw instead.
            if (version.getAsInt() == -100) {
                return null;
            }
        } else {
            return null;
        }
        // Parsing uses the key passed in, which is the key mergeNews was called with.
        List<NewsItem> result = this.parser.parseList(json, vtmKey);
        if (result != null) {
            for (NewsItem item : result) {
                if (item.isAction()) hasActionItems = true;
                else hasRegularItems = true;
            }
        }
        // Covers only the parsed items; a null parse result counts as empty.
        hasItems = result != null && !result.isEmpty();
        return result;
    }

    private List<NewsItem> mergeItems(List<NewsItem> cached, List<NewsItem> incoming, final String vtmKey) {
        if (incoming != null && !incoming.isEmpty()) {
            for (NewsItem item : incoming) {
                // Items without an id are looked up as -1 among the cached items.
                long itemId = item.getItemId() != null ? item.getItemId() : -1L;
                NewsItem existing = this.loader.findItem(cached, itemId);
                if (existing != null) {
                    // An existing item is replaced only when both versions are set and the
                    // incoming one is strictly newer. For example, cached 2 and incoming 3 removes
                    // the old item and inserts the new one, while incoming 2 or a missing version
                    // skips it. Items with no match are inserted directly.
                    if (existing.getVersion() != null && item.getVersion() != null
                            && existing.getVersion() < item.getVersion()) {
                        long v = item.getItemId() != null ? item.getItemId() : 0;
                        // cache.remove takes an int, so the long id is cast; ids outside the int
                        // range wrap around.
                        cache.remove((int) v);
                    } else {
                        continue;
                    }
                }
                cache.insert(item);
            }
        }
        return cache.getItems(vtmKey);
    }

    /**
     * Used only by loadNewsFor; unlike mergeNews it makes no network call, commits nothing and
     * triggers no unread recount.
     */
    private List<NewsItem> updateFlags(List<NewsItem> list) {
        hasActionItems = false;
        hasRegularItems = false;
        // An empty list leaves every flag false.
        hasItems = !list.isEmpty();
        if (!list.isEmpty()) {
            for (NewsItem item : list) {
                if (item.isAction()) hasActionItems = true;
                else hasRegularItems = true;
            }
        }
        return list;
    }
}
