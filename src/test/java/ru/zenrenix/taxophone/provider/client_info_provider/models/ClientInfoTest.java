/*
 * Checks how canWorkWithBonuses combines three flags that Gson parses from the client info JSON. A
 * flag missing from the JSON reads as false.
 */
package ru.zenrenix.taxophone.provider.client_info_provider.models;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

/** What the client's account allows, read from the server's client info. */
public class ClientInfoTest {

    private static ClientInfo parse(String json) {
        return new Gson().fromJson(json, ClientInfo.class);
    }

    @Test
    public void aFamilyMemberPaysWithBonusesOnlyWhenTheOwnerAllowsIt() {
        assertTrue(parse("{\"use_bonus\":true}").canWorkWithBonuses());
        assertFalse(parse("{\"use_bonus\":false}").canWorkWithBonuses());
        // A family account for a simple user blocks bonuses even when use_bonus is set. The next
        // case shows they are allowed again once family_account_use_bonus is also true.
        assertFalse(parse("{\"use_bonus\":true,\"family_account_for_simple_user\":true}").canWorkWithBonuses());
        assertTrue(parse("{\"use_bonus\":true,\"family_account_for_simple_user\":true,"
                + "\"family_account_use_bonus\":true}").canWorkWithBonuses());
    }
}
