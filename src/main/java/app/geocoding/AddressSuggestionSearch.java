/*
 * Fetches address suggestions from the backend through ApiClient and turns the JSON reply into
 * SuggestedAddress objects. searchSuggestions is the entry point: it reads the centre and radius
 * of the current city from VtmSelector, falling back to the first visible city, and sends them
 * with the query through sendSuggestionRequest. It then hands the reply to parseSuggestions.
 * Parsing branches on each entry's kind. A point entry that has a street but no house, and a
 * street or house entry that has a house but no street, has its combined text split into street,
 * house and city. Parsing failures are logged and give an empty or shortened list instead of an
 * exception.
 */
package app.geocoding;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import geocoding.AddressSourceType;
import app.format.HtmlUtils;

import geocoding.TextNormalizer;

import tellato.VtmSelector;

import retrofit2.Response;

import ru.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import ru.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import ru.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddressZenreNix;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;

import api.ApiClient;

import app.logging.Logger2;

/**
 * Поиск подсказок адресов.
 */
public abstract class AddressSuggestionSearch {

    /**
     * Captures the run of digits that ends the text. The lazy prefix lets the group hold the whole
     * final run, so "Main 12" yields "12", while "Main 12a" or a text ending in a space does not
     * match.
     */
    private static final Pattern houseNumberPattern = Pattern.compile(".*?(\\d+)$");
    /**
     * Splits text at its first digit run: group 1 is everything before it, group 2 the digits and
     * group 3 the rest. For example, "Main 12 Town" gives "Main ", "12" and " Town", and text
     * without any digit does not match.
     */
    private static final Pattern addressPartsPattern = Pattern.compile("(\\D*)(\\d+)(.*)");

    /**
     * Returns the latitude of the city circle's centre, and null when there
     * is no city or the latitude is not positive, so cities with zero or southern latitudes send
     * null.
     */
    private static Double getCityLatitude() {
        CityInfo selectedCityInfo = VtmSelector.getInstance().getSelectedCityInGroup();
        
        // Если город не выбран, используем первый видимый город
        if (selectedCityInfo == null) {
            List<CityInfo> visibleCities = VtmSelector.getInstance().getVisibleCities(false);
            if (!visibleCities.isEmpty()) {
                selectedCityInfo = visibleCities.get(0);
            }
        }
        
        if (selectedCityInfo != null) {
            CityInfo.Circle2 circle = selectedCityInfo.getCityCircle();
            if (circle != null) {
                double lat = circle.getLatitude();
                if (lat > 0.0) {
                    return lat;
                }
            }
        }
        return null;
    }

    /**
     * Returns the longitude of the city circle's centre; zero or western
     * longitudes give null.
     */
    private static Double getCityLongitude() {
        CityInfo selectedCityInfo = VtmSelector.getInstance().getSelectedCityInGroup();
        
        // Если город не выбран, используем первый видимый город
        if (selectedCityInfo == null) {
            List<CityInfo> visibleCities = VtmSelector.getInstance().getVisibleCities(false);
            if (!visibleCities.isEmpty()) {
                selectedCityInfo = visibleCities.get(0);
            }
        }
        
        if (selectedCityInfo != null) {
            CityInfo.Circle2 circle = selectedCityInfo.getCityCircle();
            if (circle != null) {
                double lon = circle.getLongitude();
                if (lon > 0.0) {
                    return lon;
                }
            }
        }
        return null;
    }

    /**
     * Returns the city circle's radius as a Double, using the same selected-or-first-visible city
     * lookup as the latitude and longitude getters; each getter resolves the city on its own. A
     * missing city or circle, or a radius of zero or less, gives null.
     */
    private static Double getCityRadius() {
        CityInfo selectedCityInfo = VtmSelector.getInstance().getSelectedCityInGroup();
        
        // Если город не выбран, используем первый видимый город
        if (selectedCityInfo == null) {
            List<CityInfo> visibleCities = VtmSelector.getInstance().getVisibleCities(false);
            if (!visibleCities.isEmpty()) {
                selectedCityInfo = visibleCities.get(0);
            }
        }
        
        if (selectedCityInfo != null) {
            CityInfo.Circle2 circle = selectedCityInfo.getCityCircle();
            if (circle != null) {
                float radius = circle.getRadius();
                if (radius > 0.0f) {
                    return (double) radius;
                }
            }
        }
        return null;
    }

    /**
     * Reads a member as text and gives "" when the key is absent or holds JSON null, so the
     * branches below never see a null field. Other non-primitive values are left to getAsString,
     * which can throw and end the loop in parseSuggestions.
     */
    private static String getStringOrEmpty(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    /**
     * Sends one suggestion query and returns the raw JSON body. It returns null when the call
     * gives no response or an empty body, and parseSuggestions turns that null into an empty list.
     */
    private static JsonObject sendSuggestionRequest(
            String threadName,
            String threadNumber,
            String cityName,
            String userLanguage,
            boolean searchInGoogle,
            boolean searchInTm,
            boolean searchCityOnly,
            boolean searchIn2Gis,
            boolean searchInMapMd,
            Double cityRadius,
            Double cityBoundsRadius,
            Double cityMinRadius,
            String sessionToken
    ) {

        ApiClient apiClient = ApiClient.getInstance();
        // Если searchCityOnly не задан, вторая часть запроса дописывается к первой через пробел
        String requestQuery = searchCityOnly ? threadName : threadName + (!TextUtils.isEmpty(threadNumber) ? " " + threadNumber : "");
        // When searchCityOnly is set, the name goes as the query and the number as its own
        // argument. Otherwise the number is already inside the query, so that argument is null.
        // For "Main" and "12" the combined query is "Main 12", and with an empty number it is just
        // "Main".
        Response<JsonObject> response = apiClient.searchAddresses(true, true, searchCityOnly, requestQuery, !searchCityOnly ? null : threadNumber, cityName, userLanguage, searchInGoogle, searchInTm, searchIn2Gis, searchInMapMd, cityRadius, cityBoundsRadius, cityMinRadius, sessionToken);
        if (response == null || response.body() == null) {
            Logger2.getInstance().debugWithTag(AddressSuggestionSearch.class, "GEO_SERVICE", "response или response.body null");
            return null;
        }
        return response.body();
    }

    /**
     * Парсит строки с адресами.
     *
     * @param jsonData Ответ сервера.
     * @return Список найденных адресов.
     */
    static ArrayList<ru.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress> parseSuggestions(JsonObject jsonData) {
        // The list is returned even when parsing stops early, so callers get every entry read
        // before the first failure.
        ArrayList<ru.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress> addresses = new ArrayList<>();
        if (jsonData != null) {
            // Any exception thrown while reading an entry ends the whole loop here, not just that
            // entry. Only the coordinate reads and the text splitting below have their own catch
            // blocks.
            try {
                JsonObject innerData = jsonData.getAsJsonObject("data");
                if (innerData != null) {
                    JsonArray addressesData = innerData.getAsJsonArray("addresses");
                    if (addressesData != null) {
                        for (JsonElement element : addressesData) {
                            // A non-object element makes this cast throw a ClassCastException,
                            // which ends the loop.
                            JsonObject address = (JsonObject) element;
                            JsonElement placeIdElem = address.get("place_id");
                            String placeId = null;
                            if (placeIdElem != null) {
                                // A JSON null place_id throws here, because getAsString is not
                                // supported on JSON null; an absent key leaves placeId null.
                                placeId = placeIdElem.getAsString();
                            }

                            // Получаем kind из JSON
                            SuggestedAddress.AddressType kindEnum = null;
                            // Starting at "" means an absent kind reaches the final else branch
                            // with empty fields and a null kindEnum. Unknown kind strings take the
                            // same path, while a JSON null kind throws in getAsString and ends the
                            // loop.
                            String kind = "";
                            JsonElement kindElement = address.get("kind");
                            if (kindElement != null) {
                                kind = kindElement.getAsString();
                                if (kind != null) {
                                    switch (kind) {
                                        case "point":
                                            kindEnum = SuggestedAddress.AddressType.POINT;
                                            break;
                                        case "street":
                                            kindEnum = SuggestedAddress.AddressType.STREET;
                                            break;
                                        case "house":
                                            kindEnum = SuggestedAddress.AddressType.HOUSE;
                                            break;
                                    }
                                }
                            }

                            String city;
                            String street;
                            String house;
                            String point;
                            GeoPosition geoPosition;
                            
                            // Обрабатываем в зависимости от kind
                            if (kind != null && kind.equals("point")) {
                                // Обычная точка (POI)
                                city = getStringOrEmpty(address, "city");
                                street = getStringOrEmpty(address, "street");
                                house = getStringOrEmpty(address, "house");
                                point = getStringOrEmpty(address, "point");
                                
                                // Because getStringOrEmpty never returns null, this test is true
                                // only when house is empty and street is not, for example street
                                // "Main 12, Town" with no house. The street text is then split
                                // into street, house and city.
                                if (!(city != null && ((!city.isEmpty() || house != null) && (!house.isEmpty() || street == null || street.isEmpty())))) {
                                    // Данные неполные: разбираем строку улицы на части
                                    house = "";
                                    try {
                                        // The marker position decides which split is used. With
                                        // the marker, the text before it is street plus house, and
                                        // the text from it up to the next comma is the city.
                                        // Without it, addressPartsPattern is used.
                                        int markerIndex = street.indexOf(HtmlUtils.getCityMarker());
                                        if (markerIndex != -1) {
                                            // Часть до маркера содержит улицу с номером дома
                                            String streetWithHouse = street.substring(0, markerIndex).trim();
                                            // ← удаляем запятую в начале, если есть
                                            if (streetWithHouse.startsWith(",")) {
                                                // Only one comma is dropped at each end and no trim
                                                // follows, so a space next to a dropped comma stays
                                                // in streetWithHouse and can stop houseNumberPattern
                                                // from matching.
                                                streetWithHouse = streetWithHouse.substring(1);
                                            }
                                            // ← удаляем запятую в конце, если есть
                                            if (streetWithHouse.endsWith(",")) {
                                                streetWithHouse = streetWithHouse.substring(0, streetWithHouse.length() - 1);
                                            }
                                            // Ищем номер дома в этой части
                                            String houseNumber = "";
                                            // For "Main 12" this finds "12". A trailing "0" is
                                            // ignored and the house stays empty, as it does for
                                            // any text whose last character is not a digit.
                                            Matcher matcher = houseNumberPattern.matcher(streetWithHouse);
                                            if (matcher.find()) {
                                                String housePortion = matcher.group(1);
                                                if (housePortion != null && !housePortion.trim().equals("0")) {
                                                    houseNumber = housePortion.trim();
                                                }
                                            }

                                            // Город — часть начиная с маркера до запятой
                                            String afterMarker = street.substring(markerIndex).trim();
                                            // The city slice starts at the marker itself, so
                                            // cityPart includes the marker text when it is passed
                                            // to TextNormalizer. Without a comma, the slice runs
                                            // to the end of the string.
                                            int nextCommaIndex = afterMarker.indexOf(",");
                                            int searchEnd = nextCommaIndex != -1 ? nextCommaIndex : afterMarker.length();
                                            String cityPart = afterMarker.substring(0, searchEnd);

                                            // City and house are assigned before street, so if a
                                            // later step throws, the catch leaves the new city and
                                            // house next to the original street text.
                                            city = TextNormalizer.normalize(cityPart);
                                            house = TextNormalizer.normalize(houseNumber);

                                            if (!houseNumber.isEmpty()) {
                                                // Удаляем номер дома из строки улицы
                                                int houseIndex = streetWithHouse.lastIndexOf(houseNumber);
                                                // lastIndexOf takes the final occurrence, so in
                                                // "Block 12 Main 12" only the trailing "12" and what
                                                // follows it are cut, leaving "Block 12 Main".
                                                if (houseIndex != -1) {
                                                    streetWithHouse = streetWithHouse.substring(0, houseIndex).trim();
                                                }
                                            }

                                            // ← убираем запятую в конце, если она осталась
                                            if (streetWithHouse.endsWith(",")) {
                                                // The trim above can expose a comma that stood
                                                // before the number: "Main, 12" becomes "Main," and
                                                // then "Main".
                                                streetWithHouse = streetWithHouse.substring(0, streetWithHouse.length() - 1);
                                            }
                                            street = TextNormalizer.normalize(streetWithHouse);
                                        } else {
                                            // Маркер не найден: делим строку на текст, номер и остаток
                                            Matcher fallbackMatcher = addressPartsPattern.matcher(street);

                                            // find needs at least one digit. If there is none,
                                            // street keeps its original text and house stays
                                            // empty.
                                            if (fallbackMatcher.find()) {
                                                String streetFromText = TextNormalizer.normalize(fallbackMatcher.group(1));
                                                String houseFromText = TextNormalizer.normalize(fallbackMatcher.group(2));
                                                // Group 3 holds everything after the first number,
                                                // so for "Main 12, Town" the city text is ", Town"
                                                // before normalizing.
                                                String cityFromText = TextNormalizer.normalize(fallbackMatcher.group(3));

                                                // Each part replaces its field only when it is
                                                // non-empty after normalizing. Otherwise the JSON
                                                // value, or for house the empty string, stays in
                                                // place.
                                                if (houseFromText != null && !houseFromText.isEmpty()) {
                                                    house = houseFromText;
                                                }
                                                if (cityFromText != null && !cityFromText.isEmpty()) {
                                                    city = cityFromText;
                                                }
                                                if (streetFromText != null && !streetFromText.isEmpty()) {
                                                    street = streetFromText;
                                                }
                                            }
                                        }
                                    } catch (Throwable e) {
                                        // A failure while splitting is logged, and the entry is
                                        // still added with whatever fields were set before the
                                        // failure.
                                        Logger2.getInstance().logException(e);
                                    }
                                }

                                // Берем координаты из JSON данных
                                try {
                                    // A missing lat or lon makes get return null and this call
                                    // throw. The catch keeps the entry with a null position
                                    // instead of dropping it.
                                    double lat = address.get("lat").getAsDouble();
                                    double lon = address.get("lon").getAsDouble();
                                    geoPosition = new GeoPosition(lat, lon);
                                } catch (Exception e) {
                                    Logger2.getInstance().logException(e);
                                    geoPosition = null;
                                }
                            } else if (kind != null && (kind.equals("street") || kind.equals("house"))) {
                                // kind: street или house
                                city = getStringOrEmpty(address, "city");
                                street = getStringOrEmpty(address, "street");
                                house = getStringOrEmpty(address, "house");

                                // This mirrors the point check with street and house swapped: it
                                // is true only when street is empty and house is not, for example
                                // house "Main 12, Town". The house text is then split the same
                                // way.
                                if (!(city != null && (!city.isEmpty() || street != null) && (!street.isEmpty() || house == null || house.isEmpty()))) {
                                    // Данные неполные: разбираем строку дома на части
                                    try {
                                        // Same split as in the point branch, applied to the house
                                        // text. With the marker, house is overwritten with just
                                        // the number or an empty string. Without the marker and
                                        // with no digit, house keeps its full text.
                                        int markerIndex = house.indexOf(HtmlUtils.getCityMarker());
                                        if (markerIndex != -1) {
                                            // Часть до маркера содержит улицу с номером дома
                                            String streetWithHouse = house.substring(0, markerIndex).trim();
                                            // ← удаляем запятую в начале, если есть
                                            if (streetWithHouse.startsWith(",")) {
                                                streetWithHouse = streetWithHouse.substring(1);
                                            }
                                            // ← удаляем запятую в конце, если есть
                                            if (streetWithHouse.endsWith(",")) {
                                                streetWithHouse = streetWithHouse.substring(0, streetWithHouse.length() - 1);
                                            }
                                            // Ищем номер дома в этой части
                                            String houseNumber = "";
                                            Matcher matcher = houseNumberPattern.matcher(streetWithHouse);
                                            if (matcher.find()) {
                                                String housePortion = matcher.group(1);
                                                if (housePortion != null && !housePortion.trim().equals("0")) {
                                                    houseNumber = housePortion.trim();
                                                }
                                            }
                                            
                                            // Город — часть начиная с маркера до запятой
                                            String afterMarker = house.substring(markerIndex).trim();
                                            int nextCommaIndex = afterMarker.indexOf(",");
                                            int searchEnd = nextCommaIndex != -1 ? nextCommaIndex : afterMarker.length();
                                            String cityPart = afterMarker.substring(0, searchEnd);

                                            city = TextNormalizer.normalize(cityPart);
                                            house = TextNormalizer.normalize(houseNumber);

                                            if (!houseNumber.isEmpty()) {
                                                // Удаляем номер дома из строки улицы
                                                int houseIndex = streetWithHouse.lastIndexOf(houseNumber);
                                                if (houseIndex != -1) {
                                                    streetWithHouse = streetWithHouse.substring(0, houseIndex).trim();
                                                }
                                            }

                                            // ← убираем запятую в конце, если она осталась
                                            if (streetWithHouse.endsWith(",")) {
                                                streetWithHouse = streetWithHouse.substring(0, streetWithHouse.length() - 1);
                                            }
                                            street = TextNormalizer.normalize(streetWithHouse);
                                        } else {
                                            // Маркер не найден: делим строку на текст, номер и остаток
                                            Matcher fallbackMatcher = addressPartsPattern.matcher(house);

                                            if (fallbackMatcher.find()) {
                                                String streetFromText = TextNormalizer.normalize(fallbackMatcher.group(1));
                                                String houseFromText = TextNormalizer.normalize(fallbackMatcher.group(2));
                                                String cityFromText = TextNormalizer.normalize(fallbackMatcher.group(3));

                                                if (streetFromText != null && !streetFromText.isEmpty()) {
                                                    street = streetFromText;
                                                }
                                                if (houseFromText != null && !houseFromText.isEmpty()) {
                                                    house = houseFromText;
                                                }
                                                if (cityFromText != null && !cityFromText.isEmpty()) {
                                                    city = cityFromText;
                                                }
                                            }
                                        }
                                    } catch (Throwable e) {
                                        Logger2.getInstance().logException(e);
                                    }
                                }

                                // Street and house entries never carry a point name, even when the
                                // JSON has one.
                                point = "";
                                // Берем координаты из JSON данных
                                try {
                                    double lat = address.get("lat").getAsDouble();
                                    double lon = address.get("lon").getAsDouble();
                                    geoPosition = new GeoPosition(lat, lon);
                                } catch (Exception e) {
                                    Logger2.getInstance().logException(e);
                                    geoPosition = null;
                                }
                            } else {
                                // Если kind неизвестен, используем значения по умолчанию
                                city = "";
                                street = "";
                                house = "";
                                point = "";
                                geoPosition = null;
                            }

                            // Every entry is tagged with the TAXI_MASTER source whatever search
                            // flags were set. The constructor takes street, house, city and point
                            // in that order, not the city-first order in which they were read
                            // above.
                            SuggestedAddress suggestedAddressToAdd = new SuggestedAddressZenreNix(street, house, city, point, geoPosition, kindEnum, AddressSourceType.GeocodingType.TAXI_MASTER, placeId);
                            addresses.add(suggestedAddressToAdd);
                        }
                    }
                }
            } catch (Exception e) {
                // The exception is logged here and ends parsing; entries already added are
                // returned.
                Logger2.getInstance().logException(e);
            }
        }

        return addresses;
    }

    public static ArrayList<SuggestedAddress> searchSuggestions(
            String threadName,
            String threadNumber,
            String cityName,
            String userLanguage,
            boolean searchInGoogle,
            boolean searchInTm,
            boolean searchCityOnly,
            boolean searchIn2Gis,
            boolean searchInMapMd,
            String sessionToken
    ) {
        // Each call reads the city latitude, longitude and radius afresh, and any of them may be
        // null. They are passed as the three Double arguments in that order, and a null reply
        // yields an empty list.
        return parseSuggestions(sendSuggestionRequest(threadName, threadNumber, cityName, userLanguage, searchInGoogle, searchInTm, searchCityOnly, searchIn2Gis, searchInMapMd, getCityLatitude(), getCityLongitude(), getCityRadius(), sessionToken));
    }

}
