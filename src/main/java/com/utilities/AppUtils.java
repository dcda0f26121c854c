/*
 * Static helpers grouped by concern: preferences, request hash and key, device and app info,
 * toasts and connectivity, Gson conversions, dates and image files. Within each group many public
 * names funnel into one method (prefs, requestHash, requestKey, getDeviceId(Context),
 * getDeviceInfo(Context)), so a change there reaches every alias. The only shared state is one
 * Gson instance and the date format string. Preference writes go through apply, except the
 * generated device id, which is committed at once.
 */
package com.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Patterns;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.selsanex.OffersResponseModelClass;
import com.selsanex.SearchCarsResponse;
import com.selsanex.SignupParametersModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Static helpers shared by every screen. Several names stand for one thing: every preference name
 * reads and writes the app's one default SharedPreferences file, every t-name is requestHash and
 * every k-name is requestKey.
 */
public class AppUtils {

    /**
     * Used both to produce getCurrentDateTime and to parse in formatDateTime, so the first's
     * output is valid input for the second.
     */
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * One Gson instance is reused by every conversion below.
     */
    private static final Gson gson = new Gson();

    // ---- Preferences: one store behind every name ----

    private static SharedPreferences prefs(Context context) {
        // Uses the application context so that any Context, even a short-lived one, reaches the
        // same default file.
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     * Returns def when the key is absent. A null value removes the key.
     */
    public static String getPreference(Context context, String key, String def) {
        // getString throws ClassCastException when the key holds an int or boolean written by
        // save.
        return prefs(context).getString(key, def);
    }

    public static void savePreference(Context context, String key, String value) {
        // apply updates the in-memory map at once, so an immediate read sees the value; the disk
        // write follows later.
        prefs(context).edit().putString(key, value).apply();
    }

    public static String getStringPreference(Context context, String key, String def) {
        return getPreference(context, key, def);
    }

    public static String getString(Context context, String key, String def) {
        return getPreference(context, key, def);
    }

    public static void saveStringPreference(Context context, String key, String value) {
        savePreference(context, key, value);
    }

    public static void putStringPreference(Context context, String key, String value) {
        savePreference(context, key, value);
    }

    public static void saveString(Context context, String key, String value) {
        savePreference(context, key, value);
    }

    public static void save(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void putIntPreference(Context context, String key, int value) {
        save(context, key, value);
    }

    /**
     * Reading a key stored as a string this way throws ClassCastException.
     */
    public static int getIntPreference(Context context, String key, int def) {
        return prefs(context).getInt(key, def);
    }

    public static void save(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getBooleanPreference(Context context, String key, boolean def) {
        return prefs(context).getBoolean(key, def);
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        return getBooleanPreference(context, key, def);
    }

    // ---- Request hash (field t) and key (field k) ----

    /**
     * SHA-256 hex of the values joined by "|" in list order, so an entry or its position changes
     * the hash.
     */
    private static String requestHash(ArrayList<String> values) {
        // Entries are joined as text, so ["a|b"] and ["a","b"] both become "a|b" and hash alike. A
        // null entry is appended as the text null.
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            if (i > 0)
                joined.append('|');
            joined.append(values.get(i));
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(joined.toString().getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder();
            // %02x prints each byte as two lowercase hex digits, negatives included (-1 gives ff),
            // so the result is always 64 characters.
            for (byte b : digest)
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    public static String generateHash(ArrayList<String> values) {
        return requestHash(values);
    }

    public static String buildHash(ArrayList<String> values) {
        return requestHash(values);
    }

    public static String buildRequestHash(ArrayList<String> values) {
        return requestHash(values);
    }

    public static String generateChecksum(ArrayList<String> values) {
        return requestHash(values);
    }

    public static String generateToken(ArrayList<String> values) {
        return requestHash(values);
    }

    public static String buildSignature(ArrayList<String> values) {
        return requestHash(values);
    }

    /**
     * The request time in Unix seconds.
     */
    private static String requestKey() {
        // Integer division drops the milliseconds: 12345678 ms gives "12345".
        return String.valueOf(System.currentTimeMillis() / 1000L);
    }

    public static String getRequestKey() {
        return requestKey();
    }

    public static String getRequestToken() {
        return requestKey();
    }

    public static String getTimestamp() {
        return requestKey();
    }

    public static String getAppKey() {
        return requestKey();
    }

    /**
     * Sent as k by its callers: the request key, not a device id.
     */
    public static String getDeviceId() {
        // Differs from getDeviceId(Context) only by its parameter list; calling it without the
        // argument yields this timestamp instead of an id.
        return requestKey();
    }

    /**
     * Sent as k by its caller: the request key, not device information.
     */
    public static String getDeviceInfo() {
        return requestKey();
    }

    // ---- Device and app info (never null) ----

    /**
     * ANDROID_ID, or when the host has none, a random id kept in the preferences.
     */
    public static synchronized String getDeviceId(Context context) {
        // ANDROID_ID is used whenever it is present and non-empty; the stored fallback is
        // consulted only otherwise.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id != null && id.length() > 0)
            return id;
        id = getPreference(context, "DEVICE_ID", "");
        if (id.length() == 0) {
            id = UUID.randomUUID().toString();
            // commit writes synchronously, so the id is stored before it is returned. The method
            // is synchronized, so two threads cannot generate and store two different ids.
            prefs(context).edit().putString("DEVICE_ID", id).commit();
        }
        return id;
    }

    public static String getDeviceImei(Context context) {
        return getDeviceId(context);
    }

    /**
     * The user agent: "Android <release>; <manufacturer> <model>".
     */
    public static String getDeviceInfo(Context context) {
        // Gives a string such as "Android 9; maker model"; MANUFACTURER is concatenated directly,
        // while the other parts go through String.valueOf.
        return "Android " + getDeviceVersion() + "; " + Build.MANUFACTURER + " " + getDeviceModel();
    }

    public static String getDeviceToken(Context context) {
        return getDeviceInfo(context);
    }

    public static String getDeviceModel() {
        // String.valueOf turns a null Build field into "null", so none of these getters returns
        // null.
        return String.valueOf(Build.MODEL);
    }

    public static String getDeviceBrand() {
        return String.valueOf(Build.BRAND);
    }

    public static String getDeviceVersion() {
        return String.valueOf(Build.VERSION.RELEASE);
    }

    public static String getOsVersion() {
        return getDeviceVersion();
    }

    /**
     * The versionName of the app, or "" when the package manager has none.
     */
    public static String getAppVersion(Context context) {
        try {
            String name = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            // versionName can be null when the manifest sets none.
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getLanguageCode(Context context) {
        // Falls back to "en" until a language has been stored.
        return getPreference(context, "SELECTED_LANGUAGE", "en");
    }

    // ---- UI and connectivity ----

    public static void showToast(Context context, String message) {
        // Toast.makeText needs a thread with a Looper, normally the main thread.
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showMessage(Context context, String message) {
        showToast(context, message);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // ---- Serialization ----

    public static String toJsonString(ArrayList<SignupParametersModel> parameters) {
        // The list is written as a JSON array of the model objects.
        return gson.toJson(parameters);
    }

    public static String toJson(ArrayList<SignupParametersModel> parameters) {
        return toJsonString(parameters);
    }

    public static String serialize(OffersResponseModelClass.OffersList offer) {
        return gson.toJson(offer);
    }

    /**
     * Returns null for null or unreadable input.
     */
    public static OffersResponseModelClass.OffersList parseOffer(String json) {
        try {
            // JsonSyntaxException and Gson's other parse errors extend JsonParseException, so
            // malformed text lands in the catch.
            return gson.fromJson(json, OffersResponseModelClass.OffersList.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

    public static String serializeCarList(ArrayList<SearchCarsResponse.SearchCarsList> cars) {
        return gson.toJson(cars);
    }

    public static String rideListToJson(ArrayList<SearchCarsResponse.SearchCarsList> cars) {
        return serializeCarList(cars);
    }

    public static ArrayList<SearchCarsResponse.SearchCarsList> deserializeCarList(String json) {
        // The anonymous TypeToken keeps the element type, so entries come back as SearchCarsList
        // objects. Unlike parseOffer, malformed text throws here.
        return gson.fromJson(json, new TypeToken<ArrayList<SearchCarsResponse.SearchCarsList>>() {
        }.getType());
    }

    public static ArrayList<SearchCarsResponse.SearchCarsList> jsonToRideList(String json) {
        return deserializeCarList(json);
    }

    // ---- Dates, validation, images ----

    /**
     * Now, as "yyyy-MM-dd HH:mm:ss" (the ride-later time format).
     */
    public static String getCurrentDateTime() {
        // Locale.US keeps the digits ASCII whatever the device language. A new formatter is built
        // per call because SimpleDateFormat instances are not thread-safe.
        return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).format(new Date());
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" as "dd MMM yyyy, hh:mm a".
     */
    public static String formatDateTime(String dateTime) throws ParseException {
        if (dateTime == null)
            throw new ParseException("null date", 0);
        // parse reads from the start of the text and ignores anything after a full match; text
        // that does not match throws ParseException. The output uses the device locale for month
        // names and AM/PM.
        Date date = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).parse(dateTime);
        return new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault()).format(date);
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Decodes the image, or returns null when it can't be read.
     */
    public static Bitmap loadBitmapFromUri(Uri uri, Context context) {
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            try {
                // decodeStream returns null for data it cannot decode; the stream is closed either
                // way.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes the image fitted into newWidth x newHeight (aspect kept) as JPEG and returns its path,
     * or null on failure. The copy goes beside the original as "<name>_scaled.jpg" unless overwrite
     * is set; keepOrientation copies the EXIF orientation so that a later rotation still applies.
     */
    public static String scaleImageFile(String path, int newHeight, int newWidth,
                                        boolean keepOrientation, boolean overwrite) {
        try {
            // The parameter order differs: this method takes height before width, but BitmapUtils
            // receives width first.
            Bitmap sampled = BitmapUtils.decodeSampledFile(path, newWidth, newHeight, BitmapUtils.ScaleMode.FIT);
            if (sampled == null)
                return null;
            Bitmap scaled = BitmapUtils.scaleBitmap(sampled, newWidth, newHeight, BitmapUtils.ScaleMode.FIT);

            // Read before writing, because overwrite replaces the file and Bitmap.compress writes
            // no EXIF data.
            String orientation = keepOrientation
                    ? new ExifInterface(path).getAttribute(ExifInterface.TAG_ORIENTATION) : null;

            // The regex replaces a final extension, or appends when there is none: "/x/photo.png"
            // and "/x/photo" both give "/x/photo_scaled.jpg". A dot in a directory name is not
            // treated as an extension.
            String outPath = overwrite ? path : path.replaceFirst("(\\.[^./]*)?$", "_scaled.jpg");
            OutputStream out = new FileOutputStream(new File(outPath));
            try {
                // JPEG at quality 90, even when overwrite keeps another extension on the path.
                scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }

            // null when keepOrientation is off or the source had no orientation tag.
            if (orientation != null) {
                ExifInterface exif = new ExifInterface(outPath);
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
                exif.saveAttributes();
            }
            return outPath;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
