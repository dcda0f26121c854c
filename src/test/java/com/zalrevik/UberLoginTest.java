/*
 * Tests the OAuth login screen. start() builds the activity and returns its WebView, and the array
 * hands the activity back beside it. The tests then call the WebView's client by hand with the
 * redirect URL, to see the screen finish with a token, finish cancelled, or keep loading.
 */
package com.zalrevik;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UberLoginTest extends AppTestBase {

    private static final String REDIRECT = "http://127.0.0.1/uber/redirect"; // the manifest's UBER_REDIRECT_URL

    private WebView start(UberLoginActivity[] started) {
        started[0] = Robolectric.buildActivity(UberLoginActivity.class, new Intent(app, UberLoginActivity.class)).setup().get();
        return started[0].findViewById(R.id.web_view);
    }

    @Test
    public void redirectWithACodeIsExchangedForAnAccessToken() {
        UberLoginActivity[] login = new UberLoginActivity[1];
        WebView web = start(login);
        // The authorize URL carries the client id and the form-encoded redirect URL, with the
        // scopes joined by '+'.
        assertEquals("https://login.uber.com/oauth/authorize?response_type=code&client_id=zalrevik-client"
                + "&scope=profile+history_lite+history+request&redirect_uri=http%3A%2F%2F127.0.0.1%2Fuber%2Fredirect",
                shadowOf(web).getLastLoadedUrl());
        // Returning true means the client takes the redirect instead of loading it; the code
        // exchange finishes in the background, hence the wait.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, REDIRECT + "?code=c-42"));
        waitUntil(login[0]::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login[0]).getResultCode());
        String token = shadowOf(login[0]).getResultIntent().getStringExtra("UBER_ACCESS_TOKEN");
        assertTrue(token.startsWith("tok_"));
        // The token must not appear in the latest toast.
        assertFalse(ShadowToast.getTextOfLatestToast().contains(token));
    }

    @Test
    public void deniedAccessClosesTheScreenCancelledWithAMessage() {
        UberLoginActivity[] login = new UberLoginActivity[1];
        WebView web = start(login);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, REDIRECT + "?error=access_denied"));
        waitUntil(login[0]::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login[0]).getResultCode());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Oh no! "));
    }

    @Test
    public void otherPagesLoadNormallyAndAFailedRedirectPageStillExchangesItsCode() {
        UberLoginActivity[] login = new UberLoginActivity[1];
        WebView web = start(login);
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web, "https://login.uber.com/login"));
        // A load error on a page other than the redirect only shows a toast with its description,
        // and the screen stays open.
        client.onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", "https://login.uber.com/login");
        assertEquals("Oh no! net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());
        assertFalse(login[0].isFinishing());
        // A failed load of the redirect URL still carries the code, so the screen exchanges it and
        // finishes with RESULT_OK.
        client.onReceivedError(web, -2, "net::ERR_CONNECTION_REFUSED", REDIRECT + "?code=c-43");
        waitUntil(login[0]::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login[0]).getResultCode());
    }
}
