package ru.zenrenix.taxophone.provider.media_content_provider.models;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The feedback photos of a finished order kept between screens as one JSON string: the picked
 * photos, the ones already sent and the ones added since.
 */
public class PhotoListKeeper {
    private static final Gson GSON = new Gson();

    @SerializedName("selected")
    private List<String> selected;
    @SerializedName("send")
    private List<String> send;
    @SerializedName("added")
    private List<String> added;

    public PhotoListKeeper(List<String> selected, List<String> send, List<String> added) {
        this.selected = selected != null ? new ArrayList<>(selected) : new ArrayList<>();
        this.send = send != null ? new ArrayList<>(send) : new ArrayList<>();
        this.added = added != null ? new ArrayList<>(added) : new ArrayList<>();
    }

    public static String toJsonString(PhotoListKeeper keeper) {
        return GSON.toJson(keeper);
    }

    /** A missing or unreadable string gives a keeper with no photos. */
    public static PhotoListKeeper fromJsonString(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                PhotoListKeeper keeper = GSON.fromJson(json, PhotoListKeeper.class);
                if (keeper != null) {
                    return keeper;
                }
            } catch (JsonParseException e) {
                // falls through to an empty keeper
            }
        }
        return new PhotoListKeeper(null, null, null);
    }

    public boolean isEmpty() {
        return selected == null || selected.isEmpty();
    }

    public List<String> getSelected() {
        return selected;
    }

    public List<String> getSend() {
        return send;
    }

    public List<String> getAdded() {
        return added;
    }
}
