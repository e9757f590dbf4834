package ru.zenrenix.taxophone;

import api.ApiClient;
import ru.zenrenix.taxophone.provider.auth_provider.internal.AuthRequests;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import server.TaxiServer;
import tellato.VtmSelector;

/** Tests' start: the replacement server and the service and city that the start would select. */
public final class ServiceSetup {
    private ServiceSetup() {}

    /** Starts the server, waiting while another run on this machine holds its ports. */
    public static TaxiServer startServer() throws Exception {
        for (int tries = 0; ; tries++) {
            try {
                return TaxiServer.start(TaxiServer.HTTPS_PORT, TaxiServer.HTTP_PORT, 60_000);
            } catch (java.net.BindException e) {
                if (tries == 300) throw e;
                Thread.sleep(1000);
            }
        }
    }

    /** Logs a client in by phone and the code the server sent, as the login screen does. */
    public static void logIn(TaxiServer server, String phone) {
        ApiClient.getInstance().authorizeByPhone(null, phone, null, null, true);
        new AuthRequests().authorize(phone, server.lastCode(phone), null, null, false);
    }

    /** Loads the company's services and selects the first one and its first city. */
    public static VtmInfo selectService() {
        VtmSelector selector = VtmSelector.getInstance();
        selector.loadGroupInfo(true).blockingAwait();
        VtmInfo vtm = selector.getUniqueVtms().get(0);
        selector.selectVtm(vtm);
        selector.selectCityInAllVtms(vtm.getCities().get(0));
        return vtm;
    }
}
