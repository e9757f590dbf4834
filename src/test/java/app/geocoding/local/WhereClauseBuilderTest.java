/*
 * Checks the SQL WHERE text built from a HeuristicAddress. Each street word becomes its own
 * upper-cased LIKE "%word%" on s.upper_name, joined by AND. The house becomes a prefix match on
 * h.name, and a point of interest is matched on p.upper_name.
 */
package app.geocoding.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import ru.zenrenix.taxophone.provider.geocoding_provider.models.HeuristicAddress;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class WhereClauseBuilderTest {

    @Test
    public void everyStreetWordAndTheHouseStartAreMatched() {
        assertEquals("WHERE s.upper_name LIKE \"%LENINA%\" AND s.upper_name LIKE \"%PR%\" AND h.name LIKE \"12%\"",
                WhereClauseBuilder.streetHouseClause(new HeuristicAddress("lenina pr", "12")));
        // An empty street still gives one LIKE "%" that matches every row, and an empty house adds
        // no condition.
        assertEquals("WHERE s.upper_name LIKE \"%\"", WhereClauseBuilder.streetHouseClause(new HeuristicAddress("", "")));
        // With no address there is no clause at all.
        assertNull(WhereClauseBuilder.poiClause(null));
    }

    @Test
    public void quotesInTheTextStayInsideTheLiteral() {
        // The double quote in a"b is doubled, so the literal does not end at it.
        assertEquals("WHERE p.upper_name LIKE \"%A\"\"B%\"",
                WhereClauseBuilder.poiClause(new HeuristicAddress("a\"b", null)));
    }
}
