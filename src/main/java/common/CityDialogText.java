package common;

/**
 * Text of the dialog that offers to switch the order to the city the map has moved to.
 */
public final class CityDialogText {

    private CityDialogText() {
    }

    public static String buildChangeCityMessage(String currentCity, String newCity) {
        return "Change city from " + currentCity + " to " + newCity + "?";
    }
}
