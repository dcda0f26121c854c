/*
 * Signs the user in through an OAuth implicit-grant page in a WebView and hands the returned
 * access token to the backend. onPageFinished watches for the redirect address and pulls
 * access_token and state from the URL with getAuthParameter. The token is accepted only when state
 * equals the random value sent in the request. It is then saved as a preference and passed to
 * connectUserWithToken, and a success status from that call returns RESULT_OK and closes the
 * screen.
 */
package com.alnolor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.zalrevik.R;
import com.selsanex.RegisterUserResponse;
import com.network.ZalrevikServiceClient;
import com.network.WebserviceBuilder;
import com.utilities.AppUtils;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * WebView for showing OLA Login page
 */

public class WebViewActivity extends Activity {
    private static final String TAG = WebViewActivity.class.getName();
    private static final String REDIRECT_URI = "https://www.redirect-host.example/";
    /**
     * 130 random bits written in base 32, which is at most 26 digits since each digit holds 5
     * bits. A new value is drawn for each instance, and a token whose state differs is ignored.
     */
    private final String oauthState = new BigInteger(130, new SecureRandom()).toString(32);
    EditText urlEditText;
    private WebView webView;
    private ProgressBar progressBar;
    private String authUrl;
    private ImageButton backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_layout);
        urlEditText = (EditText) findViewById(R.id.url_editText);
        webView = (WebView) findViewById(R.id.webView);
        progressBar = (ProgressBar) findViewById(R.id.pageLoader);
        backButton = (ImageButton) findViewById(R.id.imgbtn_back);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // response_type=token asks for the token directly in the redirect, which is why
        // getAuthParameter searches the fragment first.
        authUrl = "https://devapi.olacabs.com/oauth2/authorize?response_type=token&client_id=YOUR_OLA_CLIENT_ID&redirect_uri=" + REDIRECT_URI + "&scope=profile%20booking&state=" + oauthState;
        webView.loadUrl(authUrl);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                urlEditText.setText(url);
                progressBar.setVisibility(View.VISIBLE);
                // The page is disabled while it loads and enabled again in onPageFinished.
                webView.setEnabled(false);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d(TAG, "WebView Load finish: " + url);
                // Only pages on the redirect address that carry access_token are examined; every
                // other page just ends the loading state.
                if (url.startsWith(REDIRECT_URI) && url.contains("access_token")) {
                    Log.d(TAG, "url.contains access_token");
                    String accessToken = getAuthParameter(url, "access_token");
                    // A missing token, or a state that differs from oauthState, drops the result,
                    // so nothing is saved or sent.
                    if (accessToken != null && oauthState.equals(getAuthParameter(url, "state"))) {
                        Log.v(TAG, "Access Token received");
                        AppUtils.savePreference(WebViewActivity.this, "OLA_ACCESS_TOKEN", accessToken);
                        connectUserWithToken(accessToken);
                    }
                }
                progressBar.setVisibility(View.GONE);
                webView.setEnabled(true);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.d(TAG, "WebView Error: " + description);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG, "shouldOverrideUrlLoading: " + url);
                // Loading every link here and returning true keeps all navigation inside this
                // WebView instead of handing it to another app.
                webView.loadUrl(url);
                return true;
            }
        });

    }

    /**
     * Looks in the fragment first, then in the query. For .../#access_token=abc&state=xyz, the
     * fragment is re-parsed as ?access_token=abc&state=xyz, which gives abc for access_token. A
     * name found in neither place returns null.
     */
    private static String getAuthParameter(String url, String name) {
        Uri uri = Uri.parse(url);
        String fragment = uri.getEncodedFragment();
        if (fragment != null) {
            String value = Uri.parse("?" + fragment).getQueryParameter(name);
            if (value != null) return value;
        }
        return uri.getQueryParameter(name);
    }

    private void connectUserWithToken(String accessToken) {
        progressBar.setVisibility(View.VISIBLE);
        ArrayList<String> requestParams = new ArrayList<>();
        // The hash input is, in order, this fixed method string, an empty value, the stored
        // USER_ID (1 when absent) and 1.
        requestParams.add("connectUser516");
        requestParams.add("");
        requestParams.add(AppUtils.getPreference(WebViewActivity.this, "USER_ID","1"));
        requestParams.add(String.valueOf(1));
        ZalrevikServiceClient.getInstance().getService(WebViewActivity.this, WebserviceBuilder.CabsWala.class).getConnectUserResponse(AppUtils.getPreference(WebViewActivity.this, "USER_ID", "1"), String.valueOf(1),"","",accessToken, AppUtils.buildRequestHash(requestParams), AppUtils.getTimestamp(), new Callback<RegisterUserResponse>() {
            @Override
            public void success(RegisterUserResponse response, Response httpResponse) {
                progressBar.setVisibility(View.GONE);
                if (response != null) {
                    onConnectUserResponse(response);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                progressBar.setVisibility(View.GONE);
                // A failed request only shows a toast; the screen stays open so the page can be
                // used again.
                AppUtils.showToast(WebViewActivity.this, error.getMessage());
            }
        });
    }

    private void onConnectUserResponse(RegisterUserResponse response) {
        // Only a success status, ignoring case, returns a result. Any other status leaves the
        // screen open with no message.
        if(response.status.equalsIgnoreCase("success")){
            Intent intent = new Intent();
            setResult(RESULT_OK , intent);
            finish();
        }

    }
}
