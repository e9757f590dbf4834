/*
 * Marks the company and city saved in AppPrefs as selected again in a freshly loaded GarlaVexInfo.
 * The flags of other entries are left untouched.
 */
package app.garlavex;

import app.prefs.AppPrefs;

import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.GarlaVexInfo;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;

public abstract class SelectionRestorer {
    public static void restoreSelection(GarlaVexInfo garlaVex) {
        if (garlaVex == null || garlaVex.getVtmList() == null) return;
        String vtmKey = AppPrefs.getString("LastProgramKey");
        for (VtmInfo vtm : garlaVex.getVtmList()) {
            // Only the first company whose key matches is marked. The method returns after it
            // whether or not a city matched, so later companies are never examined.
            if (vtm.getKey().equals(vtmKey)) {
                vtm.setSelected(true);
                if (vtm.getCities() != null) {
                    String selectedCityName = AppPrefs.getString("selectedCity");
                    for (CityInfo city : vtm.getCities()) {
                        // Cities are matched by name against the saved "selectedCity". The first
                        // match is marked, and the method ends there.
                        if (city.getName().equals(selectedCityName)) {
                            city.setSelected(true);
                            return;
                        }
                    }
                }
                return;
            }
        }
    }
}
