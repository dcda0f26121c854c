/*
 * Base for the landing screens: it holds shared drawer and menu fields and supplies the logout,
 * invalid-time, rate and update dialogs plus their server calls. Subclasses must assign
 * mDrawerLayout, navigationDrawerLayout and progressBar before logout can run, because that flow
 * uses all three. Every request goes through ZalrevikServiceClient with a Retrofit callback, and
 * each success casts the body and hands it to a private handle method. The logout and set-device
 * calls also send a hash that AppUtils.buildHash makes from an ordered list: a method tag followed
 * by the parameter values. fetchLatestVersion leads to checkForUpdate, which compares the server
 * version with the installed versionCode and then picks a forced update dialog, an optional one,
 * or none.
 */
package com.alnolor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalrevik.ZalrevikApplication;
import com.zalrevik.R;
import com.facebook.login.LoginManager;
import com.cydatia.SplashScreenActivity;
import com.selsanex.AppVersionResponse;
import com.selsanex.PriorityCountModelClass;
import com.selsanex.RegisterUserResponse;
import com.network.ZalrevikServiceClient;
import com.network.WebserviceBuilder;
import com.utilities.AppUtils;

import java.util.ArrayList;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Base activity holding the shared landing fields and dialogs
 */
public class LandingBaseActivity extends FragmentActivity{

	/**
	 * This variable is used to initialize drawer layout
	 */
	public DrawerLayout mDrawerLayout;
	/**
	 * This variable is used to initialized navigation drawer layout 
	 */
	public RelativeLayout navigationDrawerLayout;
	
	public RelativeLayout connectLayout;
	
	public ProgressBar progressBar;
	
	public RelativeLayout bookRideLayout;
	
	public RelativeLayout myRideLayout;
	
	public RelativeLayout referFriendsLayout;
	
	public RelativeLayout logoutLayout;
	
	public RelativeLayout myProfileLayout;
	
	public RelativeLayout rateUsLayout;
	
	/**
	 * Priority call count received from the server
	 */
	public int callCount;
	
	public RelativeLayout languageLayout;
	
	public RelativeLayout feedbackLayout;
	
	public RelativeLayout offersLayout;
	
	/**
	 * This static is shared by every instance and survives recreation of the activity. Each
	 * successful priority response overwrites it, while callCount holds the same value on one
	 * instance only.
	 */
	public static int priorityCallCount = 0;
	
	/**
	 * Stays null until a priority response with a success status arrives, so readers must handle
	 * null.
	 */
	public static ArrayList<PriorityCountModelClass.ServiceList> priorityServiceList = null;
	
	/**
	 * The Yes handler checks connectivity when it is clicked, not when the dialog opens. It calls
	 * logout only if a network is available; otherwise it shows a toast and the user stays logged
	 * in.
	 */
	public void showLogoutDialog() {
		AlertDialog.Builder logoutAlert = new AlertDialog.Builder(LandingBaseActivity.this);
		logoutAlert.setMessage(getString(R.string.logout_text));
		logoutAlert.setTitle(getString(R.string.logout_title));
		logoutAlert.setPositiveButton(getString(R.string.yes_btn), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface arg0, int arg1) {
				if (AppUtils.isNetworkAvailable(LandingBaseActivity.this)) {
					logout();
				} else {
					AppUtils.showToast(LandingBaseActivity.this, getString(R.string.no_internet_connection));
				}
			}
		});
		
		logoutAlert.setNegativeButton(getString(R.string.no_btn), new DialogInterface.OnClickListener() {
			
			// This listener does nothing, so No only closes the dialog through the default button
			// handling.
			public void onClick(DialogInterface arg0, int arg1) {
					
			}
		});
		logoutAlert.create().show();
	}
	
	/**
	 * This method is used to logout service call
	 */
	private void logout() {
		// The drawer is closed and the spinner shown before the request. Both callbacks hide the
		// spinner again.
		mDrawerLayout.closeDrawer(navigationDrawerLayout);
		progressBar.setVisibility(View.VISIBLE);
		
		// buildHash receives only this list, so it must hold the tag and then the same user id
		// that is passed as the first argument, in this order.
		ArrayList<String> list = new ArrayList<String>();
		list.add("userLogout527");
		// "-1" is the fallback when no user id is stored.
		list.add(AppUtils.getString(LandingBaseActivity.this, "USER_ID", "-1"));
		
		ZalrevikServiceClient.getInstance().getService(LandingBaseActivity.this , WebserviceBuilder.CabsWala.class).getLogoutResponse(AppUtils.getString(LandingBaseActivity.this, "USER_ID", "-1"), AppUtils.buildHash(list), AppUtils.getDeviceId(), new retrofit.Callback() {
			
			@Override
			public void success(Object registerUserResponse, Response response) {
				handleLogoutResponse((RegisterUserResponse)registerUserResponse, response);
			}
			
			@Override
			public void failure(RetrofitError error) {
				// A network failure only hides the spinner and shows a toast; no stored state
				// changes and the user stays logged in.
				progressBar.setVisibility(View.GONE);
				AppUtils.showToast(LandingBaseActivity.this, getString(R.string.no_internet_connection));
			}
		});
	}
	
	private void handleLogoutResponse(RegisterUserResponse registerUserResponse, Response response) {
		progressBar.setVisibility(View.GONE);
		// A null response or a status other than "success" (in any letter case) leaves the user
		// logged in, with no message beyond the hidden spinner.
		if (registerUserResponse != null && registerUserResponse.status.equalsIgnoreCase("success")) {
			ZalrevikApplication.getInstance().trackScreen("Logout");
			//Logout from facebook
			LoginManager.getInstance().logOut();
			//clear logged in user details
			AppUtils.saveString(LandingBaseActivity.this, "USER_ID", "");
			Intent startScreen = new Intent(LandingBaseActivity.this, SplashScreenActivity.class);
			// These flags clear the whole task, so after logout the back stack holds only the
			// splash screen.
			startScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(startScreen);
		}
	}
	
	/**
	 * A single OK button dismisses the dialog; nothing else changes.
	 */
	public void showInvalidTimeDialog() {
		AlertDialog.Builder logoutAlert = new AlertDialog.Builder(LandingBaseActivity.this);
		logoutAlert.setMessage(getString(R.string.invalid_time_message));
		logoutAlert.setTitle(getString(R.string.invalid_time_title));

		logoutAlert.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		logoutAlert.create().show();
	}
	
	/**
	 * This method is used to fetch priority count
	 */
	public void fetchPriorityCount() { 
		// Failures are ignored, so the priority values keep their last values, which start as 0
		// and null.
		ZalrevikServiceClient.getInstance().getService(LandingBaseActivity.this , WebserviceBuilder.GetApis.class).getPriorityCount("priority", new retrofit.Callback() {
			
			@Override
			public void success(Object t, Response response) {
				handlePriorityCountResponse((PriorityCountModelClass)t, response);
			}
			
			@Override
			public void failure(RetrofitError error) {
				
			}
		});
	}
	
	private void handlePriorityCountResponse(PriorityCountModelClass priorityCountResponse, Response response) {
		if (priorityCountResponse != null) {
			// Only a success status updates the instance count and both statics; any other status
			// leaves them unchanged.
			if (priorityCountResponse.status.equalsIgnoreCase("success")) {
				callCount = priorityCountResponse.call_count;
				priorityCallCount = priorityCountResponse.call_count;
				priorityServiceList = priorityCountResponse.service_list;
			}
		}
	}
	
	/**
	 * This method is used to open play store 
	 */
	public void openPlayStore() {
		// The market: scheme asks the installed store app to open this package's page. If no app
		// can handle it, startActivity throws ActivityNotFoundException, which is caught to show a
		// toast instead.
		Uri uri = Uri.parse("market://details?id=" + getPackageName());
		Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(myAppLinkToMarket);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, " unable to find market app", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * This method is used to show rate the app dialog
	 */
	public void showRateAppDialog() {
		// The OK button and the close icon both reset RATE_COUNTER to 0. The button with id
		// btn_cancel is the one that opens the store and sets IS_APP_RATED.
		final Dialog rateAppDialog = new Dialog(LandingBaseActivity.this);
		rateAppDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		rateAppDialog.setContentView(R.layout.rate_app_dialog);
		
		Button okButton = (Button)rateAppDialog.findViewById(R.id.btn_ok);
		okButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				rateAppDialog.dismiss();
				//save rate counter to 0
				AppUtils.save(LandingBaseActivity.this, "RATE_COUNTER", 0);
			}
		});
		
		Button cancelButton = (Button)rateAppDialog.findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				rateAppDialog.dismiss();
				// The dialog is dismissed before the store opens, and the rated flag is saved even
				// if the store app is missing.
				openPlayStore();
				AppUtils.save(LandingBaseActivity.this, "IS_APP_RATED", true);
			}
		});
		
		ImageButton imageButton = (ImageButton)rateAppDialog.findViewById(R.id.imgbtn_close);
		imageButton.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				rateAppDialog.dismiss();
				AppUtils.save(LandingBaseActivity.this, "RATE_COUNTER", 0);
				
			}
		});
		
		rateAppDialog.show();
		
	}
	
	/**
	 * This method is used to show update app application
	 * @param isForcedUpdate used to force update
	 */
	public void showUpdateAppDialog(boolean isForcedUpdate) {
		// The update button opens the store but does not dismiss the dialog, so it is still there
		// when the user returns. Skip and close both dismiss it and set the skip flag.
		final Dialog updateAppDialog = new Dialog(LandingBaseActivity.this);
		updateAppDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		updateAppDialog.setContentView(R.layout.update_app_dialog);
		
		Button updateButton = (Button)updateAppDialog.findViewById(R.id.btn_update);
		updateButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openPlayStore();
			}
		});
		
		Button cancelButton = (Button)updateAppDialog.findViewById(R.id.btn_skip);
		cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				updateAppDialog.dismiss();
				AppUtils.save(LandingBaseActivity.this, "IS_APP_APP_VERSION_SKIPED" , true);
			}
		});
		
		ImageButton closeButton = (ImageButton)updateAppDialog.findViewById(R.id.imgbtn_close);
		closeButton.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				updateAppDialog.dismiss();
				AppUtils.save(LandingBaseActivity.this, "IS_APP_APP_VERSION_SKIPED" , true);
				
			}
		});
		
		// In a forced update the close icon becomes INVISIBLE, which keeps its space in the
		// layout, and skip becomes GONE. Together with setCancelable(false) below, update is the
		// only remaining action.
		if(isForcedUpdate) {
			closeButton.setVisibility(View.INVISIBLE);
			cancelButton.setVisibility(View.GONE);
			
		}
		// The dialog is non-cancelable in both modes, so the back key and touches outside it never
		// close it.
		updateAppDialog.setCancelable(false);
		updateAppDialog.show();
		
	}
	
	/**
	 * This method is used to fetch app versionCode
	 * @return versionCode
	 */
	public int getAppVersionCode() {
		// Looks up this app's own package with flags 0 and returns its versionCode. That integer
		// is what checkForUpdate compares against the server version.
		PackageManager manager = getPackageManager();
		PackageInfo info = null;
		
		try {
			info = manager.getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return info.versionCode;
	}
	
	/**
	 * This method is used to register the push registration id of the user's device with the server
	 */
	public void setUserDevice() {		
		// The list order is tag, registration id, user id, "android", which matches the order of
		// the arguments after the user id.
		ArrayList<String> list = new ArrayList<String>();
		list.add("setUserDevice526");
		list.add(AppUtils.getString(LandingBaseActivity.this, "REGISTRATION_ID", "-1"));
		list.add(AppUtils.getString(LandingBaseActivity.this, "USER_ID", "-1"));
		list.add("android");
		
		ZalrevikServiceClient.getInstance().getService(LandingBaseActivity.this , WebserviceBuilder.CabsWala.class).getSetUserDeviceResponse(AppUtils.getString(LandingBaseActivity.this, "USER_ID", "-1"), AppUtils.getString(LandingBaseActivity.this, "REGISTRATION_ID", "-1"), "android", AppUtils.buildHash(list), AppUtils.getDeviceId(), new retrofit.Callback() {
			
			@Override
			public void success(Object registerUserResponse, Response response) {
				handleSetDeviceResponse((RegisterUserResponse)registerUserResponse, response);
				
			}
			
			@Override
			public void failure(RetrofitError error) {
				
				
			}
		});
	}
	
	private void handleSetDeviceResponse(RegisterUserResponse registerUserResponse, Response response) {
		
	}
	
	/**
	 * This method is used to fetch the latest app version
	 */
	public void fetchLatestVersion() {
		
		// Failures are ignored, so a network error simply means no update dialog this time.
		ZalrevikServiceClient.getInstance().getService(LandingBaseActivity.this , WebserviceBuilder.CabsWala.class).getLatestVersionResponse("android_device", new retrofit.Callback() {
			
			@Override
			public void success(Object t, Response response) {
				handleLatestVersionResponse((AppVersionResponse)t, response);
			}
			
			@Override
			public void failure(RetrofitError error) {
				
			}
		});
	}
	
	private void handleLatestVersionResponse(AppVersionResponse appVersionResponse, Response response) {
		// A null body is dropped here because checkForUpdate reads its fields without checking.
		if(appVersionResponse != null) {
			checkForUpdate(appVersionResponse);
		}
	}
	
	private void checkForUpdate(AppVersionResponse appVersionResponse) {
		if(appVersionResponse.status != null && appVersionResponse.status.equalsIgnoreCase("success")) {
			if(appVersionResponse.list != null) {
				// -1 is the marker for an unparsable version. For example, "12" against an
				// installed versionCode of 10 passes the check below, while "abc" leaves -1 and no
				// dialog appears.
				int latestAndroidVersion = -1;
				try {
					latestAndroidVersion = Integer.parseInt(appVersionResponse.list.appVersion);
				} catch (Exception e) {
				}
				
				if((latestAndroidVersion != -1) && (latestAndroidVersion > getAppVersionCode())) {
					// A "Y" (in any case) shows the forced dialog even if this version was skipped
					// before.
					if(appVersionResponse.list.force_update.equalsIgnoreCase("Y")) {
						//if force update is Y then show update dialog
						showUpdateAppDialog(true);
					} else {
						boolean isSkiped = AppUtils.getBoolean(LandingBaseActivity.this, "IS_APP_APP_VERSION_SKIPED", false);
						// A skip holds only for the version it was offered with.
						isSkiped = isSkiped && latestAndroidVersion == AppUtils.getIntPreference(LandingBaseActivity.this, "OFFERED_APP_VERSION", latestAndroidVersion);
						// The offered version is stored after the comparison. Example: the user
						// skips when offered 12, so the skip flag is true and 12 is stored. If the
						// next check returns 12, the values match, the skip holds and no dialog
						// appears. If it returns 13, the values differ, the dialog shows and 13 is
						// stored. On a first offer with nothing stored, the default equals
						// latestAndroidVersion, so an existing skip flag applies.
						AppUtils.putIntPreference(LandingBaseActivity.this, "OFFERED_APP_VERSION", latestAndroidVersion);
						if(!isSkiped) {
							showUpdateAppDialog(false);
						}
					}
				}
			
			}
		}
	}
}
