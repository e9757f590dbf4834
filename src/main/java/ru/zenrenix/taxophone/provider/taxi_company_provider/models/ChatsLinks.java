/*
 * Gson model of support contacts with public fields that callers may change.
 */
package ru.zenrenix.taxophone.provider.taxi_company_provider.models;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * Support contacts from the customization's "chats_links" object; phone and mail are filled in
 * by the feedback screen.
 */
@Keep
public class ChatsLinks {

    /**
     * phone and mail have no SerializedName, so Gson maps them by their field names if the JSON
     * holds them.
     */
    public String phone;

    public String mail;

    @SerializedName("whatsapp")
    public String whatsAppChat;

    @SerializedName("viber")
    public String viberChat;

    @SerializedName("vk")
    public String vkChat;

    @SerializedName("telegram")
    public String telegramChat;

    @SerializedName("ok")
    public String okChat;

    @SerializedName("instagram")
    public String instagramChat;

    @SerializedName("facebook")
    public String facebookChat;

    public boolean isEmpty() {
        // True only when all nine fields are null or empty; a string of spaces counts as filled.
        return TextUtils.isEmpty(phone) && TextUtils.isEmpty(mail) && TextUtils.isEmpty(whatsAppChat)
                && TextUtils.isEmpty(viberChat) && TextUtils.isEmpty(vkChat)
                && TextUtils.isEmpty(telegramChat) && TextUtils.isEmpty(okChat)
                && TextUtils.isEmpty(instagramChat) && TextUtils.isEmpty(facebookChat);
    }
}
