package ru.zenrenix.taxophone.provider.crews_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One element of data.crews_tracks (and the crew_tracks of an order state): a crew and the points
 * it has passed since the last request.
 */
@Keep
public class CrewTracksResponse {

    @SerializedName("crew_id")
    private int crewId;
    @SerializedName("crew_group_id")
    private int crewGroupId;
    @SerializedName("state")
    private String state;
    @SerializedName("crew_key_points")
    private List<KeyPoint> crewKeyPoints;

    public int getCrewId() {
        return crewId;
    }

    public int getCrewGroupId() {
        return crewGroupId;
    }

    public String getState() {
        return state;
    }

    public List<KeyPoint> getCrewKeyPoints() {
        return crewKeyPoints;
    }
}
