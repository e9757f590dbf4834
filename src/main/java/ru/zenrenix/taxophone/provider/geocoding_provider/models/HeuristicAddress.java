package ru.zenrenix.taxophone.provider.geocoding_provider.models;

/**
 * Строка поиска, разобранная на улицу (или название объекта) и номер дома.
 */
public class HeuristicAddress {

    private final String street;
    private final String house;

    public HeuristicAddress(String street, String house) {
        this.street = street;
        this.house = house;
    }

    public String getStreet() {
        return street;
    }

    public String getHouse() {
        return house;
    }
}
