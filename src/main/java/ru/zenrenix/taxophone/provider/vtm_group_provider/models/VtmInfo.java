/*
 * Gson model for one service entry: company name, key, title, several timestamps, an icon path
 * prefix and its list of CityInfo. The icon field is transient, so Gson skips it and it is filled
 * only through setIcon. getCityInfoByName searches the city list by name, and equals identifies
 * entries by key alone.
 */
package ru.zenrenix.taxophone.provider.vtm_group_provider.models;

import android.graphics.Bitmap;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Locale;

@Keep
public class VtmInfo {
    /**
     * Appended in getIconsPath, so iconsPath holds only a prefix.
     */
    private static final String ICON_PATH_POSTFIX = "192x192.png";

    @SerializedName(value = "company_name")
    String companyName;

    @SerializedName(value = "taxi_info_timestamp")
    long taxiInfoTimestamp;

    @SerializedName(value = "options_timestamp")
    long optionsTimestamp;

    @SerializedName(value = "requirements_timestamp")
    long requirementsTimestamp;

    @SerializedName(value = "icons_path")
    String iconsPath;

    @SerializedName(value = "tm_key")
    String key;

    @SerializedName(value = "crew_groups_timestamp")
    long crewGroupsTimestamp;

    @SerializedName(value = "title")
    String title;

    @SerializedName(value = "geo_objects")
    ArrayList<CityInfo> cities;

    boolean isSelected;

    transient Bitmap icon;

    /**
     * Gson can create instances through this constructor before filling fields from JSON.
     */
    public VtmInfo() {

    }

    public VtmInfo(String key) {
        this.key = key;
    }

    /**
     * Compares lowercase, trimmed forms in the root locale, so " moscow " finds "Moscow" and the
     * device language cannot change the match. Null or empty input returns null at once, null
     * entries and null names are skipped, and the first match in list order wins.
     */
    public CityInfo getCityInfoByName(String cityName) {

        if (cityName == null || cityName.isEmpty()) {
            return null;
        }

        CityInfo cityInfo;

        for (CityInfo cityIterator : getCities()) {

            cityInfo = cityIterator;

            if (cityInfo == null || cityInfo.getName() == null) {
                continue;
            }

            if (cityInfo.getName().toLowerCase(Locale.ROOT).trim().equals(cityName.toLowerCase(Locale.ROOT).trim())) {
                return cityInfo;
            }
        }

        return null;
    }

    public ArrayList<CityInfo> getCities() {
        return cities;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public String getCompanyName() {
        return companyName;
    }

    public long getTaxiInfoTimestamp() {
        return taxiInfoTimestamp;
    }

    public long getOptionsTimestamp() {
        return optionsTimestamp;
    }

    public long getRequirementsTimestamp() {
        return requirementsTimestamp;
    }

    /**
     * Appends the file name with no separator, e.g. "icons/" becomes "icons/192x192.png", so the
     * stored prefix must end where the file name should start.
     */
    public String getIconsPath() {
        return iconsPath + ICON_PATH_POSTFIX;
    }

    public String getKey() {
        return key;
    }

    public long getCrewGroupsTimestamp() {
        return crewGroupsTimestamp;
    }

    public String getTitle() {
        return title;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public void setCities(ArrayList<CityInfo> cities) {
        this.cities = cities;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public void setTaxiInfoTimestamp(long taxiInfoTimestamp) {
        this.taxiInfoTimestamp = taxiInfoTimestamp;
    }

    public void setOptionsTimestamp(long optionsTimestamp) {
        this.optionsTimestamp = optionsTimestamp;
    }

    public void setRequirementsTimestamp(long requirementsTimestamp) {
        this.requirementsTimestamp = requirementsTimestamp;
    }

    public void setIconsPath(String iconsPath) {
        this.iconsPath = iconsPath;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setCrewGroupsTimestamp(long crewGroupsTimestamp) {
        this.crewGroupsTimestamp = crewGroupsTimestamp;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    @Override
    public boolean equals(Object obj) {
        // Two VtmInfo objects are equal when their keys are equal; any other object falls back to
        // Object.equals, which is identity.
        if (obj instanceof VtmInfo) {
            return this.getKey().equals(((VtmInfo) obj).getKey());
        }
        return super.equals(obj);
    }

    @Override
    public String toString() {
        return "VtmInfo{" +
                "companyName='" + companyName + '\'' +
                '}';
    }
}
