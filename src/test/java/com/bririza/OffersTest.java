/*
 * Tests for the offers list, the offer details screen and the push-opened offer page. The list
 * test reads the three offers the backend serves, then checks the copy and share icons through
 * copyAndShareFirst50 on both the row and the details screen. The empty-list case uses
 * backend.withdrawOffers and must restore the backend with reset before going offline. The last
 * test drives the web view's client by hand, because the host web view loads nothing.
 */
package com.bririza;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;

import com.zalrevik.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OffersTest extends MenuTestBase {

    /** Copy icon, then share icon: the copied coupon and the shared text must both be "FIRST50"'s. */
    private void copyAndShareFirst50(Activity host, View v) {
        // The clipboard is checked right after the copy click, because the share click that
        // follows may not change it.
        v.findViewById(R.id.img_copy).performClick();
        assertEquals("Copied to Clipboard!", toast());
        assertEquals("FIRST50", clipboard());
        v.findViewById(R.id.img_share).performClick();
        // The started activity is a chooser, and the actual share intent travels inside it as
        // EXTRA_INTENT.
        Intent share = shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Coupon Code - FIRST50", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void offersListRowsCopyShareAndOpenTheirDetails() {
        signedInUser();
        OffersAndPromotionsActivity offers = open(OffersAndPromotionsActivity.class);
        ListView list = offers.findViewById(R.id.list_offers);
        waitUntil(() -> list.getAdapter() != null);
        // The backend serves three offers, and the third is used below for its hidden date block.
        assertEquals(3, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("First ride offer", text(first, R.id.tv_offer_header));
        assertEquals("50% off your first ride, up to Rs 100", text(first, R.id.tv_offer_description));
        // In the list the label and date sit on two lines. The details screen (checked below)
        // joins them with a space.
        assertEquals("Expiry Date\n2030-12-31", text(first, R.id.tv_expirey_date));
        // The third row's date block uses INVISIBLE, not GONE, so it keeps its space in the row
        // layout.
        assertEquals(View.INVISIBLE, list.getAdapter().getView(2, null, list).findViewById(R.id.rel_date).getVisibility());
        copyAndShareFirst50(offers, first);

        first.findViewById(R.id.rel_main_layout).performClick();
        OfferDetailsActivity details = startNext(offers, OfferDetailsActivity.class);
        assertEquals("First ride offer", text(details, R.id.tv_offer_header));
        assertEquals("Get 50% off your first ride booked through the app, up to Rs 100. Valid once per user.",
                text(details, R.id.tv_offer_description));
        assertEquals("Expiry Date 2030-12-31", text(details, R.id.tv_expirey_date));
        ImageView big = details.findViewById(R.id.img_offer_big_image);
        // Polls until a bitmap 240 pixels wide is shown, which proves the image was downloaded and
        // decoded rather than a placeholder left in place.
        waitUntil(() -> big.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) big.getDrawable()).getBitmap().getWidth() == 240); // served by the backend
        copyAndShareFirst50(details, details.getWindow().getDecorView());
    }

    @Test
    public void noOffersShowsTheEmptyTextAndNoNetworkItsMessage() {
        signedInUser();
        // The reset sits in finally, so a failed assertion still leaves offers available to later
        // steps and tests.
        backend.withdrawOffers();
        try {
            OffersAndPromotionsActivity offers = open(OffersAndPromotionsActivity.class);
            waitUntil(() -> offers.findViewById(R.id.tv_no_offers).getVisibility() == View.VISIBLE);
            assertEquals("No Offers found", toast());
        } finally {
            backend.reset();
        }
        // Goes offline only after the reset. The offline screen must then show the no-internet
        // toast without setting a list adapter.
        goOffline();
        OffersAndPromotionsActivity offline = open(OffersAndPromotionsActivity.class);
        assertEquals("No internet connection", toast());
        assertNull(((ListView) offline.findViewById(R.id.list_offers)).getAdapter());
    }

    @Test
    public void theOfferPageFromAPushTakesTouchesAgainOnceItHasLoaded() {
        String page = backend.baseUrl() + "/img/festival.png";
        // This is com.alnolor.OfferDetailsActivity, a different class from the com.bririza
        // OfferDetailsActivity opened in the first test. It receives its page through the "URL"
        // extra.
        com.alnolor.OfferDetailsActivity offer = Robolectric.buildActivity(com.alnolor.OfferDetailsActivity.class,
                new Intent(app, com.alnolor.OfferDetailsActivity.class).putExtra("URL", page)).setup().get();
        WebView web = offer.findViewById(R.id.webView);
        WebViewClient client = shadowOf(web).getWebViewClient(); // the host's web view loads nothing: tell the load
        client.onPageStarted(web, page, null);
        // The view stays disabled between the start and the finish of a load, so touches are
        // ignored until the page is in.
        assertFalse(web.isEnabled());
        client.onPageFinished(web, page);
        assertTrue(web.isEnabled());
    }
}
