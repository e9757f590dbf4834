/*
 * Gson model for a response with a title, a list of VtmInfo entries under "tm_keys", and an
 * Options block of metrics settings. getTitle is marked as an override and so serves the
 * CoordinateAware interface. Every field also has a setter, so an instance can be built by hand as
 * well as parsed.
 */
package ru.zenrenix.taxophone.provider.vtm_group_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import app.format.CoordinateAware;

import java.util.ArrayList;

@Keep
public class GarlaVexInfo implements CoordinateAware {

    @SerializedName("title")
    private String title;

    /**
     * Left null by Gson when the key is absent, not an empty list.
     */
    @SerializedName("tm_keys")
    private ArrayList<VtmInfo> vtmList;

    @SerializedName(value = "options")
    private Options options;

    /**
     * Has only getters, so values come from JSON alone; a missing key leaves the flag false and
     * the key string null.
     */
    @Keep
    public static class Options {

        @SerializedName(value = "use_yandex_metrika")
        private boolean useYandexMetric;

        @SerializedName(value = "yandex_metrika_api_key")
        private String yandexMetricApiKey;

        public boolean isUseYandexMetric() {
            return useYandexMetric;
        }

        public String getYandexMetricApiKey() {
            return yandexMetricApiKey;
        }
    }

    public Options getOptions() {
        return options;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public ArrayList<VtmInfo> getVtmList() {
        return vtmList;
    }

    public void setOptions(Options options) {
        this.options = options;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVtmList(ArrayList<VtmInfo> vtmList) {
        this.vtmList = vtmList;
    }
}
