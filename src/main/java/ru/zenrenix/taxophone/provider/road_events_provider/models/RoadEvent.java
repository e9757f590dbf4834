package ru.zenrenix.taxophone.provider.road_events_provider.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;

/**
 * A road event on the map ({id, type_id, lat, lon, comment, start_time, finish_time}, times in
 * milliseconds since the epoch); its type is attached from the loaded types.
 */
public class RoadEvent {
    @SerializedName("id")
    private long id;
    @SerializedName("type_id")
    private long typeId;
    @SerializedName("lat")
    private double latitude;
    @SerializedName("lon")
    private double longitude;
    @SerializedName("comment")
    private String comment;
    @SerializedName("start_time")
    private Long startTime;
    @SerializedName("finish_time")
    private Long finishTime;
    private transient RoadEventType type;

    public long getId() {
        return id;
    }

    public long getTypeId() {
        return typeId;
    }

    public RoadEventType getType() {
        return type;
    }

    public void setType(RoadEventType type) {
        this.type = type;
    }

    public MapGeoPosition getPosition() {
        return new MapGeoPosition(latitude, longitude);
    }

    public String getComment() {
        return comment;
    }

    public Date getStartTime() {
        return startTime != null ? new Date(startTime) : null;
    }

    public Date getFinishTime() {
        return finishTime != null ? new Date(finishTime) : null;
    }
}
