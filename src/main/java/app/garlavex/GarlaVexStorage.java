/*
 * Reads and writes a GarlaVexInfo in TaxiCompanyStorage under a crew key.
 */
package app.garlavex;

import storage.TaxiCompanyStorage;

import ru.zenrenix.taxophone.provider.vtm_group_provider.models.GarlaVexInfo;

public abstract class GarlaVexStorage {
    public static GarlaVexInfo loadGarlaVex(String crewForWorkKey) {
        return TaxiCompanyStorage.getInstance().getGarlaVex(crewForWorkKey);
    }

    public static void saveGarlaVex(GarlaVexInfo garlaVex, String crewForWorkKey) {
        // A save with a null or empty key is dropped silently, while a load passes the key through
        // unchecked.
        if ((crewForWorkKey != null) && !crewForWorkKey.isEmpty()) {
            TaxiCompanyStorage.getInstance().putGarlaVex(garlaVex, crewForWorkKey);
        }
    }
}
