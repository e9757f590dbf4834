/*
 * Gson-mapped pair of a language code and the text for that language, read by Translatable's
 * lookups.
 */
package ru.zenrenix.taxophone.provider.core.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class Translation {
    @SerializedName("language_code")
    public String languageCode;
    @SerializedName("name")
    public String name;
}
