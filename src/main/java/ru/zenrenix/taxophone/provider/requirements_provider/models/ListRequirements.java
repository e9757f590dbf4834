/*
 * Bean extending CacheableData that pairs a list of Requirement objects with the time up to which
 * that list is current. Either constructor or the setters fill the fields, and the getters return
 * them unchanged.
 */
package ru.zenrenix.taxophone.provider.requirements_provider.models;

import androidx.annotation.Keep;

import java.util.List;

import ru.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;

@SuppressWarnings("unused")
@Keep
public class ListRequirements extends CacheableData {

    private List<Requirement> requirements;

    /**
     * Время актуальности списка доп. требований
     **/
    private long timestamp;

    /**
     * The boxed Long is unboxed on assignment, so a null timestamp throws NullPointerException;
     * the list reference is stored as given, not copied.
     */
    public ListRequirements(Long timestamp, List<Requirement> requirements) {
        this.timestamp = timestamp;
        this.requirements = requirements;
    }

    public ListRequirements() {
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setRequirements(List<Requirement> requirements) {
        this.requirements = requirements;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
