package geocoding;

/**
 * Откуда получен адрес.
 */
public abstract class AddressSourceType {

    /**
     * Геокодер, который нашёл адрес.
     */
    public enum GeocodingType {
        TAXI_MASTER,
        TM_GEO_SERVICE,
        LOCAL,
        GOOGLE,
        YANDEX,
        DOUBLE_GIS
    }
}
