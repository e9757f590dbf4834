package ru.zenrenix.taxophone.view.activities.base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenrenix.taxophone.Start.shows;
import static ru.zenrenix.taxophone.Start.until;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.util.ReflectionHelpers;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.Start;
import ru.zenrenix.taxophone.ui.about.AboutActivity;
import ru.zenrenix.taxophone.view.activities.SelectCityActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import server.TaxiServer;
import tellato.VtmSelector;

/**
 * Connectivity and server-down handling with the dialogs they show: a screen that loses the
 * network shows the no-connection dialog until the network returns; a start with the server
 * down shows the network error dialog, whose retry goes on once the server answers.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ConnectivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TaxiServer server;

    @After
    public void stopServer() {
        Start.closeScreens();
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void aScreenThatLosesTheNetworkShowsNoConnectionUntilItReturns() throws Exception {
        server = Start.server(15_000);
        Start.selectService();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, new Intent(app, AboutActivity.class)).setup().get();

        server.stop(); // with the network gone no answer of the server says the app is online again
        server = null;
        setNetworks(NetworkInfo.State.DISCONNECTED);
        until(() -> dialog(about) != null && shows(dialog(about).getDialog().getWindow().getDecorView(),
                app.getString(R.string.no_internet_connection)));

        setNetworks(NetworkInfo.State.CONNECTED);
        until(() -> dialog(about) == null);
    }

    @Test
    public void aStartWithTheServerDownOffersRetryThatGoesOnOnceItAnswers() throws Exception {
        Start.nameNetworks(app);
        // a new process: nothing of the company is loaded yet
        ReflectionHelpers.setStaticField(VtmSelector.class, "instance", null);
        InitialActivity start = Robolectric.buildActivity(InitialActivity.class).setup().get();
        until(() -> shownText(start, app.getString(R.string.dialog_network_error_msg)) != null);

        server = TaxiServer.start(TaxiServer.HTTPS_PORT, TaxiServer.HTTP_PORT, 15_000);
        Start.answer(app.getString(R.string.dialog_network_error_positive_btn));
        assertEquals(SelectCityActivity.class.getName(), Start.started().getComponent().getClassName());
    }

    /** The device's networks go down or come back, and the system says so. */
    private void setNetworks(NetworkInfo.State state) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        for (NetworkInfo info : manager.getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(state);
        }
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** The no-connection dialog under its fixed tag. */
    private static DialogFragment dialog(FragmentActivity screen) {
        return (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("5148abae-e89a-445e-8d32-ac6d2b1be4ea");
    }

    /** The shown dialog of the screen (the screen recreated by a retry included) with the text. */
    private static AlertDialog shownText(FragmentActivity screen, String text) {
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() instanceof AlertDialog) {
                AlertDialog dialog = (AlertDialog) ((DialogFragment) fragment).getDialog();
                if (dialog.isShowing() && shows(dialog.getWindow().getDecorView(), text)) {
                    return dialog;
                }
            }
        }
        return null;
    }
}
