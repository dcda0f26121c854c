/*
 * Tests the app's GCM push handling. push() plays the host's delivery: it broadcasts a RECEIVE
 * intent, builds the service the receiver started and runs onHandleIntent on the test thread, then
 * returns the notification that was posted, or null. The tests check how the registration id is
 * stored and sent, the notification's text and picture, the messages that post nothing, and the
 * screens a tap opens.
 */
package com.zalrevik;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.webkit.WebView;

import com.alnolor.BookHistoryActivity;
import com.alnolor.LandingScreenActivity;
import com.alnolor.OfferDetailsActivity;
import com.bririza.MenuTestBase;
import com.cydatia.LoginScreenActivity;
import com.cydatia.SplashScreenActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.utilities.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;

import java.net.ContentHandler;
import java.net.URLConnection;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends MenuTestBase {

    static {
        // The host's part: Android's URLConnection.getContent() hands image content over as a stream (it has
        // no content handlers); the JVM's would make an AWT image source of it.
        try {
            // setContentHandlerFactory may be set only once per JVM and throws an Error after
            // that, which the catch ignores. Returning null for non-image types leaves them to the
            // default handling.
            URLConnection.setContentHandlerFactory(type -> !type.startsWith("image/") ? null : new ContentHandler() {
                @Override
                public Object getContent(URLConnection connection) throws java.io.IOException {
                    return connection.getInputStream();
                }
            });
        } catch (Error alreadySetInThisJvm) {
        }
    }

    /** The host's delivery of a GCM message: the broadcast to the registered receiver, then the service it starts. */
    private Notification push(String... extras) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing earlier notifications means the list read after delivery holds only what this
        // push posted, so null means it posted nothing.
        manager.cancelAll();
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        // Extras come as name, value pairs; every call here passes an even count.
        for (int i = 0; i < extras.length; i += 2) message.putExtra(extras[i], extras[i + 1]);
        app.sendBroadcast(message);
        Intent[] started = new Intent[1];
        // The receiver must start the intent service; the wait fails after 10 s if it starts none.
        waitUntil(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        assertEquals(GCMNotificationIntentService.class.getName(), started[0].getComponent().getClassName());
        // Only create() runs, not onStartCommand, so onHandleIntent runs synchronously and any
        // notification is posted before the list is read.
        Robolectric.buildService(GCMNotificationIntentService.class, started[0]).create().get()
                .onHandleIntent(started[0]); // what the IntentService's worker thread runs
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        return posted.isEmpty() ? null : posted.get(0);
    }

    /** The activity a tap opens: the last intent of the notification's task stack. */
    private Intent tapTarget(Notification n) {
        // A PendingIntent made from a stack saves every intent in order; the last one is shown on
        // tap and the earlier ones form its back stack.
        Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
        return stack[stack.length - 1];
    }

    @Test
    public void registrationIdIsStoredAtLaunchAndSentOnLoginAndFromTheHomeScreen() {
        // Launching through the package's launch intent lets the splash obtain the registration
        // id; the wait needs both the splash finishing and a non-empty REGISTRATION_ID preference.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        waitUntil(() -> splash.isFinishing() && AppUtils.getPreference(app, "REGISTRATION_ID", "").length() > 0);
        shadowOf(splash).clearNextStartedActivities(); // the splash's own next screen
        String registrationId = AppUtils.getPreference(app, "REGISTRATION_ID", "");

        signedInUser();
        AppUtils.savePreference(app, "USER_ID", "");
        LoginScreenActivity login = Robolectric.buildActivity(LoginScreenActivity.class).setup().get();
        type(login, R.id.edt_email, mobile);
        type(login, R.id.edt_password, password);
        login.findViewById(R.id.btn_login).performClick();
        // Login must send the same id that was stored at launch, which the backend records per
        // user.
        waitUntil(() -> registrationId.equals(backend.deviceIdOf(userId)));

        post("userLogout", "userId", userId); // the server forgets the device
        assertNull(backend.deviceIdOf(userId));
        AppUtils.putStringPreference(app, "APPLICATION_VERSION", "0"); // as after an update from version 0
        // startNext waits for the home screen that login started and builds it. With the stored
        // version at 0 it must send the id again, which the last wait checks.
        startNext(login, LandingScreenActivity.class);
        waitUntil(() -> registrationId.equals(backend.deviceIdOf(userId)));
    }

    @Test
    public void messagePostsANotificationWithItsTextOrABigPicture() {
        // The message has spaces around it; the text is expected trimmed, and the title is a fixed
        // app name.
        Notification text = push("msg", " Your cab is 2 minutes away ", "type", "booking_details", "bookingId", "5001");
        assertEquals("ZalreVik", text.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your cab is 2 minutes away", text.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Your cab is 2 minutes away", text.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        // The backend draws a PNG of the w and h query sizes, so a 320 by 160 bitmap shows that
        // the image at url was downloaded and kept at its own size.
        Notification picture = push("msg", "Weekend offer", "url", backend.baseUrl() + "/img/weekend.png?w=320&h=160");
        assertEquals("Weekend offer", picture.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Bitmap big = picture.extras.getParcelable(Notification.EXTRA_PICTURE);
        assertEquals(320, big.getWidth());
        assertEquals(160, big.getHeight());
    }

    @Test
    public void deletedSendErrorCheckAndEmptyMessagesPostNothingAndReleaseTheWakeLock() {
        // Deleted and send-error types post nothing whatever msg holds; " check " posts nothing
        // once trimmed, and neither does a message with no msg.
        assertNull(push("message_type", GoogleCloudMessaging.MESSAGE_TYPE_DELETED, "msg", "gone"));
        assertNull(push("message_type", GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR, "msg", "failed"));
        assertNull(push("msg", " check "));
        assertNull(push("type", "booking_details"));
        // Even when nothing is posted, the latest wake lock taken during delivery must be
        // released.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void tapOpensTheBookingTheOfferPageOrTheHomeScreen() {
        // A booking_details type wins over a website extra: the tap opens that booking and marks
        // it as coming from a notification.
        Intent booking = tapTarget(push("msg", "Driver assigned", "type", "booking_details", "bookingId", "5001",
                "website", "https://offers.example/x"));
        assertEquals(BookHistoryActivity.class.getName(), booking.getComponent().getClassName());
        assertEquals("5001", booking.getStringExtra("BOOKING_ID"));
        assertTrue(booking.getBooleanExtra("IS_FROM_NOTIFICATION", false));

        // The page is served by the backend so the offer screen's WebView load can be checked. Its
        // back button must start the home screen with FLAG_ACTIVITY_CLEAR_TASK set.
        String page = backend.baseUrl() + "/img/festival.png";
        Intent offer = tapTarget(push("msg", "Festival offer", "website", page));
        OfferDetailsActivity offerPage = Robolectric.buildActivity(OfferDetailsActivity.class, offer).setup().get();
        assertEquals(page, shadowOf((WebView) offerPage.findViewById(R.id.webView)).getLastLoadedUrl());
        offerPage.findViewById(R.id.imgbtnBack).performClick();
        Intent home = shadowOf(offerPage).getNextStartedActivity();
        assertEquals(LandingScreenActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // A website with no scheme is not opened as a page, so the tap falls back to the home
        // screen.
        assertEquals(LandingScreenActivity.class.getName(),
                tapTarget(push("msg", "Hello", "website", "offers.example/x")).getComponent().getClassName());
    }

    @Test
    public void anEarlierBookingNotificationStillOpensItsOwnBooking() {
        Notification first = push("msg", "Driver assigned", "type", "booking_details", "bookingId", "5001");
        // Waiting until the clock moves on gives the second push a later time. push() cancels the
        // first notification, but its PendingIntent is still read afterwards and must keep 5001.
        long postedAt = System.currentTimeMillis();
        waitUntil(() -> System.currentTimeMillis() > postedAt); // the next push comes later
        push("msg", "Driver assigned", "type", "booking_details", "bookingId", "5002");
        assertEquals("5001", tapTarget(first).getStringExtra("BOOKING_ID"));
    }
}
