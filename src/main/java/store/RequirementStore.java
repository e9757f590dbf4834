package store;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

/**
 * Which requirements a crew type offers, and the values the user has set on the order screen (by
 * requirement id), laid over the company's requirement list.
 */
public class RequirementStore {

    private static RequirementStore instance;

    private final Map<Long, Requirement> updatedRequirements = new LinkedHashMap<>();

    public static RequirementStore getInstance() {
        if (instance == null) {
            instance = new RequirementStore();
        }
        return instance;
    }

    /** A requirement with no crew groups belongs to every crew type. */
    private static boolean belongsTo(Requirement requirement, CrewType crewType) {
        List<Integer> groups = requirement.getCrewGroups();
        return groups == null || groups.isEmpty()
                || (crewType != null && crewType.getCrewTypeId() != null && groups.contains(crewType.getCrewTypeId()));
    }

    private static boolean belongsToAny(Requirement requirement, List<CrewType> crewTypes) {
        if (crewTypes == null || crewTypes.isEmpty()) return true;
        for (CrewType type : crewTypes) {
            if (belongsTo(requirement, type)) return true;
        }
        return false;
    }

    /** Every requirement of the crew type. */
    public List<Requirement> findByCrewType(List<Requirement> requirements, CrewType crewType) {
        List<Requirement> result = new ArrayList<>();
        if (requirements == null) return result;
        for (Requirement requirement : requirements) {
            if (requirement != null && belongsTo(requirement, crewType)) {
                result.add(requirement);
            }
        }
        return result;
    }

    /**
     * The requirements an order of the crew type may carry (of any listed type when no real type is
     * chosen), as copies; on the order screen they carry the values the user has set.
     */
    public List<Requirement> getAvailableRequirements(List<Requirement> requirements, List<CrewType> crewTypes,
                                                      CrewType crewType, boolean isOrderScreen) {
        List<Requirement> result = new ArrayList<>();
        if (requirements == null) return result;
        boolean anyType = crewType == null || crewType instanceof FakeCrewType;
        for (Requirement requirement : requirements) {
            if (requirement == null || !requirement.isCanUseInOrders()) continue;
            if (anyType ? !belongsToAny(requirement, crewTypes) : !belongsTo(requirement, crewType)) continue;
            Requirement updated = isOrderScreen ? updatedRequirements.get(requirement.getRequirementId()) : null;
            result.add(new Requirement(updated != null ? updated : requirement));
        }
        return result;
    }

    /** The requirements of the crew type whose values the user has set. */
    public List<Requirement> getCrewTypeRequirements(CrewType crewType) {
        List<Requirement> result = new ArrayList<>();
        for (Requirement requirement : updatedRequirements.values()) {
            if (belongsTo(requirement, crewType)) {
                result.add(requirement);
            }
        }
        return result;
    }

    /** The tips requirement of the crew type, or null. */
    public Requirement findRequirement(List<Requirement> requirements, CrewType crewType) {
        if (requirements == null) return null;
        for (Requirement requirement : requirements) {
            if (requirement != null && requirement.isTips() && belongsTo(requirement, crewType)) {
                return requirement;
            }
        }
        return null;
    }

    /** Keeps (set) or forgets (not set) the value the user gave the requirement. */
    public void updateRequirement(Requirement requirement, boolean isSet) {
        if (requirement == null) return;
        if (isSet) {
            updatedRequirements.put(requirement.getRequirementId(), new Requirement(requirement));
        } else {
            updatedRequirements.remove(requirement.getRequirementId());
        }
    }

    /** Forgets every value the user has set. */
    public void reset() {
        updatedRequirements.clear();
    }

    public void refresh() {
        reset();
    }
}
