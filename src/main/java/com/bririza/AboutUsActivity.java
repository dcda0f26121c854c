/*
 * Shows an About screen with the installed app version and an underlined terms-and-conditions
 * entry. onCreate inflates the layout, then binds views, wires the click handler and fills in the
 * version text, in that order. The back button closes the screen, and tapping the terms text hands
 * a fixed web address to whatever app handles ACTION_VIEW. onResume reports the screen name to the
 * application's tracker each time the screen comes to the front.
 */
package com.bririza;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;

import com.zalrevik.ZalrevikApplication;
import com.zalrevik.R;
import com.widgets.TextViewPlus;

public class AboutUsActivity extends FragmentActivity implements
		View.OnClickListener {

	private ImageButton backButton;

	private TextViewPlus versionText;

	private TextViewPlus termsText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_us_screen);

		bindViews();
		// setListeners and showAppVersion use the fields that bindViews assigns, so bindViews must
		// run first or they would act on null views.
		setListeners();
		showAppVersion();
	}

	private void setListeners() {
		backButton.setOnClickListener(this);
		termsText.setOnClickListener(this);
	}

	private void bindViews() {

		backButton = (ImageButton) findViewById(R.id.imgbtn_back);
		versionText = (TextViewPlus) findViewById(R.id.versionNoText);

		termsText = (TextViewPlus) findViewById(R.id.termsConditionsText);
		String text = getString(R.string.terms);
		// Wrapping the localized text in u tags and parsing it with Html.fromHtml underlines it,
		// so the terms entry reads as tappable.
		termsText.setText(Html.fromHtml("<u>" + text + "</u>"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		ZalrevikApplication.getInstance().trackScreen("About Us Screen");

	}

	public void showAppVersion() {
		PackageInfo pinfo = null;
		try {
			// Looks up this app's own package info with no extra flags and shows its versionName
			// after the localized label; for example, label "Version" and versionName "2.1" give
			// "Version 2.1".
			pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String versionName = pinfo.versionName;
		versionText.setText(getString(R.string.version) + " " + versionName);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgbtn_back:
			finish();
			break;
		case R.id.termsConditionsText:
			openTermsPage();
			break;
		default:
			break;
		}
	}

	private void openTermsPage() {
		// Any exception while starting the viewer, such as no app able to open the address, is
		// printed and the screen stays as it is.
		try {
			Uri uri = Uri.parse("http://taxigo.example/terms.php");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
