/*
 * Turns a route JSON object into a RouteWrapper through one Gson instance per parser, with
 * RouteDeserializer registered for that type.
 */
package app.routes;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.lang.reflect.Modifier;

import ru.zenrenix.taxophone.provider.routes_provider.internal.RouteDeserializer;
import ru.zenrenix.taxophone.provider.routes_provider.models.wrappers.RouteWrapper;

public class RouteParser {

    private final Gson gson;

    public RouteParser(){
        this.gson = new GsonBuilder()
                .registerTypeAdapter(RouteWrapper.class, new RouteDeserializer())
                .excludeFieldsWithModifiers(
                        Modifier.FINAL,
                        Modifier.TRANSIENT,
                        Modifier.STATIC)
                .create();
    }

    public RouteWrapper parseRoute(JsonObject rootObject){
        // A null rootObject makes Gson return null instead of throwing.
        return gson.fromJson(rootObject, RouteWrapper.class);
    }
}
