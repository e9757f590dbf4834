/*
 * Round-trips Customization objects through a Gson set up with the project's own serializer and
 * deserializer, then reads typed values back by key. One test checks that the timestamp and values
 * of each kind survive, while the restored copy is not valid cache data until it is marked
 * CACHE_CHECKED. The other test checks the defaults given for a missing timestamp, for missing
 * keys and for work_status.
 */
package customization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import ru.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;
import ru.zenrenix.taxophone.provider.customization_provider.models.Customization;

/** The service's customization as the start-up load caches it between runs and reads its flags. */
public class CustomizationCacheFormatTest {
    /**
     * GsonBuilder keeps a JsonSerializer and a JsonDeserializer registered for the same type side
     * by side, so toJson uses CustomizationSerializer and fromJson uses CustomizationDeserializer.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Customization.class, new CustomizationSerializer())
            .registerTypeAdapter(Customization.class, new CustomizationDeserializer())
            .create();

    @Test
    public void aStoredCustomizationComesBackWithItsTimestampAndFlagsButUnchecked() {
        JsonObject data = JsonParser.parseString(
                "{\"use_stops\":true,\"orders_count\":3,\"min_android_version\":7,\"about_app\":\"Taxi\","
                        + "\"chats_links\":{\"telegram\":\"t.me/taxi\"},\"attributes_ids\":[\"a\",\"b\"]}")
                .getAsJsonObject();
        Customization fresh = new Customization(1700000000L, data);
        // The object is marked as freshly loaded before it is written, so the later false validity
        // check shows that this state does not come back from the stored JSON.
        fresh.setCacheType(CacheableData.CacheType.NETWORK_VALID);

        Customization restored = gson.fromJson(gson.toJson(fresh, Customization.class), Customization.class);

        assertEquals(1700000000L, restored.getTimestamp());
        assertTrue(restored.getBooleanCustomization("use_stops"));
        assertEquals(3, restored.getIntegerCustomization("orders_count"));
        assertEquals("Taxi", restored.getStringCustomization("about_app"));
        assertEquals("t.me/taxi", restored.getObjectCustomization("chats_links").get("telegram").getAsString());
        assertEquals(2, restored.getStringArrayCustomization("attributes_ids").size());
        // a copy read back from storage is used only after the start-up load checks it
        assertFalse(CacheableData.isCachedDataValid(restored));
        restored.setCacheType(CacheableData.CacheType.CACHE_CHECKED);
        assertTrue(CacheableData.isCachedDataValid(restored));
    }

    @Test
    public void missingTimestampAndKeysReadAsOutdatedAndEmpty() {
        // Only the data object is given, with no timestamp field and none of the keys read below.
        Customization restored = gson.fromJson("{\"data\":{\"work_status\":\"stopped\"}}", Customization.class);

        assertEquals(-1L, restored.getTimestamp());
        assertFalse(restored.getBooleanCustomization("use_stops"));
        assertEquals(0, restored.getIntegerCustomization("orders_count"));
        assertNull(restored.getStringCustomization("about_app"));
        assertTrue(restored.getStringArrayCustomization("attributes_ids").isEmpty());
        assertEquals(Customization.WorkStatus.Stopped, restored.getWorkStatus());
        // A data object without work_status reads as Ok, while "stopped" above maps to Stopped.
        assertEquals(Customization.WorkStatus.Ok, new Customization(1L, new JsonObject()).getWorkStatus());
    }
}
