package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

/**
 * A kind of special transport work (a bundle type): its name, the default and chosen duration in
 * hours, and the requirements (attributes) it offers.
 */
@Keep
public class WorkType {

    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("default_duration")
    private int defaultDuration;

    @SerializedName("can_change_duration")
    private boolean canChangeDuration;

    @SerializedName("attributes")
    private List<Requirement> requirements;

    /**
     * The duration the user chose; 0 until chosen.
     */
    private transient int duration;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getDefaultDuration() {
        return defaultDuration;
    }

    public boolean isCanChangeDuration() {
        return canChangeDuration;
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration != null ? duration : 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof WorkType && ((WorkType) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
