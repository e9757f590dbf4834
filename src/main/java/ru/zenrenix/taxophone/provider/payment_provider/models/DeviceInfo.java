/*
 * Wraps a device record, with owner and timestamps, around a nested details object; the outer
 * fields serialize under their SerializedName keys.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class DeviceInfo {

    @SerializedName("owner_id")
    private String ownerId;
    @SerializedName("created_at")
    private String createdAt;
    @SerializedName("updated_at")
    private String updatedAt;
    @SerializedName("info")
    private DeviceInfoDetails info;

    /**
     * The nine detail arguments reach DeviceInfoDetails by position: appName becomes id, androidId
     * label, marketingName model and systemName name. deviceWidth becomes width, hasCutout active,
     * systemLocale height, networkType density and screenResolution version.
     */
    public DeviceInfo(String ownerId, String createdAt, String updatedAt, String appName,
                      String androidId, String marketingName, String systemName, int deviceWidth,
                      boolean hasCutout, int systemLocale, int networkType, String screenResolution) {
        this.ownerId = ownerId;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.info = new DeviceInfoDetails(appName, androidId, marketingName, systemName,
                deviceWidth, hasCutout, systemLocale, networkType, screenResolution);
    }

    /**
     * The no-argument constructor leaves every field null, including info, unlike getEmpty.
     */
    public DeviceInfo() {

    }

    /**
     * Gives empty strings, zeros and false, inside a details object that is not null.
     */
    public static DeviceInfo getEmpty() {
        return new DeviceInfo("", "", "", "", "", "", "", 0, false,
                0, 0, "");
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public DeviceInfoDetails getInfo() {
        return info;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    /**
     * These fields carry no SerializedName, so Gson uses their field names inside info.
     */
    static class DeviceInfoDetails {
        private boolean active;
        private String id;
        private String label;
        private String model;
        private String name;
        private String version;
        private int width;
        private int height;
        private int density;

        public DeviceInfoDetails(String id, String label, String model, String name, int width, boolean active, int height, int density, String version) {
            this.id = id;
            this.label = label;
            this.model = model;
            this.name = name;
            this.version = version;
            this.width = width;
            this.active = active;
            this.height = height;
            this.density = density;
        }
    }
}
