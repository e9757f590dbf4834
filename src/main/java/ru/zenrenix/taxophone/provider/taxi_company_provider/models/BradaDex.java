/*
 * Gson model of a taxi company card. Every field is a string taken as the server sent it, and a
 * field the server leaves out stays null. Nothing in the class sets or checks any field.
 */
package ru.zenrenix.taxophone.provider.taxi_company_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * The card of a taxi company (service) as the server gives it.
 */
@Keep
public class BradaDex {

    @SerializedName("name")
    private String name;

    @SerializedName("phone")
    private String phone;

    @SerializedName("email")
    private String email;

    @SerializedName("url")
    private String url;

    @SerializedName("description")
    private String description;

    /**
     * The tariffs are held as one string and are not split or parsed here.
     */
    @SerializedName("tariffs")
    private String tariffs;

    /**
     * A path, not an image; nothing here loads it.
     */
    @SerializedName("icon_path")
    private String iconPath;

    @SerializedName("privacy_policy")
    private String privacyPolicy;

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getUrl() {
        return url;
    }

    public String getDescription() {
        return description;
    }

    public String getTariffs() {
        return tariffs;
    }

    public String getIconPath() {
        return iconPath;
    }

    public String getPrivacyPolicy() {
        return privacyPolicy;
    }
}
