/*
 * These tests cover the company card's round trip and its lookups. card() builds a server answer
 * as JSON, with a name, an email, a site, tariffs HTML and an optional phone, and passes it
 * through the deserializer. The Gson instance writes the card and reads it back as storage would.
 * The extractor is then checked for the tariffs, for the choice of phone with an office fallback,
 * and for chat links parsed from a JSON object.
 */
package taxi.company;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.provider.taxi_company_provider.models.BradaDexTimestamped;
import ru.zenrenix.taxophone.provider.taxi_company_provider.models.ChatsLinks;

/** The taxi company card: read from the server's answer, kept between runs, and its contacts. */
@RunWith(RobolectricTestRunner.class)
public class BradaDexCardTest {
    /**
     * Both adapters are registered for one type. Gson uses the serializer for toJson and the
     * deserializer for fromJson, so a round trip exercises each.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(BradaDexTimestamped.class, new BradaDexTimestampedSerializer())
            .registerTypeAdapter(BradaDexTimestamped.class, new BradaDexTimestampedDeserializer())
            .create();
    private final BradaDexDataExtractor extractor = new BradaDexDataExtractor();

    /**
     * A null phone leaves the field out of the JSON entirely, while an empty string keeps the
     * field with no text. The deserialize context is passed as null.
     */
    private BradaDexTimestamped card(String phone) {
        String json = "{\"code\":0,\"timestamp\":42,\"data\":{\"name\":\"City Taxi\",\"email\":\"info@taxi.test\","
                + "\"url\":\"https://taxi.test\",\"tariffs\":\"<p>tariffs</p>\""
                + (phone != null ? ",\"phone\":\"" + phone + "\"" : "") + "}}";
        return new BradaDexTimestampedDeserializer().deserialize(JsonParser.parseString(json), BradaDexTimestamped.class, null);
    }

    @Test
    public void theCardSurvivesStorageAndCallsTheFirstOfSeveralPhones() {
        BradaDexTimestamped restored = gson.fromJson(gson.toJson(card("+7 900 111-22-33; +7 900 444-55-66"),
                BradaDexTimestamped.class), BradaDexTimestamped.class);

        assertEquals(42, restored.getTimestamp());
        assertEquals("City Taxi", restored.getBradaDex().getName());
        assertEquals("info@taxi.test", restored.getBradaDex().getEmail());
        assertEquals("<p>tariffs</p>", extractor.getCompanyTariffs(restored));
        // The phone field holds two numbers joined by "; ", and the first is returned in place of
        // the fallback.
        assertEquals("+7 900 111-22-33", extractor.resolvePhone(restored, "+7 800 000-00-00"));
    }

    @Test
    public void withoutACompanyPhoneTheOfficeIsCalledAndWithoutEitherNobody() {
        assertEquals("+7 800 000-00-00", extractor.resolvePhone(card(null), "+7 800 000-00-00"));
        assertEquals("+7 800 000-00-00", extractor.resolvePhone(null, "+7 800 000-00-00"));
        // With both the company phone and the fallback empty, the answer is null rather than an
        // empty string.
        assertNull(extractor.resolvePhone(card(""), ""));
    }

    @Test
    public void supportLinksComeFromTheCustomizationObject() {
        ChatsLinks links = extractor.parseChatsLinks(JsonParser.parseString(
                "{\"telegram\":\"https://t.me/citytaxi\",\"whatsapp\":\"https://wa.me/79001112233\"}").getAsJsonObject());

        assertEquals("https://t.me/citytaxi", links.telegramChat);
        assertEquals("https://wa.me/79001112233", links.whatsAppChat);
        // Keys that are absent leave their links null, and a null object yields null instead of a
        // links object.
        assertNull(links.viberChat);
        assertNull(extractor.parseChatsLinks(null));
    }
}
