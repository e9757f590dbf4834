package selection;

import java.util.List;

import app.prefs.AppPrefs;
import cache.CrewTypesCache;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;

/**
 * The crew type the user chose last (its id is stored by CrewTypeSelector.selectCrewType), looked
 * up among the stored crew types.
 */
public class SelectedCrewTypeStore {

    private static final String PREFERRED_TYPE_KEY = "PreferdeCrewGroupType";

    private static SelectedCrewTypeStore instance;

    public static SelectedCrewTypeStore getInstance() {
        if (instance == null) {
            instance = new SelectedCrewTypeStore();
        }
        return instance;
    }

    /** The chosen type, or null when none was chosen or it is no longer offered. */
    public CrewType getSelectedCrewType() {
        String stored = AppPrefs.getString(PREFERRED_TYPE_KEY);
        ListCrewTypes types = CrewTypesCache.getInstance().getCrewTypes();
        if (stored == null || stored.isEmpty() || types == null || types.getCrewTypes() == null) {
            return null;
        }
        List<CrewType> list = types.getCrewTypes();
        for (CrewType type : list) {
            if (type != null && stored.equals(String.valueOf(type.getCrewTypeId()))) {
                return type;
            }
        }
        return null;
    }
}
