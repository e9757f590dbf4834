/*
 * Fetches one service's news as raw JSON using the stored auth token, and finds an item by id in a
 * list.
 */
package ru.zenrenix.taxophone.provider.news_provider.internal;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;

import api.ApiClient;
import retrofit2.Response;
import ru.zenrenix.taxophone.provider.news_provider.models.NewsItem;
import settings.AuthPrefs;

/**
 * Asks the server for the news of a taxi service.
 */
public class NewsLoader {

    public JsonObject load(String vtmKey) throws IOException {
        Response<JsonObject> response = ApiClient.getInstance().getNews(AuthPrefs.getAuthToken(), vtmKey);
        // A null response, an error status and an empty body all become IOException, so callers
        // have one failure path; the body is not parsed here.
        if (response == null || !response.isSuccessful() || response.body() == null) {
            throw new IOException("News are not loaded");
        }
        return response.body();
    }

    public NewsItem findItem(List<NewsItem> items, long itemId) {
        for (NewsItem item : items) {
            // The comparison unboxes the Long, so items without an id are skipped first; with no
            // match the result is null.
            if (item.getItemId() != null && item.getItemId() == itemId) {
                return item;
            }
        }
        return null;
    }
}
