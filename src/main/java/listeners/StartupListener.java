package listeners;

/**
 * What the start-up screen does at each step of its load and on the choices its dialogs offer.
 */
public interface StartupListener {
    void loadRouteData();

    void retryLoad();

    void updateLocationIntent();

    void openMarketPage();

    void openSupportLink();

    void onAlternativeAction();

    void closeScreen();

    void cancelScreen();
}
