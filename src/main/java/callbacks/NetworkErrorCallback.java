package callbacks;

/**
 * The answers to the network error dialog.
 */
public interface NetworkErrorCallback {
    void onRetryClicked();

    void onNeutralClicked();

    void onCallClicked();

    void onCityOfferClicked();
}
