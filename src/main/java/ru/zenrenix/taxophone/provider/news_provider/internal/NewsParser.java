/*
 * Turns both sources of news into NewsItem objects, passing constructor arguments in the same
 * order. parseList walks the JSON array of a server response and gives every item the service key
 * the caller passes. parseItem reads the string map of a push, which names its own service. In
 * both, missing text fields become null, and dates go through parseDate, which gives null when
 * they are absent or malformed. The read mark is left at its default of false.
 */
package ru.zenrenix.taxophone.provider.news_provider.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.zenrenix.taxophone.provider.news_provider.models.NewsItem;

/**
 * Reads news items from the news response ({code, data: {version, news: [...]}}) or from a news
 * push's data. Times are "yyyyMMddHHmmss".
 */
public class NewsParser {

    /** The items of the response, for the given service; null when it holds no list. */
    public List<NewsItem> parseList(JsonObject json, String vtmKey) {
        // The response must hold a data object; only a missing or non-array news field returns
        // null.
        JsonElement news = json.getAsJsonObject("data").get("news");
        if (news == null || !news.isJsonArray()) {
            return null;
        }
        JsonArray array = news.getAsJsonArray();
        List<NewsItem> result = new ArrayList<>();
        for (JsonElement element : array) {
            // Each element must be a JSON object; any other element makes getAsJsonObject throw.
            JsonObject item = element.getAsJsonObject();
            // A missing id or version stays null and a missing is_action reads as false.
            result.add(new NewsItem(
                    item.has("id") ? item.get("id").getAsLong() : null,
                    string(item, "header"),
                    string(item, "body"),
                    parseDate(string(item, "create_time")),
                    vtmKey,
                    item.has("is_action") && item.get("is_action").getAsBoolean(),
                    string(item, "picture_url"),
                    parseDate(string(item, "valid_date")),
                    item.has("version") ? item.get("version").getAsInt() : null));
        }
        return result;
    }

    /** The item a news push carries, for the service the push names. */
    public NewsItem parseItem(Map<String, Object> map) {
        // Push values are cast to String, so id and version come as text; Long.valueOf and
        // Integer.valueOf throw NumberFormatException on non-numeric text.
        String id = (String) map.get("news_id");
        String version = (String) map.get("version");
        return new NewsItem(
                id == null ? null : Long.valueOf(id),
                (String) map.get("header"),
                (String) map.get("msg"),
                parseDate((String) map.get("create_time")),
                (String) map.get("vtm_key"),
                "true".equals(map.get("is_action")),
                (String) map.get("picture_url"),
                parseDate((String) map.get("valid_date")),
                version == null ? null : Integer.valueOf(version));
    }

    private static String string(JsonObject item, String key) {
        JsonElement value = item.get(key);
        // A missing key and a JSON null both give null.
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static Date parseDate(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            // A new formatter on each call, using Locale.US so the digits parse the same on any
            // device locale, and the device's default time zone; the text is fourteen digits for
            // year, month, day, hour, minute and second.
            return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
