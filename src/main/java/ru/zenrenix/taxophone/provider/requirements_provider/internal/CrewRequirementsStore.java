package ru.zenrenix.taxophone.provider.requirements_provider.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

/**
 * The requirements the user has chosen, per crew type (by id), and the ones common to every crew
 * type (the search acceleration). Asked for "all", a crew type's list includes requirements left at
 * their default value; otherwise only the changed ones. The common list is always given whole: its
 * callers list, index and fill in the speed-up options whether or not one is picked.
 */
public class CrewRequirementsStore {

    private final Map<Integer, List<Requirement>> crewRequirements = new HashMap<>();
    private List<Requirement> commonRequirements = new ArrayList<>();

    private static Integer keyOf(CrewType crewType) {
        return crewType != null ? crewType.getCrewTypeId() : null;
    }

    private static List<Requirement> select(List<Requirement> requirements, boolean all) {
        if (requirements == null) return null;
        List<Requirement> result = new ArrayList<>();
        for (Requirement requirement : requirements) {
            if (requirement != null && (all || (requirement.getValue() != null && requirement.getValue().isValueChanged()))) {
                result.add(requirement);
            }
        }
        return result;
    }

    public void setRequirements(CrewType crewType, List<Requirement> requirements) {
        crewRequirements.put(keyOf(crewType), new ArrayList<>(requirements));
    }

    /** The crew type's requirements; null when none were stored. */
    public List<Requirement> getRequirements(CrewType crewType, boolean all) {
        return select(crewRequirements.get(keyOf(crewType)), all);
    }

    /** Adds the requirement, or replaces the one with its id. */
    public void addRequirement(CrewType crewType, Requirement requirement) {
        List<Requirement> list = crewRequirements.get(keyOf(crewType));
        if (list == null) {
            list = new ArrayList<>();
            crewRequirements.put(keyOf(crewType), list);
        }
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getRequirementId() == requirement.getRequirementId()) {
                list.set(i, requirement);
                return;
            }
        }
        list.add(requirement);
    }

    public void addRequirements(CrewType crewType, List<Requirement> requirements) {
        for (Requirement requirement : requirements) {
            if (requirement != null) {
                addRequirement(crewType, requirement);
            }
        }
    }

    public void removeRequirements(CrewType crewType) {
        crewRequirements.remove(keyOf(crewType));
    }

    /** Gives the target crew type the source's list (the requirements passed in). */
    public void copyRequirements(CrewType fromCrewType, CrewType toCrewType, List<Requirement> requirements) {
        if (fromCrewType == null || toCrewType == null) return;
        crewRequirements.put(keyOf(toCrewType), new ArrayList<>(requirements));
    }

    /** An order changed to another crew type: its choices for that type are dropped. */
    public void notifyCrewType(CrewType crewType) {
        removeRequirements(crewType);
    }

    public void setCommonRequirements(List<Requirement> requirements) {
        commonRequirements = requirements != null ? new ArrayList<>(requirements) : new ArrayList<>();
    }

    public List<Requirement> getCommonRequirements(Boolean all) {
        return select(commonRequirements, true);
    }

    public void clear() {
        crewRequirements.clear();
        commonRequirements = new ArrayList<>();
    }
}
