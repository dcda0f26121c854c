/*
 * Shows a web page whose address comes from the "URL" intent extra, with a spinner while it loads
 * and a back button that returns to the landing screen. initViews wires the views, turns on wide
 * viewport, overview mode and JavaScript, starts the load, and then installs a WebViewClient. That
 * client toggles the spinner and keeps every followed link inside the same WebView.
 */
package com.alnolor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.zalrevik.R;

/**
 * This class is used to show web page from server in a web view
 */
public class OfferDetailsActivity extends Activity {
	/**
	 * Log tag
	 */
	private static final String TAG = WebViewActivity.class.getName();
	
	/**
	 * The String variable is used to handle url
	 */
	private String offerUrl;
	
	/**
	 * The variable is used to show web view for promotion page
	 */
	private WebView webView;
	
	/**
	 * The variable is used to show progress when loading is under progress
	 */
	private ProgressBar pageLoader;
	
	private ImageButton backButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.landing_offers_details_layout);
		initViews();
	}
	
	/***
	 * Initializing views
	 */
	private void initViews() {
		webView = (WebView)findViewById(R.id.webView);
		pageLoader = (ProgressBar)findViewById(R.id.pageLoader);
		backButton = (ImageButton)findViewById(R.id.imgbtnBack);
		
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Back starts LandingScreenActivity in a cleared task instead of finishing, so
				// this screen and everything beneath it are dropped.
				Intent intent = new Intent(OfferDetailsActivity.this, LandingScreenActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			}
		});
		
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setJavaScriptEnabled(true);
		
		//getting url from previous class
		offerUrl = getIntent().getStringExtra("URL");
		
		// Loading starts before the client is set, but both calls run on the main thread within
		// this method, so the client is in place before any page callback runs.
		webView.loadUrl(offerUrl);
		
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// The WebView is disabled while a page loads and re-enabled in onPageFinished.
				pageLoader.setVisibility(View.VISIBLE);
				//make disable user interface 
				webView.setEnabled(false);
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				Log.d(TAG, "WebView Load finish: " + url);
				//hide progress bar
				pageLoader.setVisibility(View.GONE);
				webView.setEnabled(true);
			
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Log.d(TAG, "WebView Error: " + description);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d(TAG, "shouldOverrideUrlLoading: " + url);
				// Loading the URL here and returning true keeps every link inside this WebView
				// instead of handing it to another app.
				webView.loadUrl(url);
				return true;
			}
		});
	}
}
