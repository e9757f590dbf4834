package ru.zenrenix.taxophone.ui;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.BindException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.customization.CustomizationCache;
import bradadex.cache.BradaDexProvider;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import server.TaxiServer;
import startup.InitialDataLoader;
import tellato.VtmSelector;

/** Test helper: runs the main looper in step with the clock, and selects the server's service. */
public final class ScreenRun {
    private ScreenRun() {
    }

    /** Idles the main looper until the condition holds (io work runs on real threads), at most 10 s. */
    public static boolean until(BooleanSupplier condition) throws InterruptedException {
        for (int waited = 0; waited < 10_000; waited += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    /** Starts the replacement server, waiting while another run on this machine holds its ports. */
    public static TaxiServer startServer() throws Exception {
        for (int waited = 0; ; waited += 500) {
            try {
                return TaxiServer.start(TaxiServer.HTTPS_PORT, TaxiServer.HTTP_PORT, 15_000);
            } catch (BindException e) {
                if (waited > 120_000) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    /** Loads the service group, selects its service and loads that service's data, as the start does. */
    public static VtmInfo selectService() throws InterruptedException {
        VtmSelector selector = VtmSelector.getInstance();
        selector.loadGroupInfo(true).blockingAwait();
        VtmInfo vtm = selector.getUniqueVtms().get(0);
        selector.setSelectedVtm(vtm);
        selector.selectVtm(vtm);
        InitialDataLoader.getInstance().loadVtmData(vtm);
        until(() -> BradaDexProvider.getInstance().findTimestamped(vtm) != null
                && CustomizationCache.getInstance().getCustomization() != null);
        return vtm;
    }

    /** True when a shown TextView under root contains the text. */
    public static boolean shows(View root, String text) {
        if (root instanceof TextView && root.isShown()
                && String.valueOf(((TextView) root).getText()).contains(text)) {
            return true;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
