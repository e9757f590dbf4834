package ru.zenrenix.taxophone.view.activities.load;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.promotion.PromotionFacade;
import app.promostore.PromoPreferences;
import auth.AuthManager;
import ru.zenrenix.taxophone.Start;

/** Job 33: a referral link that opens the app keeps its code for sign-up, and its promo code. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    @Test
    public void referralLinkOpeningTheAppKeepsItsCode() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://taxophone.invalid/invite?ref=FRIEND42&code=PROMO15"));
        Robolectric.buildActivity(InitialActivity.class, link).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("FRIEND42", AuthManager.getInstance().getAccount());
        assertEquals("PROMO15", PromotionFacade.getInstance().getDefaultLinkCode());
    }

    @After
    public void tearDown() {
        Start.closeScreens();
        PromoPreferences.clearLinkData();
    }
}
