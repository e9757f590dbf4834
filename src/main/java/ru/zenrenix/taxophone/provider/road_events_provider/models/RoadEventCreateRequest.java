package ru.zenrenix.taxophone.provider.road_events_provider.models;

import com.google.gson.annotations.SerializedName;

import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;

/**
 * A road event the user is reporting: the chosen type at the pressed place, with an optional
 * comment. It is sent as {type_id, lat, lon, comment}.
 */
public class RoadEventCreateRequest {
    @SerializedName("type_id")
    private long typeId;
    @SerializedName("lat")
    private final double latitude;
    @SerializedName("lon")
    private final double longitude;
    @SerializedName("comment")
    private String comment;

    public RoadEventCreateRequest(MapGeoPosition position) {
        this.latitude = position.getLatitude();
        this.longitude = position.getLongitude();
    }

    public long getTypeId() {
        return typeId;
    }

    public void setTypeId(long typeId) {
        this.typeId = typeId;
    }

    public MapGeoPosition getPosition() {
        return new MapGeoPosition(latitude, longitude);
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
