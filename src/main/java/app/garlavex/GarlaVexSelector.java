/*
 * Chooses which company (VtmInfo) counts as selected in a GarlaVexInfo, and lists the companies
 * that serve a given city. findSelectedVtm mutates the list so that at most one non-null entry
 * keeps its selected flag. findVtmsForCity checks the city against each company's visible cities
 * using the list's contains, that is CityInfo.equals.
 */
package app.garlavex;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.GarlaVexInfo;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;

public abstract class GarlaVexSelector {

    public static VtmInfo findSelectedVtm(GarlaVexInfo garlaVex) {
        VtmInfo selectedVtm = null;
        if (garlaVex != null && garlaVex.getVtmList() != null) {
            boolean selectedVtmFound = false;
            for (VtmInfo vtm : garlaVex.getVtmList()) {
                // After the first selected entry, every later non-null entry is cleared and the
                // first one wins; e.g. flags [false, true, true] return the second entry and clear
                // the third.
                if (selectedVtmFound && (vtm != null)) {
                    // если выбрана какая-то фирма в списке, все последующие
                    // необходимо сбросить
                    vtm.setSelected(false);
                    continue;
                }
                if ((vtm != null) && vtm.isSelected()) {
                    selectedVtmFound = true;
                    selectedVtm = vtm;
                }
            }
        }
        if ((selectedVtm == null) && (garlaVex != null)
                && (garlaVex.getVtmList() != null)
                && !garlaVex.getVtmList().isEmpty()) {
            // With nothing selected, the first element is returned, which may be null, and its
            // selected flag is left unset.
            selectedVtm = garlaVex.getVtmList().get(0);
        }
        return selectedVtm;
    }

    public static List findVtmsForCity(CityInfo city, List vtms) {
        List vtmListForCity = new ArrayList();
        if ((city != null) && (vtms != null) && !vtms.isEmpty()) { // чтобы не было NPE
            for (Object o : vtms) {
                // The lists are raw, so an element that is not a VtmInfo throws ClassCastException
                // here.
                VtmInfo vtm = (VtmInfo) o;
                if (vtm == null) {
                    continue;
                }
                List cities = filterVisibleCities(vtm.getCities());
                // Hidden cities are filtered out first, so a company that lists this city only as
                // invisible is not returned.
                if ((cities != null) && cities.contains(city)) {
                    vtmListForCity.add(vtm);
                }
            }
        }
        return vtmListForCity;
    }

    private static List filterVisibleCities(List cities) {
        // Null or empty input comes back unchanged, which is why the caller still checks for null.
        if ((cities == null) || cities.isEmpty()) {
            return cities;
        }

        List result = new ArrayList();
        for (Object city : cities) {
            CityInfo cityInfo = (CityInfo) city;
            if ((cityInfo != null) && (cityInfo.isVisible())) {
                result.add(cityInfo);
            }
        }
        return result;
    }
}
