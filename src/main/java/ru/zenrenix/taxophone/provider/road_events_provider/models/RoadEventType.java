package ru.zenrenix.taxophone.provider.road_events_provider.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.annotations.SerializedName;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * A kind of road event the server offers ({id, name, icon_id}); the icon id picks one of the app's
 * road event icons.
 */
public class RoadEventType {
    private static final int[] ICONS = {
            R.drawable.ic_road_event_type_0,
            R.drawable.ic_road_event_type_1,
            R.drawable.ic_road_event_type_2,
            R.drawable.ic_road_event_type_3
    };

    @SerializedName("id")
    private long id;
    @SerializedName("name")
    private String name;
    @SerializedName("icon_id")
    private int iconId;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getIconId() {
        return iconId;
    }

    /** The icon's drawable; an unknown icon id shows the first icon. */
    public int getIconResource() {
        return ICONS[iconId >= 0 && iconId < ICONS.length ? iconId : 0];
    }

    public static Bitmap getMapIconDrawable(int iconId) {
        int resource = ICONS[iconId >= 0 && iconId < ICONS.length ? iconId : 0];
        return BitmapFactory.decodeResource(TaxophoneApplication.instance().getResources(), resource);
    }
}
