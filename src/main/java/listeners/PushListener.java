package listeners;

/**
 * What the push routing screen does: read the push, load what its route needs, and the choices
 * its dialogs offer.
 */
public interface PushListener {
    void readPushExtras();

    void loadPushOrder();

    void reloadPush();

    void refreshContent();

    void callPhoneNumber();

    void onCloseRequested();
}
