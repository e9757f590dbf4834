/*
 * Checks that PromoCodeParser turns stored JSON strings into PromoCode objects. Of two codes that
 * differ only in letter case, the first is kept, and a string that is not complete JSON is dropped
 * without failing the rest.
 */
package ru.zenrenix.taxophone.provider.promotion_provider.internal;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.provider.promotion_provider.models.PromoCode;

@RunWith(RobolectricTestRunner.class)
public class PromoCodeParserTest {
    @Test
    public void storedCodesComeBackOnceEachAndDamagedOnesAreLeftOut() {
        // The LinkedHashSet keeps insertion order. Both spellings of spring stay in the set
        // because they differ in case, so index 0 must be the first one. Four inputs are expected
        // to give two codes.
        List<PromoCode> codes = new PromoCodeParser().parse(new LinkedHashSet<>(Arrays.asList(
                "{\"code\":\"SPRING\",\"kind\":\"promo\",\"value\":\"100\",\"left\":2}",
                "{\"code\":\"spring\",\"kind\":\"promo\",\"value\":\"100\",\"left\":1}",
                "{\"code\":",
                "{\"code\":\"FRIEND\",\"kind\":\"referral\",\"value\":\"0\"}")), new Gson());
        assertEquals(2, codes.size());
        assertEquals("SPRING", codes.get(0).getCode());
        // The string value "100" must read back as the number 100.
        assertEquals(100, codes.get(0).getNumberValue(), 0);
        assertEquals("referral", codes.get(1).getKind());
    }
}
