/*
 * Keeps one JSON file per data set (day types, routes, stops) and per tag in the application's
 * private files directory. Save methods serialize a wrapper through the shared LocalParser and
 * overwrite the file. Get methods read the file back into a JsonObject and hand it to the parser.
 * A missing or unreadable file therefore comes back as null, or as version 0 from the version
 * getters, and clear deletes all three files for one tag.
 */
package ru.zenrenix.taxophone.provider.routes_provider.internal.local;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.routes_provider.models.wrappers.DayTypeWrapper;
import ru.zenrenix.taxophone.provider.routes_provider.models.wrappers.RouteWrapper;
import ru.zenrenix.taxophone.provider.routes_provider.models.wrappers.StopsWrapper;

public abstract class LocalRouteCache {

    /**
     * Stateless helper shared by all the static methods.
     */
    private static final LocalParser parser = new LocalParser();

    /**
     * Each file is deleted only when it exists, so clearing a tag that was never saved does
     * nothing, and other tags' files are untouched.
     */
    public static void clear(String tag) {
        String fileName = dayTypesFileName(tag);
        File file = new File(TaxophoneApplication.instance().getFilesDir(), fileName);
        if (file.exists()) {
            file.delete();
        }

        fileName = stopsFileName(tag);
        file = new File(TaxophoneApplication.instance().getFilesDir(), fileName);
        if (file.exists()) {
            file.delete();
        }

        fileName = routesFileName(tag);
        file = new File(TaxophoneApplication.instance().getFilesDir(), fileName);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * The tag is part of the name: for tag "42" this gives get_work_calendar_day_types-42.json, so
     * each tag keeps its own cache.
     */
    private static String dayTypesFileName(String tag) {
        return "get_work_calendar_day_types-" + tag + ".json";
    }

    /**
     * Reads the whole file as UTF-8 text and parses it as one JSON object. Returns null when the
     * file does not exist, when reading fails, when the text is not valid JSON, or when the top
     * level is not an object (getAsJsonObject throws IllegalStateException). The error is only
     * printed.
     */
    private static JsonObject readJson(String fileName) {
        try {
            File file = new File(TaxophoneApplication.instance().getFilesDir(), fileName);
            if (file.exists()) {
                FileInputStream is = new FileInputStream(file);
                byte[] buff = new byte[is.available()];
                is.read(buff);
                is.close();
                return JsonParser.parseString(new String(buff, StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } catch (IOException | IllegalStateException | JsonParseException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    private static String routesFileName(String tag) {
        return "get_routes-" + tag + ".json";
    }

    /**
     * Gives 0 when the file for this tag is absent or unreadable, as do the other two version
     * getters.
     */
    public static int getDayTypesVersion(String tag) {
        String fileName = dayTypesFileName(tag);
        return parser.parseVersion(readJson(fileName));
    }

    public static int getRoutesVersion(String tag) {
        String fileName = routesFileName(tag);
        return parser.parseVersion(readJson(fileName));
    }

    private static String stopsFileName(String tag) {
        return "get_route_stops-" + tag + ".json";
    }

    public static int getStopsVersion(String tag) {
        String fileName = stopsFileName(tag);
        return parser.parseVersion(readJson(fileName));
    }

    public static DayTypeWrapper getDayTypes(String tag) {
        String fileName = dayTypesFileName(tag);
        return parser.parseDayTypeWrapper(readJson(fileName));
    }

    /**
     * Replaces the file's whole content with data. Any exception is printed and swallowed, so the
     * save methods give callers no sign of failure.
     */
    private static void writeFile(String fileName, String data) {
        try {
            File file = new File(TaxophoneApplication.instance().getFilesDir(), fileName);
            FileOutputStream os = new FileOutputStream(file);
            try {
                if (!file.exists()) {
                    file.createNewFile();
                }
                os.write(data.getBytes());
            } finally {
                os.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The next getDayTypes or getDayTypesVersion call with the same tag reads what this writes.
     */
    public static void saveDayTypes(DayTypeWrapper wrapper, String tag) {
        writeFile(dayTypesFileName(tag), parser.serializeDayTypeWrapper(wrapper));
    }

    public static RouteWrapper getRoutes(String tag) {
        String fileName = routesFileName(tag);
        return parser.parseRouteWrapper(readJson(fileName));
    }

    public static void saveRoutes(RouteWrapper wrapper, String tag) {
        writeFile(routesFileName(tag), parser.serializeRouteWrapper(wrapper));
    }

    public static StopsWrapper getStops(String tag) {
        String fileName = stopsFileName(tag);
        return parser.parseStopsWrapper(readJson(fileName));
    }

    public static void saveStops(StopsWrapper wrapper, String tag) {
        writeFile(stopsFileName(tag), parser.serializeStopsWrapper(wrapper));
    }
}
