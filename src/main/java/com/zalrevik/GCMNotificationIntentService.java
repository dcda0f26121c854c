/*
 * Turns incoming GCM pushes into system notifications. GcmBroadcastReceiver hands each push to
 * onHandleIntent on the service's worker thread, which ignores send-error and deleted types and
 * passes real messages to showNotification. That method reads the msg, type, bookingId, url and
 * website extras, and buildNotification turns them into a notification whose tap opens the booking
 * history, an offer page or the landing screen. When handling is done, completeWakefulIntent
 * releases the wake lock the receiver took.
 */
package com.zalrevik;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.alnolor.BookHistoryActivity;
import com.alnolor.LandingScreenActivity;
import com.alnolor.OfferDetailsActivity;
import com.utilities.AppLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

@SuppressLint("NewApi")
public class GCMNotificationIntentService extends IntentService {

	private final String TAG = this.getClass().getSimpleName();
	/**
	 * Static and shared by every instance; its size picks the collapsed text and the inbox summary
	 * wording in showNotification.
	 */
	public static ArrayList<String> messages = new ArrayList<String>();

	public GCMNotificationIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// getMessageType separates real messages from the GCM send-error and deleted-messages
		// notices.
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) { // has effect of unparceling Bundle
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				// Send errors are ignored.
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				// Deleted messages are ignored.
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				Log.i(TAG,
						"Completed work @ " + SystemClock.elapsedRealtime());
				Log.i(TAG, "Received: " + extras.toString());
				showNotification(extras);

			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);

	}

	private void showNotification(Bundle bundle) {
		// type, url and website stay empty strings when the push omits them, so buildNotification
		// can call length and equalsIgnoreCase on them without null checks.
		String message = "", bookingId = "", type = "", url = "", website = "";
		if (bundle != null) {
			// A push whose msg is missing, or is "CHECK" in any letter case after trimming, posts
			// nothing.
			if (bundle.getString("msg") != null
					&& !bundle.getString("msg").trim().equalsIgnoreCase("CHECK")) {
				message = bundle.getString("msg").trim();
				if (bundle.getString("website") != null) {
					website = bundle.getString("website");
				}
				// A booking_details type takes precedence over url: when the type matches, the url
				// extra is never read.
				if (bundle.getString("type") != null
						&& bundle.getString("type").equalsIgnoreCase("booking_details")) {
					// notification for my booking.
					type = bundle.getString("type");
					bookingId = bundle.getString("bookingId");
				} else if (bundle.getString("url") != null) {
					url = bundle.getString("url").trim();
				}

				AppLogger.logDebug("MESSAGE *** " + bundle.getString("msg"));
				String contentText = message;
				String title = "ZalreVik";
				// With 3 stored messages the collapsed text reads "3 ZalreVik messages."; with 0 or
				// 1 it shows the message itself.
				if (messages.size() > 1) {
					contentText = messages.size() + " ZalreVik messages.";
				}
				
				int icon = getSmallIconResId();
				Bitmap iconLarge = BitmapFactory.decodeResource(getResources(), R.mipmap.app_icon);
				
				NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(icon)
				.setLargeIcon(iconLarge)							
				.setContentTitle(title)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
				.setContentText(contentText)
				.setAutoCancel(true);
				
				
				NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
				notificationBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
				inboxStyle.setBigContentTitle(title);

				// Moves events into the big view
				if (messages.size() == 1) {
					inboxStyle.setSummaryText(messages.size() + " New Message");
				} else {
					inboxStyle.setSummaryText(messages.size() + " New Messages");
				}
				for (int i = 0; i < messages.size(); i++) {
					inboxStyle.addLine(messages.get(i));
				}

				Intent intent = new Intent(this, LandingScreenActivity.class);
				TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
				stackBuilder.addParentStack(LandingScreenActivity.class);
				stackBuilder.addNextIntent(intent);
				notificationBuilder.setContentIntent(stackBuilder.getPendingIntent(
						0, PendingIntent.FLAG_UPDATE_CURRENT));

				NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// The ID is the clock truncated to int, so each push posts a new notification
				// rather than replacing the last one. Arguments are positional: the bundle's url
				// becomes imageUrl, downloaded as the big picture, and website becomes url, the
				// link opened in OfferDetailsActivity.
				mNotificationManager.notify((int) System.currentTimeMillis(),
						buildNotification(message, url, type, bookingId, website));
			}
		} else {
			AppLogger.logDebug("Getting wrong data.......");
		}

	}

	/**
	 * A non-empty imageUrl yields a BigPictureStyle with the downloaded image, otherwise a
	 * BigTextStyle showing the message; type and url choose the activity that a tap opens.
	 */
	private Notification buildNotification(String message, String imageUrl, String type, String bookingId, String url) {
		NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
		NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
		bigPictureStyle.setBigContentTitle("ZalreVik");
		inboxStyle.setBigContentTitle("ZalreVik");
		bigPictureStyle.setSummaryText(message);

		// Get the image bitmap
		if (imageUrl != null && imageUrl.length() > 0) {
			Bitmap imageBitmap;
			try {
				// The fetch runs synchronously on the IntentService worker thread; an IOException
				// leaves the big picture null, so the expanded view shows no image.
				InputStream imageStream = (InputStream) new URL(imageUrl).getContent();
				imageBitmap = BitmapFactory.decodeStream(imageStream);
				imageStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				imageBitmap = null;
			}
			bigPictureStyle.bigPicture(imageBitmap);
		}

		// Default target, used when type is not booking_details and url is not an http or https
		// link.
		Intent intent = new Intent(this, LandingScreenActivity.class);
		
		if (type.equalsIgnoreCase("booking_details")) {
			intent = new Intent(this, BookHistoryActivity.class);
			// String.valueOf turns a missing bookingId extra into the text "null" rather than a
			// null extra.
			intent.putExtra("BOOKING_ID", String.valueOf(bookingId));
			intent.putExtra("IS_FROM_NOTIFICATION", true);

		} else {
			// Only links starting with a lower-case http: or https: qualify; a bare host name or
			// an upper-case scheme falls back to the landing screen.
			if (url.length() > 0 && (url.startsWith("http:") || url.startsWith("https:"))) {
				intent = new Intent(this, OfferDetailsActivity.class);
				intent.putExtra("URL", url);
			}
		}
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		// The back stack uses LandingScreenActivity's declared parent chain, whichever activity
		// the tap targets.
		stackBuilder.addParentStack(LandingScreenActivity.class);
		stackBuilder.addNextIntent(intent);
		// A request code from the clock, like the notification ID, gives each notification its own
		// PendingIntent, so a later notification does not replace the extras of an earlier one.
		PendingIntent pendingIntent = stackBuilder.getPendingIntent((int) System.currentTimeMillis(), PendingIntent.FLAG_UPDATE_CURRENT);
		
		if (imageUrl != null && imageUrl.length() > 0) {
			return new NotificationCompat.Builder(this)
					.setSmallIcon(getSmallIconResId())
					.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.app_icon))					
					.setAutoCancel(true)
					.setContentIntent(pendingIntent)
					.setContentTitle("ZalreVik")
					.setContentText(message)
					.setStyle(bigPictureStyle).build();
		} else {
			return new NotificationCompat.Builder(this)
					.setSmallIcon(getSmallIconResId())
					.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.app_icon))					
					.setAutoCancel(true)
					.setContentIntent(pendingIntent).setContentTitle("ZalreVik")
					.setContentText(message)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(message)).build();
		}

	}

	/**
	 * Lollipop and later use a separate push icon as the small icon; earlier versions reuse the
	 * app icon.
	 */
	private int getSmallIconResId()
	{
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? R.mipmap.zalrevik_push_small: R.mipmap.app_icon;
	}
}
