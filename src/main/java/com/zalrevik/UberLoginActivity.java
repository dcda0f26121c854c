/*
 * Runs Uber's OAuth sign-in in a WebView and returns the access token to the caller. onCreate
 * loads an authorize URL built from the manifest client ID and redirect URL. LoginWebViewClient
 * watches each navigation, and when one starts with the redirect URL it stops the load and
 * exchanges the code through UberAuthTokenClient. The activity then finishes with RESULT_OK and an
 * UBER_ACCESS_TOKEN extra, or with RESULT_CANCELED when the request fails.
 */
package com.zalrevik;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class UberLoginActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.leftmenu_uber_login);

        WebView webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                UberLoginActivity.this.setProgress(progress * 1000);
            }
        });

        webView.setWebViewClient(new LoginWebViewClient());

        webView.loadUrl(buildAuthUrl());
    }

    private String buildAuthUrl() {
    	Uri.Builder builder = Uri.parse("https://login.uber.com/oauth/authorize").buildUpon();
        builder.appendQueryParameter("response_type", "code");
        builder.appendQueryParameter("client_id",  ManifestConfig.getClientId(this));
        builder.appendQueryParameter("scope", "profile history_lite history request");
        builder.appendQueryParameter("redirect_uri",ManifestConfig.getRedirectUrl(this));
        // Uri.Builder encodes spaces as %20; these are swapped for plus signs, so the scope goes
        // out as profile+history_lite+history+request.
        String url = builder.build().toString().replace("%20", "+");
        return url;
    }

    private class LoginWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true keeps the WebView from loading the redirect URL itself; any other URL
            // loads as usual.
            return handleRedirect(url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // A redirect URL that fails to load still carries the code, so it is handled here as
            // well; only other failures show a toast.
            if (!handleRedirect(failingUrl)) {
                Toast.makeText(UberLoginActivity.this, "Oh no! " + description, Toast.LENGTH_SHORT).show();
            }
        }

        private boolean handleRedirect(String url) {
            // This is a prefix match, so the redirect URL followed by its query string counts as a
            // redirect.
            if (url.startsWith(ManifestConfig.getRedirectUrl(UberLoginActivity.this))) {
                Uri uri = Uri.parse(url);
                // Exchanges the "code" query parameter for a token; it is null when the redirect
                // has none, as when the user denies access. A failed request shows its error and
                // closes the activity with RESULT_CANCELED.
                UberAuthTokenClient.getTokenService().getAuthToken(ManifestConfig.getClientSecret(UberLoginActivity.this),
                		ManifestConfig.getClientId(UberLoginActivity.this), "authorization_code",
                        uri.getQueryParameter("code"), ManifestConfig.getRedirectUrl(UberLoginActivity.this), new
                        LoggingCallback<AccessTokenResponse>() {
                            @Override
                            public void success(AccessTokenResponse accessTokenResponse, Response response) {
                                onAccessToken(accessTokenResponse, response);
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                // super.failure prints the stack trace before the toast is shown.
                                super.failure(error);
                                Toast.makeText(UberLoginActivity.this, "Oh no! " + error.getMessage(), Toast.LENGTH_SHORT).show();
                                setResult(RESULT_CANCELED);
                                finish();
                            }

                            public void onAccessToken(AccessTokenResponse accessTokenResponse, Response response) {
                                Toast.makeText(UberLoginActivity.this, "Access Token received", Toast.LENGTH_SHORT).show();
                                Log.e("", "Access Token received");
                                Intent resultIntent = new Intent();
                                // getAccessToken is null when the reply lacked access_token; the
                                // extra is set either way.
                                resultIntent.putExtra("UBER_ACCESS_TOKEN", accessTokenResponse.getAccessToken());
                                setResult(RESULT_OK, resultIntent);
                                finish();

                            }
                        });
                // true is returned while the token request is still running, because the exchange
                // is asynchronous.
                return true;
            }
            return false;
        }
    }
}
