/*
 * Finds houses and points of interest near a position in the bundled address database.
 * searchNearby turns a centre and radius into a bounding box. It runs one query over houses joined
 * to their streets and cities, and a second over POIs joined to their cities, both with the same
 * box. Each cursor row becomes a local suggested address, with houses first in the returned list
 * and POIs after them.
 */
package app.geocoding.local;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Locale;

import app.geo.GeoBounds;
import app.geo.GeoBoundsFactory;

import app.logging.Logger2;

import geocoding.AddressSourceType;

import ru.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import ru.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import ru.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddressLocalDB;

public abstract class LocalAddressSearch {
    /**
     * Each row becomes a HOUSE suggestion carrying street, house and city, with an empty fourth
     * text field. Coordinates are read as strings and parsed, so a null or non-numeric value makes
     * parseDouble throw.
     */
    private static ArrayList readHouses(Cursor cursor) {
        ArrayList suggestions = new ArrayList();

        while(cursor.moveToNext()) {
            int nameColumn = cursor.getColumnIndex("house_name");
            int streetColumn = cursor.getColumnIndex("street_name");
            int cityColumn = cursor.getColumnIndex("city_name");
            int latColumn = cursor.getColumnIndex("latitude");
            int lonColumn = cursor.getColumnIndex("longitude");
            String houseName = cursor.getString(nameColumn);
            String streetName = cursor.getString(streetColumn);
            String city = cursor.getString(cityColumn);
            String latString = cursor.getString(latColumn);
            String lonString = cursor.getString(lonColumn);
            double lat = Double.parseDouble(latString);
            double lon = Double.parseDouble(lonString);
            GeoPosition position = new GeoPosition(lat, lon);
            SuggestedAddress address = new SuggestedAddressLocalDB(streetName, houseName, city,
                    "", position, SuggestedAddress.AddressType.HOUSE, AddressSourceType.GeocodingType.LOCAL);
            suggestions.add(address);
        }

        return suggestions;
    }

    /**
     * Works like readHouses but for POI rows. Street and house are empty, the POI name goes in the
     * fourth text field, and the type is POINT.
     */
    private static ArrayList readPois(Cursor cursor) {
        ArrayList suggestions = new ArrayList();

        while(cursor.moveToNext()) {
            int nameColumn = cursor.getColumnIndex("poi_name");
            int cityColumn = cursor.getColumnIndex("city_name");
            int latColumn = cursor.getColumnIndex("latitude");
            int lonColumn = cursor.getColumnIndex("longitude");
            String houseName = cursor.getString(nameColumn);
            String city = cursor.getString(cityColumn);
            String latString = cursor.getString(latColumn);
            String lonString = cursor.getString(lonColumn);
            double lat = Double.parseDouble(latString);
            double lon = Double.parseDouble(lonString);
            GeoPosition position = new GeoPosition(lat, lon);
            SuggestedAddress address = new SuggestedAddressLocalDB("", "", city,
                    houseName, position, SuggestedAddress.AddressType.POINT, AddressSourceType.GeocodingType.LOCAL);
            suggestions.add(address);
        }

        return suggestions;
    }

    public static ArrayList searchNearby(GeoPosition central, double radius, Context context) {
        GeoBounds bounds = GeoBoundsFactory.circleBounds(central, radius);
        // The box's X bounds are compared with latitude and its Y bounds with longitude, in this
        // argument order. Comparisons are strict, so a point lying exactly on an edge is excluded.
        String[] selectionArgs = new String[]{String.valueOf(bounds.getMinX()), String.valueOf(bounds.getMaxX()), String.valueOf(bounds.getMinY()), String.valueOf(bounds.getMaxY())};
        String sql = "SELECT h.name AS house_name, s.name AS street_name, c.name AS city_name, h.latitude AS latitude, h.longitude AS longitude FROM houses h INNER JOIN streets s ON h.street_id=s.id INNER JOIN cities c ON s.city_id=c.id WHERE h.latitude > ? AND h.latitude < ? AND h.longitude > ? AND h.longitude < ?";
        Cursor cursor = AddressDatabase.getInstance(context).query(sql, selectionArgs);
        ArrayList houses = readHouses(cursor);
        // Each cursor is closed once it is fully read, before the next query runs on the shared
        // connection.
        cursor.close();
        // Locale.US keeps a dot as the decimal separator in the logged coordinates, shown to six
        // places.
        String coords = String.format(Locale.US, "по координатам [%1$.6f, %2$.6f] найдено %3$d домов", new Object[]{central.getLatitude(), central.getLongitude(), houses.size()});
        Logger2.getInstance().debugWithTag( LocalAddressSearch.class, "LOCAL_DB", coords );

        // Reusing the same arguments makes both queries search the same box.
        sql = "SELECT p.name AS poi_name, c.name AS city_name, p.latitude AS latitude, p.longitude AS longitude FROM poi p INNER JOIN cities c ON p.city_id=c.id WHERE p.latitude > ? AND p.latitude < ? AND p.longitude > ? AND p.longitude < ?";
        cursor = AddressDatabase.getInstance(context).query(sql, selectionArgs);
        ArrayList pointsOfInterest = readPois(cursor);
        cursor.close();
        coords = String.format(Locale.US, "по координатам [%1$.6f, %2$.6f] найдено %3$d адресов", new Object[]{central.getLatitude(), central.getLongitude(), pointsOfInterest.size()});
        Logger2.getInstance().debugWithTag( LocalAddressSearch.class, "LOCAL_DB", coords );
        // POIs are appended in place, with no deduplication and no sorting by distance.
        houses.addAll(pointsOfInterest);
        return houses;
    }
}
