package ru.zenrenix.taxophone.provider.news_provider.internal;

import app.prefs.AppPrefs;

/**
 * The number of unread news of each taxi service, kept between starts for the menu's badge.
 */
public final class NewsHistory {
    private static final String PREFIX = "NewsUnread_";

    private NewsHistory() {
    }

    public static void deleteBefore(long unreadCount, String vtmKey) {
        AppPrefs.putLong(PREFIX + vtmKey, unreadCount);
    }

    public static void removeAll(String vtmKey) {
        AppPrefs.remove(PREFIX + vtmKey);
    }

    public static long getLastUpdate(String vtmKey) {
        return AppPrefs.getLongOrDefault(PREFIX + vtmKey, 0L);
    }
}
