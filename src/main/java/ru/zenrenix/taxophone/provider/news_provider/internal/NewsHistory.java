package ru.zenrenix.taxophone.provider.news_provider.internal;

import app.prefs.AppPrefs;
import news.NewsManager;

/**
 * The number of unread news of each taxi service, kept between starts for the menu's badge.
 */
public final class NewsHistory {
    private static final String PREFIX = "NewsUnread_";

    private NewsHistory() {
    }

    public static void setUnreadCount(long unreadCount, String vtmKey) {
        AppPrefs.putLong(PREFIX + vtmKey, unreadCount);
    }

    /** The service's news loaded or one of them read: the count again from its cached items. */
    public static void recountUnread(String vtmKey) {
        setUnreadCount(NewsManager.getInstance().getCachedItems(vtmKey).stream().filter(item -> !item.isWasRead()).count(), vtmKey);
    }

    public static long getUnreadCount(String vtmKey) {
        return AppPrefs.getLongOrDefault(PREFIX + vtmKey, 0L);
    }
}
