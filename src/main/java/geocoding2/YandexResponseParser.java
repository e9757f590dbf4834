/*
 * Converts Yandex geocoder JSON into SuggestedAddressYandex objects. The two list methods walk
 * response, GeoObjectCollection and featureMember and hand each feature to parseSuggestedAddress,
 * which reads the point, the kind and the nested Country, AdministrativeArea,
 * SubAdministrativeArea and Locality nodes. Small helpers read optional strings along a key path
 * and give null or a default where a node or key is absent. Failures are logged and lead to an
 * empty or shorter list instead of an exception.
 */
package geocoding2;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.ArrayList;

import app.logging.Logger2;
import geocoding.AddressSourceType;
import ru.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import ru.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import ru.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddressYandex;

class YandexResponseParser {

    /**
     * Walks keys[0..n-2] as nested objects and reads keys[n-1] as a string, so
     * {"Thoroughfare","Premise","PremiseNumber"} reads node.Thoroughfare.Premise.PremiseNumber; a
     * single key reads straight from node, and any missing step gives null.
     */
    private String getNestedString(JsonObject node, String[] keys) {
        if (node == null || keys.length < 1) return null;

        JsonObject nestedNode = null;
        String key;
        if (keys.length == 1) {
            key = keys[0];
            nestedNode = node;
        }
        else {
            if (node.has(keys[0])) nestedNode = node.getAsJsonObject(keys[0]);
            else return null;

            for (int i = 1; i < keys.length - 1; i++) {
                if (nestedNode.has(keys[i])) nestedNode = nestedNode.getAsJsonObject(keys[i]);
                else return null;
            }
            key = keys[keys.length - 1];
        }

        return getStringOrDefault(nestedNode, key, null);
    }

    private String getStringOrDefault(JsonObject node, String key, String defaultValue) {
        if (node != null && key != null && node.has(key)) {
            return node.get(key).getAsString();
        }
        return defaultValue;
    }

    private String getStringOrEmpty(JsonObject node, String key) {
        return getStringOrDefault(node, key, "");
    }

    /**
     * pos holds "longitude latitude" split by a space, so "37.61 55.75" gives latitude 55.75 and
     * longitude 37.61; a missing Point or pos, or an empty pos, gives null.
     */
    private GeoPosition parsePoint(JsonObject geoObject) {
        GeoPosition position = null;
        if (geoObject != null && geoObject.has("Point")) {
            JsonElement posElement = geoObject.getAsJsonObject("Point").get("pos");
            if (posElement != null) {
                String posStr = posElement.getAsString();
                if (posStr != null && !posStr.isEmpty()) {
                    String[] posCoordinates = posStr.split(" ");
                    double latitude = Double.parseDouble(posCoordinates[1]);
                    double longitude = Double.parseDouble(posCoordinates[0]);
                    position = new GeoPosition(latitude, longitude);
                }
            }
        }
        return position;
    }

    /**
     * Only "house" and "street"/"route" get their own types; every other kind, listed or not,
     * becomes POINT. The caller passes only non-null kinds.
     */
    private SuggestedAddress.AddressType parseAddressType(String yandexKind) {
        switch (yandexKind) {
            case "house":
                return SuggestedAddress.AddressType.HOUSE;
            case "street":
            case "route":
                return SuggestedAddress.AddressType.STREET;
            case "airport":
            case "area":
            case "bridge":
            case "cemetery":
            case "country":
            case "district":
            case "hydro":
            case "km":
            case "locality":
            case "metro":
            case "other":
            case "province":
            case "poi":
            case "railway":
            case "vegetation":
            default:
                return SuggestedAddress.AddressType.POINT;
        }
    }

    /**
     * Works on one featureMember element: its GeoObject supplies point, description and name, and
     * GeocoderMetaData supplies kind and AddressDetails.
     */
    private SuggestedAddressYandex parseSuggestedAddress(JsonElement addressFeature) {

        JsonObject featureObject = null;
        if (addressFeature.getAsJsonObject() != null) featureObject = addressFeature.getAsJsonObject().getAsJsonObject("GeoObject");
        GeoPosition position = parsePoint(featureObject);
        String description = getStringOrDefault(featureObject, "description", null);

        JsonObject metaDataProp = null;
        if (featureObject != null) metaDataProp = featureObject
                .getAsJsonObject("metaDataProperty")
                .getAsJsonObject("GeocoderMetaData");

        String yandexKind = null;
        if (metaDataProp != null) yandexKind = metaDataProp.get("kind").getAsString();
        // Without GeocoderMetaData the kind is UNKNOWN, which takes the default path in the first
        // switch below and matches no case in the second.
        SuggestedAddress.AddressType kind = (yandexKind != null) ? parseAddressType(yandexKind) : SuggestedAddress.AddressType.UNKNOWN;

        String country;
        String region;
        String locality;
        String street = null;
        String house = null;
        String name;
        String city;

        try {

            JsonObject addressDetails = null;
            if (metaDataProp != null) addressDetails = metaDataProp
                    .getAsJsonObject("AddressDetails");

            JsonObject countryObject = null;
            if (addressDetails != null) countryObject = addressDetails.getAsJsonObject("Country");

            country = null;
            // The AddressLine is only the starting value: a non-empty feature name replaces it
            // later, and so does the name in the catch block.
            if (countryObject != null) country = countryObject.get("AddressLine").getAsString();

            JsonObject adminArea = null;
            if (countryObject != null) adminArea = countryObject.getAsJsonObject("AdministrativeArea");

            region = "";
            JsonObject subAdminArea = null;
            locality = "";
            JsonElement localityElement = null;
            // With a SubAdministrativeArea, Locality is read from it and its name becomes
            // locality; otherwise Locality comes from AdministrativeArea, or from Country when
            // there is no AdministrativeArea. locality stays "" unless a sub-area name is found.
            if (adminArea != null) {
                region = adminArea.get("AdministrativeAreaName").getAsString();
                subAdminArea = adminArea.getAsJsonObject("SubAdministrativeArea");
                if (subAdminArea == null) {
                    localityElement = adminArea.get("Locality");
                }
                else {
                    localityElement = subAdminArea.get("Locality");
                    locality = subAdminArea.get("SubAdministrativeAreaName").getAsString();
                }
            }
            else if (countryObject != null) localityElement = countryObject.get("Locality");

            // Only an object Locality gets the street and house handling; a missing or non-object
            // Locality goes to the else branch, which returns early.
            if (localityElement instanceof JsonObject) {
                JsonObject localityObject = (JsonObject) localityElement;
                JsonObject dependentLocality = localityObject.getAsJsonObject("DependentLocality");
                // dependentLocalityName comes from the Locality's LocalityName and
                // subAdminAreaName from DependentLocality's DependentLocalityName; "" and null
                // mean absent.
                String dependentLocalityName = getStringOrEmpty(localityObject, "LocalityName");

                String subAdminAreaName = null;
                if (dependentLocality != null) {
                    subAdminAreaName = dependentLocality.get("DependentLocalityName").getAsString();
                }

                // Points and streets without a locality name fall back to the sub-area, then keep the region
                switch (kind) {
                    // A STREET or POINT with a non-empty name skips the if and falls through to
                    // default, so region becomes that name; HOUSE and UNKNOWN always take default,
                    // even with an empty name. Example: a POINT with LocalityName "" and sub-area
                    // "X" gets region "X".
                    case STREET:
                    case POINT:
                        if (TextUtils.isEmpty(dependentLocalityName)) {
                            if (!TextUtils.isEmpty(locality)) region = locality;
                            break;
                        }
                    default:
                        region = dependentLocalityName;
                        break;
                }

                // The DependentLocality paths are tried only when the Locality's own Thoroughfare
                // gives nothing; a null dependentLocality makes getNestedString return null.
                street = getNestedString(localityObject, new String[]{"Thoroughfare", "ThoroughfareName"});
                if (street == null) street = getNestedString(dependentLocality, new String[]{"Thoroughfare", "ThoroughfareName"});

                house = getNestedString(localityObject, new String[]{"Thoroughfare", "Premise", "PremiseNumber"});
                if (house == null) house = getNestedString(dependentLocality, new String[]{"Thoroughfare", "Premise", "PremiseNumber"});

                name = featureObject.get("name").getAsString();
                if (!TextUtils.isEmpty(name)) country = name;

                // For STREET, street falls back from the Thoroughfare name to
                // DependentLocalityName, then to the feature name. HOUSE also tries
                // DependentLocality.Premise.PremiseNumber and ends with "", so its house is never
                // null here; POINT and UNKNOWN keep what was found.
                switch (kind) {
                    case STREET:
                        if (street == null) street = subAdminAreaName;
                        if (street == null) street = name;
                        break;
                    case HOUSE:
                        if (street == null) street = subAdminAreaName;
                        if (house == null) house = getNestedString(dependentLocality, new String[]{"Premise", "PremiseNumber"});
                        if (street == null) street = name;
                        if (house == null) house = "";
                        break;
                }

                city = !TextUtils.isEmpty(region) ? region : "";
            }
            else {
                // With no sub-area or an empty sub-area name, the AddressLine becomes locality;
                // street, house and city stay null and the position is kept even for STREET.
                if (subAdminArea == null || TextUtils.isEmpty(locality)) locality = country;

                String localityText = (locality != null) ? locality : "";
                return new SuggestedAddressYandex(null, null, null, locality, localityText,
                        description, position, kind, AddressSourceType.GeocodingType.YANDEX);
            }
        }
        catch (JsonParseException e) {
            // Only JsonParseException lands here; other exceptions leave this method and are
            // caught by the list parsers. The feature name becomes country, while street keeps any
            // value already read.
            Logger2.getInstance().logException(e);
            country = featureObject.get("name").getAsString();
            house = null;
            city = null;
        }

        // Reached from the object-Locality path and from the catch; STREET results drop their
        // position here, unlike the early return above.
        String text = getStringOrDefault(featureObject, "name", null);
        if (kind == SuggestedAddress.AddressType.STREET) position = null;

        return new SuggestedAddressYandex(street, house, city, country,
                text, description, position, kind, AddressSourceType.GeocodingType.YANDEX);
    }

    /**
     * Parses every featureMember in order; an exception from any feature stops the loop and is
     * logged, and the entries already added are still returned. A null response or a missing path
     * gives an empty list.
     */
    ArrayList parseAllResults(JsonElement response) {
        ArrayList results = new ArrayList();
        if (response == null) return results;

        try {
            JsonArray geocoderResult = response.getAsJsonObject()
                    .getAsJsonObject("response")
                    .getAsJsonObject("GeoObjectCollection")
                    .getAsJsonArray("featureMember");

            for (JsonElement feature : geocoderResult) {
                SuggestedAddressYandex suggestedAddressYandex = parseSuggestedAddress(feature);
                results.add(suggestedAddressYandex);
            }
        }
        catch (Exception e) {
            Logger2.getInstance().logException(e);
        }
        return results;
    }

    /**
     * Parses only featureMember[0]; an empty array makes get(0) throw, which is logged and leaves
     * the list empty, so callers get zero or one entry.
     */
    ArrayList parseFirstResult(JsonElement response) {
        ArrayList results = new ArrayList();
        if (response == null) return results;

        try {
            JsonArray geocoderResult = response.getAsJsonObject()
                    .getAsJsonObject("response")
                    .getAsJsonObject("GeoObjectCollection")
                    .getAsJsonArray("featureMember");

            SuggestedAddressYandex suggestedAddressYandex = parseSuggestedAddress(geocoderResult.get(0));
            results.add(suggestedAddressYandex);

        }
        catch (Exception e) {
            Logger2.getInstance().logException(e);
        }
        return results;
    }
}
