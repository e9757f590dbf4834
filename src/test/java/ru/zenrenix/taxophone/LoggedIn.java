package ru.zenrenix.taxophone;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import clientinfo.ClientInfoManager;
import ru.zenrenix.taxophone.provider.auth_provider.internal.AuthRequests;
import server.TaxiServer;
import startup.InitialDataLoader;

/** Test help: logs a phone in through the app's own auth requests and loads its clients, as the login and the start do. */
public final class LoggedIn {
    private LoggedIn() {
    }

    /** Starts the replacement server, waiting while another run on this machine holds its ports. */
    public static TaxiServer startServer() throws Exception {
        for (int tries = 1; ; tries++) {
            try {
                return TaxiServer.start(TaxiServer.HTTPS_PORT, TaxiServer.HTTP_PORT, 1000);
            } catch (java.net.BindException e) {
                if (tries == 240) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    public static void login(TaxiServer server, String phone) {
        AuthRequests auth = new AuthRequests();
        auth.resendCode(phone, null);
        auth.authorize(phone, server.lastCode(phone), null, null, false);
        ClientInfoManager.getInstance().loadClientInfo().blockingGet();
        // as the start's data loading does with the primary client's gate owner
        InitialDataLoader.getInstance().savePaymentGateOwner(
                ClientInfoManager.getInstance().getClientInfo().getPaymentGateOwnerId());
    }

    /** Runs the main looper until the condition holds (io work runs on real threads). */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int waited = 0; waited < 10_000; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
