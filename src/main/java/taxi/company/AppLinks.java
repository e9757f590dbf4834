/*
 * Reads two customization entries from CustomizationCache: the about_app string and the
 * chats_links JSON object.
 */
package taxi.company;

import app.customization.CustomizationCache;

import com.google.gson.JsonObject;

public abstract class AppLinks {
    public static String getAboutAppText() {
        return CustomizationCache.getInstance().getString("about_app");
    }

    public static JsonObject getChatsLinks() {
        return CustomizationCache.getInstance().getObject("chats_links");
    }
}
