/*
 * Activity base class that registers the device with Google Cloud Messaging each time it is
 * created. Registration blocks on the network, so it runs in an AsyncTask. On success the returned
 * ID is kept in a field and written to the REGISTRATION_ID preference; on IOException only a log
 * line is written.
 */
package com.zalrevik;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.utilities.AppLogger;
import com.utilities.AppUtils;

import java.io.IOException;

public class GCMBaseActivity extends FragmentActivity {

	private GoogleCloudMessaging gcmClient;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initGcm();
	}
	
	public void initGcm() {		
		gcmClient = GoogleCloudMessaging.getInstance(this);
		registerInBackground();
		AppLogger.logDebug("gcm ================== " + gcmClient);
		
	}
	
	private void registerInBackground() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcmClient == null) {
						gcmClient = GoogleCloudMessaging.getInstance(GCMBaseActivity.this);
					}
					// register blocks until the GCM servers answer, which is why it runs on the
					// task's worker thread rather than the UI thread.
					registrationId = gcmClient.register("YOUR_GCM_SENDER_ID");
					Log.d("RegisterActivity", "registerInBackground - regId: "
							+ registrationId);
					msg = "Device registered, registration ID=" + registrationId;
					storeRegistrationId(registrationId);
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
					Log.d("RegisterActivity", "Error: " + msg);
					// If there is an error, don't just keep trying to register.
				}
				Log.d("RegisterActivity", "AsyncTask completed: " + msg);
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				// onPostExecute runs on the UI thread and passes the status text to handleResult,
				// which does nothing with it.
				handleResult(msg);
			}

			protected void handleResult(String result) {
			}
		}.execute(null, null, null);
	}

	private String registrationId;

	private void storeRegistrationId(String registrationId) {
		AppUtils.savePreference(GCMBaseActivity.this, "REGISTRATION_ID", registrationId);
	}
}
