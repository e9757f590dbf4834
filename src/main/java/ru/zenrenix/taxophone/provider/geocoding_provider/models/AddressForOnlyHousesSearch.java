package ru.zenrenix.taxophone.provider.geocoding_provider.models;

/**
 * Запрос поиска домов на уже выбранной улице: город, название улицы из подсказки и начало номера
 * дома, если пользователь его ввёл.
 */
public class AddressForOnlyHousesSearch {

    private String cityName;
    private String originalStreetName;
    private String houseName;

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getOriginalStreetName() {
        return originalStreetName;
    }

    public void setOriginalStreetName(String originalStreetName) {
        this.originalStreetName = originalStreetName;
    }

    public String getHouseName() {
        return houseName;
    }

    public void setHouseNameIfHas(String houseName) {
        this.houseName = houseName;
    }
}
