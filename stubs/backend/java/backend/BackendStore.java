// Backend replacement for the app's server (and the maps directions / OAuth token endpoints): the endpoints, the in-memory state (users, codes, provider accounts, connections, bookings, feedback) and the data file.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Replies use the field names of the app's com.selsanex models (default Gson): "status" is "success" or "failure"
 * with a "message". The app's t/k fields are not checked.
 */
final class BackendStore {
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private final BackendServer server;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();

    private Data data;
    private Map<String, String> latestVersionOverride;
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, String> codes = new HashMap<String, String>();
    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final Map<String, Account> pendingProviderOtp = new HashMap<String, Account>();
    private final Map<String, Map<Integer, String>> connections = new HashMap<String, Map<Integer, String>>();
    private final Map<String, Car> cars = new HashMap<String, Car>();
    private final Map<String, Booking> bookings = new LinkedHashMap<String, Booking>();
    private final Map<String, byte[]> images = new HashMap<String, byte[]>();
    private final Map<String, String> oauthTokens = new HashMap<String, String>();
    private final List<Map<String, Object>> feedback = new ArrayList<Map<String, Object>>();
    private int nextUserId = 101, nextBookingId = 5001, nextImage = 1;

    BackendStore(BackendServer server) {
        this.server = server;
        reset();
    }

    // ---- fixed data (data.json) ----

    static final class Data {
        double averageSpeedKmh, carRadiusKm, placesRadiusKm;
        int carsPerCategory;
        Map<String, Double> serviceArea;
        Map<String, Map<String, String>> latestAppVersion;
        List<String> drivers;
        List<Provider> providers;
        List<Map<String, String>> places;
        List<Map<String, String>> offers;
    }

    static final class Provider {
        int serviceId, priority, ride_later_timing;
        String serviceName, package_name, redirect_market_url;
        boolean webLogin, etaOnly, otpLogin, redirect, trackable, dropOffRequired, registration, forgotPassword,
                resendOtp, coupon, signupOtp, loginAfterSignup;
        double surge;
        List<Map<String, String>> categories;
        List<Map<String, String>> signupParameters;
    }

    // ---- in-memory state ----

    static final class User {
        String id, name, email, mobile, password, socialType = "", socialId = "", photo = "", referral, deviceId,
                pendingOtp, thankyou;
        boolean verified;
    }

    static final class Account {
        int serviceId;
        String mobile, password, name, email, pendingOtp, ownerUserId;
        boolean verified;
        Map<String, String> fields = new LinkedHashMap<String, String>();
    }

    static final class Car {
        String carId, carNumber, driverName, driverNumber, make, model, categoryId;
        int serviceId;
        double lat, lng;
    }

    static final class Booking {
        String id, bookingNo, userId, guestName, mobile, pickupArea, dropArea, pickupDateTime, createdOn, rideType,
                promoCode, reason, feedback, appRating, minAmount, maxAmount, distanceText, rideTimeText;
        String[] feedbackFlags;
        int serviceId;
        Map<String, String> category;
        Car car;
        double srcLat, srcLng, destLat, destLng, carLat, carLng;
        boolean hasDestination, cancelled, completed, feedbackDone;
        long bookedAt, pickupAt, etaSeconds, tripSeconds;
    }

    synchronized void reset() {
        InputStream in = BackendStore.class.getResourceAsStream("/backend/data.json");
        if (in == null) throw new IllegalStateException("backend/data.json is not on the class path");
        try {
            // Lenient parsing: the file starts with a comment line.
            data = gson.fromJson(JsonParser.parseReader(new InputStreamReader(in, "UTF-8")), Data.class);
            in.close();
        } catch (Exception e) {
            throw new IllegalStateException("backend/data.json: " + e, e);
        }
        latestVersionOverride = null;
        users.clear();
        codes.clear();
        accounts.clear();
        pendingProviderOtp.clear();
        connections.clear();
        cars.clear();
        bookings.clear();
        images.clear();
        oauthTokens.clear();
        feedback.clear();
        sessions.clear();
    }

    synchronized String lastCode(String key) {
        return key == null ? null : codes.get(key.trim().toLowerCase(Locale.US));
    }

    synchronized void setLatestAppVersion(int versionCode, boolean forced) {
        latestVersionOverride = new LinkedHashMap<String, String>();
        latestVersionOverride.put("appVersion", String.valueOf(versionCode));
        latestVersionOverride.put("force_update", forced ? "Y" : "N");
    }

    synchronized void completeRide(String bookingId) {
        Booking booking = bookings.get(bookingId);
        if (booking == null) throw new IllegalArgumentException("no booking " + bookingId);
        booking.completed = true;
    }

    synchronized void withdrawOffers() {
        data.offers.clear();
    }

    synchronized String deviceIdOf(String userId) {
        User user = userById(userId);
        return user == null ? null : user.deviceId;
    }

    synchronized byte[] image(String name) {
        return images.get(name);
    }

    // ---- routing ----

    synchronized Object call(String endpoint, String pathParam, Map<String, String> p, Map<String, BackendServer.Upload> files) {
        if (endpoint.equals("applogin")) return appLogin(p);
        if (endpoint.equals("registerUser")) return registerUser(p, files);
        if (endpoint.equals("verifyRegistrationOtp")) return verifyRegistrationOtp(p);
        if (endpoint.equals("resendOTP")) return resendOtp(p);
        if (endpoint.equals("changeMobileNumber")) return changeMobileNumber(p);
        if (endpoint.equals("checkSocialLogin")) return checkSocialLogin(p);
        if (endpoint.equals("forgotPassword")) return forgotPassword(p);
        if (endpoint.equals("getImportantPlacesList")) return importantPlaces(p);
        if (endpoint.equals("userLogout")) return userLogout(p);
        if (endpoint.equals("setUserDevice")) return setUserDevice(p);
        if (endpoint.equals("getLatestAppVersion")) return latestAppVersion(p);
        if (endpoint.equals("getPriority")) return priorityList(pathParam);
        if (endpoint.equals("searchTripByPriority")) return searchTrip(p);
        if (endpoint.equals("getNearByCars")) return nearByCars(p);
        if (endpoint.equals("directions/json")) return directions(p);
        if (endpoint.equals("getConnectStatus")) return connectStatus(p);
        if (endpoint.equals("connectUser")) return connectUser(p);
        if (endpoint.equals("disconnectUser")) return disconnectUser(p);
        if (endpoint.equals("loginUser")) return providerLogin(p);
        if (endpoint.equals("otpUser")) return providerOtp(p);
        if (endpoint.equals("appSignupParameters")) return signupParameters(p);
        if (endpoint.equals("appSignup")) return providerSignup(p);
        if (endpoint.equals("appForgotPassword")) return providerForgotPassword(p);
        if (endpoint.equals("bookCar")) return bookCar(p);
        if (endpoint.equals("getMyBookingDetails")) return bookingDetails(p);
        if (endpoint.equals("cancelBooking")) return cancelBooking(p);
        if (endpoint.equals("updateCarStatus")) return carStatus(p);
        if (endpoint.equals("rideFeedback")) return rideFeedback(p);
        if (endpoint.equals("getProfile")) return profile(p);
        if (endpoint.equals("updateMyProfile")) return updateProfile(p, files);
        if (endpoint.equals("changePassword")) return changePassword(p);
        if (endpoint.equals("getMyBooking")) return myBookings(p);
        if (endpoint.equals("getOffers")) return offers(p);
        if (endpoint.equals("feedback")) return appFeedback(p);
        if (endpoint.equals("oauth/token")) return oauthToken(p);
        return new BackendServer.HttpReply(404, fail("Unknown endpoint: " + endpoint));
    }

    // ---- JSON helpers ----

    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    static Map<String, Object> ok(String message, Object... keysAndValues) {
        Map<String, Object> map = obj("status", "success", "message", message);
        map.putAll(obj(keysAndValues));
        return map;
    }

    static Map<String, Object> fail(String message) {
        return obj("status", "failure", "message", message);
    }

    private static String str(Map<String, String> p, String key) {
        String value = p.get(key);
        return value == null ? "" : value.trim();
    }

    private static String yn(boolean value) {
        return value ? "Y" : "N";
    }

    private String absolute(String url) {
        return url == null || url.length() == 0 || url.startsWith("http") ? url : server.baseUrl() + url;
    }

    /** A plain image per provider and state, made by the server from its name. */
    private String logo(Provider provider, boolean enabled) {
        return absolute("/img/logo_" + provider.serviceName + (enabled ? "_on" : "_off") + ".png");
    }

    // ---- codes ("texts" and mails are logged; a test reads them with lastOtp) ----

    private String newCode(int digits) {
        StringBuilder code = new StringBuilder();
        code.append(1 + random.nextInt(9));
        while (code.length() < digits) code.append(random.nextInt(10));
        return code.toString();
    }

    private void send(String text, String code, String... recipients) {
        for (String recipient : recipients) {
            if (recipient != null && recipient.length() > 0) codes.put(recipient.trim().toLowerCase(Locale.US), code);
        }
        BackendServer.log("SMS from ACMERIDE to " + recipients[0] + ": " + text);
    }

    private void sendUserOtp(User user) {
        user.pendingOtp = newCode(4);
        send("Your PIN: " + user.pendingOtp, user.pendingOtp, user.mobile, user.id, user.email);
    }

    // ---- users ----

    private User userById(String id) {
        return id == null ? null : users.get(id.trim());
    }

    private User userByLogin(String login) {
        for (User user : users.values()) {
            if (login.equals(user.mobile) || login.equalsIgnoreCase(user.email)) return user;
        }
        return null;
    }

    private User userByMobile(String mobile, User except) {
        for (User user : users.values()) if (user != except && mobile.equals(user.mobile)) return user;
        return null;
    }

    private User userByEmail(String email, User except) {
        for (User user : users.values()) {
            if (user != except && email.length() > 0 && email.equalsIgnoreCase(user.email)) return user;
        }
        return null;
    }

    private Map<String, Object> userDetails(User user) {
        return obj("userId", user.id, "name", user.name, "email", user.email, "phone", user.mobile,
                "profileImage", user.photo.length() == 0 ? "" : absolute(user.photo),
                "isVerifiedUser", yn(user.verified), "refferal_code", user.referral);
    }

    private String storeImage(String prefix, BackendServer.Upload upload) {
        String ext = upload.bytes.length > 1 && (upload.bytes[0] & 0xff) == 0xff ? ".jpg" : ".png";
        String name = prefix + "_" + (nextImage++) + ext;
        images.put(name, upload.bytes);
        return "/img/" + name;
    }

    private Object appLogin(Map<String, String> p) {
        String login = str(p, "mobileNo"), password = p.get("password") == null ? "" : p.get("password");
        if (login.length() == 0 || password.length() == 0) return fail("Please enter your mobile number or email and password");
        User user = userByLogin(login);
        if (user == null) return fail("No account found for " + login);
        if (user.password == null || user.password.length() == 0) {
            return fail("This account signs in with " + user.socialType + "; use that button");
        }
        if (!user.password.equals(password)) return fail("The password is incorrect");
        if (str(p, "DeviceId").length() > 0) user.deviceId = str(p, "DeviceId");
        if (!user.verified) {
            sendUserOtp(user);
            return ok("Please verify your mobile number: an OTP has been sent to " + user.mobile,
                    "userId", user.id, "list", userDetails(user));
        }
        return ok("Welcome back, " + user.name, "userId", user.id, "list", userDetails(user));
    }

    private Object registerUser(Map<String, String> p, Map<String, BackendServer.Upload> files) {
        String name = str(p, "name"), email = str(p, "email"), mobile = str(p, "mobileNo");
        String password = p.get("password") == null ? "" : p.get("password");
        String socialType = str(p, "socialType"), socialId = str(p, "socialId"), referral = str(p, "refferal_code");
        boolean social = socialId.length() > 0 && !socialType.equalsIgnoreCase("email");
        if (name.length() == 0) return fail("Please enter your name");
        if (!mobile.matches("[0-9]{10}")) return fail("Please enter a valid 10-digit mobile number");
        if (email.length() == 0 && !social) return fail("Please enter your email address");
        if (password.length() == 0 && !social) return fail("Please enter a password");
        if (userByMobile(mobile, null) != null) return fail("This mobile number is already registered");
        if (userByEmail(email, null) != null) return fail("This email address is already registered");
        User referrer = null;
        if (referral.length() > 0) {
            for (User user : users.values()) if (referral.equalsIgnoreCase(user.referral)) referrer = user;
            if (referrer == null) return fail("The referral code " + referral + " is not valid");
        }
        User user = new User();
        user.id = String.valueOf(nextUserId++);
        user.name = name;
        user.email = email;
        user.mobile = mobile;
        user.password = password;
        if (social) {
            user.socialType = socialType;
            user.socialId = socialId;
            user.photo = str(p, "socialImage");
        }
        String letters = name.replaceAll("[^A-Za-z]", "").toUpperCase(Locale.US);
        user.referral = (letters + "XXXX").substring(0, 4) + user.id;
        user.deviceId = str(p, "DeviceId");
        if (referrer != null) {
            user.thankyou = "Thank you for joining with " + referrer.name + "'s referral code. Your own code is "
                    + user.referral + ".";
        }
        BackendServer.Upload photo = files.get("profileImage");
        if (photo != null) user.photo = storeImage("profile_" + user.id, photo);
        users.put(user.id, user);
        sendUserOtp(user);
        return ok("Registered. An OTP has been sent to " + mobile, "userId", user.id, "otpRequired", "Y",
                "list", userDetails(user));
    }

    private Object verifyRegistrationOtp(Map<String, String> p) {
        User user = userById(p.get("userId"));
        if (user == null) return fail("User not found");
        String otp = str(p, "otpCode");
        if (user.pendingOtp == null || !user.pendingOtp.equals(otp)) return fail("The OTP you entered is incorrect");
        user.pendingOtp = null;
        boolean first = !user.verified;
        user.verified = true;
        return ok("Your mobile number is verified", "userId", user.id, "list", userDetails(user),
                "thankyou", first ? user.thankyou : null);
    }

    private Object resendOtp(Map<String, String> p) {
        String userId = str(p, "userId");
        Account account = pendingProviderOtp.get(userId);
        if (account != null) {
            account.pendingOtp = newCode(4);
            send("Your " + provider(account.serviceId).serviceName + " PIN: " + account.pendingOtp, account.pendingOtp,
                    account.mobile);
            return ok("OTP sent again to " + account.mobile);
        }
        User user = userById(userId);
        if (user == null) return fail("User not found");
        if (user.verified) return fail("Your mobile number is already verified");
        sendUserOtp(user);
        return ok("OTP sent again to " + user.mobile);
    }

    private Object changeMobileNumber(Map<String, String> p) {
        User user = userById(p.get("userId"));
        String mobile = str(p, "mobileNo");
        if (user == null) return fail("User not found");
        if (!mobile.matches("[0-9]{10}")) return fail("Please enter a valid 10-digit mobile number");
        if (userByMobile(mobile, user) != null) return fail("This mobile number is already registered");
        user.mobile = mobile;
        user.verified = false;
        sendUserOtp(user);
        return ok("Mobile number changed. An OTP has been sent to " + mobile, "userId", user.id, "list", userDetails(user));
    }

    private Object checkSocialLogin(Map<String, String> p) {
        String socialId = str(p, "socialId"), socialType = str(p, "socialType"), email = str(p, "email");
        if (socialId.length() == 0) return fail("Social id missing");
        User found = null;
        for (User user : users.values()) {
            if (socialId.equals(user.socialId) && socialType.equalsIgnoreCase(user.socialType)) found = user;
        }
        if (found == null && email.length() > 0) {
            found = userByEmail(email, null);
            if (found != null && found.socialId.length() == 0) {
                found.socialId = socialId;
                found.socialType = socialType;
            }
        }
        if (found == null) return fail("No account is linked to this " + socialType + " login yet");
        if (!found.verified) {
            sendUserOtp(found);
            return ok("Please verify your mobile number: an OTP has been sent to " + found.mobile,
                    "userId", found.id, "list", userDetails(found));
        }
        return ok("Welcome back, " + found.name, "userId", found.id, "list", userDetails(found));
    }

    private Object forgotPassword(Map<String, String> p) {
        String email = str(p, "email");
        if (email.length() == 0) return fail("Please enter your email address");
        User user = userByLogin(email);
        if (user == null) return fail("No account is registered with " + email);
        user.password = newCode(6);
        send("Your temporary password: " + user.password, user.password, user.email, user.mobile, user.id);
        return ok("A temporary password has been sent to " + (user.email.length() > 0 ? user.email : user.mobile));
    }

    private Object userLogout(Map<String, String> p) {
        User user = userById(p.get("userId"));
        if (user == null) return fail("User not found");
        user.deviceId = null;
        return ok("You have been logged out");
    }

    private Object setUserDevice(Map<String, String> p) {
        User user = userById(p.get("userId"));
        if (user == null) return fail("User not found");
        user.deviceId = str(p, "DeviceId");
        return ok("Device registered");
    }

    private Object latestAppVersion(Map<String, String> p) {
        String deviceType = str(p, "deviceType");
        Map<String, String> version = data.latestAppVersion.get(deviceType);
        if (version == null) return fail("No app version for device type " + deviceType);
        if (latestVersionOverride != null) version = latestVersionOverride;
        return obj("status", "success", "message", "", "list",
                obj("appVersion", version.get("appVersion"), "deviceType", deviceType, "force_update", version.get("force_update")));
    }

    private List<Provider> providersByPriority() {
        List<Provider> list = new ArrayList<Provider>(data.providers);
        Collections.sort(list, new Comparator<Provider>() {
            @Override
            public int compare(Provider a, Provider b) {
                return a.priority - b.priority;
            }
        });
        return list;
    }

    private Object priorityList(String priority) {
        List<Object> services = new ArrayList<Object>();
        for (Provider provider : providersByPriority()) {
            services.add(obj("serviceId", provider.serviceId, "serviceName", provider.serviceName,
                    "priority", provider.priority, "ride_later_timing", provider.ride_later_timing));
        }
        return obj("status", "success", "message", "", "call_count", services.size(), "service_list", services);
    }

    // ---- geography ----

    private static double[] parseLatLng(String lat, String lng) {
        try {
            double a = Double.parseDouble(lat.trim()), b = Double.parseDouble(lng.trim());
            if (Math.abs(a) > 90 || Math.abs(b) > 180) return null;
            return new double[]{a, b};
        } catch (Exception e) {
            return null;
        }
    }

    private static double[] parsePair(String pair) {
        if (pair == null) return null;
        int comma = pair.indexOf(',');
        return comma < 0 ? null : parseLatLng(pair.substring(0, comma), pair.substring(comma + 1));
    }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private long seconds(double km) {
        return Math.max(60, Math.round(km / data.averageSpeedKmh * 3600));
    }

    private static String minutesText(long seconds) {
        return Math.max(1, Math.round(seconds / 60.0)) + " mins";
    }

    private static String kmText(double km) {
        return String.format(Locale.US, "%.1f km", km);
    }

    private static double round1(double value) {
        return Math.round(value * 10) / 10.0;
    }

    /**
     * Unlike a real directions service, which routes along roads and also returns steps and a
     * polyline, this gives a single leg. Its distance is the straight great-circle line between
     * the two points. Its duration is that distance at data.averageSpeedKmh, at least 60 seconds.
     * Any key or other request parameter is ignored.
     */
    private Object directions(Map<String, String> p) {
        double[] from = parsePair(p.get("origin")), to = parsePair(p.get("destination"));
        // Only "lat,lng" pairs are read here. An origin or destination given as an address or
        // place name, which a real directions service would geocode, gets INVALID_REQUEST with an
        // empty routes list.
        if (from == null || to == null) return obj("status", "INVALID_REQUEST", "routes", new ArrayList<Object>());
        double distance = km(from[0], from[1], to[0], to[1]);
        long time = seconds(distance);
        Map<String, Object> leg = obj("distance", obj("value", Math.round(distance * 1000), "text", kmText(distance)),
                "duration", obj("value", time, "text", minutesText(time)),
                "start_location", obj("lat", from[0], "lng", from[1]), "end_location", obj("lat", to[0], "lng", to[1]));
        List<Object> legs = new ArrayList<Object>();
        legs.add(leg);
        List<Object> routes = new ArrayList<Object>();
        routes.add(obj("legs", legs));
        return obj("status", "OK", "routes", routes);
    }

    private Object importantPlaces(Map<String, String> p) {
        final double[] here = parseLatLng(str(p, "latitude"), str(p, "longitude"));
        if (here == null) return fail("Your location is not known");
        List<Map<String, String>> near = new ArrayList<Map<String, String>>();
        final Map<Map<String, String>, Double> distance = new HashMap<Map<String, String>, Double>();
        for (Map<String, String> place : data.places) {
            double d = km(here[0], here[1], Double.parseDouble(place.get("lat")), Double.parseDouble(place.get("lng")));
            if (d <= data.placesRadiusKm) {
                near.add(place);
                distance.put(place, d);
            }
        }
        Collections.sort(near, new Comparator<Map<String, String>>() {
            @Override
            public int compare(Map<String, String> a, Map<String, String> b) {
                return Double.compare(distance.get(a), distance.get(b));
            }
        });
        Map<String, Object> lists = obj("railway", new ArrayList<Object>(), "airport", new ArrayList<Object>(),
                "bus", new ArrayList<Object>());
        for (Map<String, String> place : near) {
            @SuppressWarnings("unchecked")
            List<Object> list = (List<Object>) lists.get(place.get("type"));
            if (list == null) continue;
            Map<String, Object> item = new LinkedHashMap<String, Object>(place);
            item.put("distance", String.format(Locale.US, "%.1f", distance.get(place)));
            list.add(item);
        }
        if (near.isEmpty()) return obj("status", "success", "message", "No important places near you", "list", lists);
        return obj("status", "success", "message", near.size() + " places found", "list", lists);
    }

    // ---- providers and cars ----

    private Provider provider(int serviceId) {
        for (Provider provider : data.providers) if (provider.serviceId == serviceId) return provider;
        return null;
    }

    private Provider provider(String serviceId) {
        try {
            return provider(Integer.parseInt(serviceId.trim()));
        } catch (Exception e) {
            return null;
        }
    }

    private boolean inServiceArea(double lat, double lng) {
        return km(lat, lng, data.serviceArea.get("latitude"), data.serviceArea.get("longitude")) <= data.serviceArea.get("radiusKm");
    }

    /** The cars of one category around a point: placed from a seed of the provider, category and ~1 km cell. */
    private List<Car> carsAround(Provider provider, Map<String, String> category, double lat, double lng) {
        List<Car> list = new ArrayList<Car>();
        long cellLat = Math.round(lat * 100), cellLng = Math.round(lng * 100);
        for (int i = 0; i < data.carsPerCategory; i++) {
            String carId = provider.serviceId + "-" + category.get("categoryId") + "-" + i + "-" + cellLat + "-" + cellLng;
            Random r = new Random(carId.hashCode());
            double bearing = r.nextDouble() * 2 * Math.PI;
            double distance = 0.3 + r.nextDouble() * (data.carRadiusKm - 0.3);
            Car car = new Car();
            car.carId = carId;
            car.serviceId = provider.serviceId;
            car.categoryId = category.get("categoryId");
            car.lat = Math.round((lat + distance / 111.2 * Math.cos(bearing)) * 1e6) / 1e6;
            car.lng = Math.round((lng + distance / (111.2 * Math.cos(Math.toRadians(lat))) * Math.sin(bearing)) * 1e6) / 1e6;
            car.driverName = data.drivers.get(r.nextInt(data.drivers.size()));
            car.driverNumber = "9" + (100000000 + r.nextInt(900000000));
            car.carNumber = String.format(Locale.US, "KA %02d %c%c %04d", 1 + r.nextInt(53), (char) ('A' + r.nextInt(26)),
                    (char) ('A' + r.nextInt(26)), 1000 + r.nextInt(9000));
            car.make = category.get("make");
            car.model = category.get("model");
            cars.put(carId, car);
            list.add(car);
        }
        return list;
    }

    private static double num(String value) {
        try {
            return Double.parseDouble(value);
        } catch (Exception e) {
            return 0;
        }
    }

    /** basefare covers min_dist km; each km beyond costs extra_km_fare; without a destination, a 10 km ride. */
    private static double fare(Map<String, String> category, double tripKm, boolean hasDestination) {
        double base = num(category.get("basefare")), perKm = num(category.get("extra_km_fare"));
        if (!hasDestination) return base + 10 * perKm;
        return base + Math.max(0, tripKm - num(category.get("min_dist"))) * perKm;
    }

    private Date parseTime(String text) {
        try {
            return new SimpleDateFormat(TIME_FORMAT, Locale.US).parse(text.trim());
        } catch (ParseException e) {
            return null;
        } catch (NullPointerException e) {
            return null;
        }
    }

    private static String formatTime(long millis) {
        return new SimpleDateFormat(TIME_FORMAT, Locale.US).format(new Date(millis));
    }

    private Object searchTrip(Map<String, String> p) {
        double[] src = parseLatLng(str(p, "src_lat"), str(p, "src_lng"));
        double[] dest = parseLatLng(str(p, "dest_lat"), str(p, "dest_lng"));
        List<Object> list = new ArrayList<Object>();
        if (src == null) return ok("Pickup location missing: no cabs", "list", list);
        if (!inServiceArea(src[0], src[1])) return ok("No cabs available at this pickup", "list", list);
        int priority;
        try {
            priority = Integer.parseInt(str(p, "priorityId"));
        } catch (NumberFormatException e) {
            return ok("Unknown priority: no cabs", "list", list);
        }
        boolean later = "1".equals(str(p, "rideType"));
        Date pickupAt = parseTime(str(p, "pickupDatetime"));
        double tripKm = dest == null ? 0 : km(src[0], src[1], dest[0], dest[1]);
        String message = null;
        for (Provider provider : data.providers) {
            if (provider.priority != priority) continue;
            if (later && pickupAt != null
                    && pickupAt.getTime() - System.currentTimeMillis() < provider.ride_later_timing * 60000L - 60000L) {
                message = provider.serviceName + " takes bookings at least " + provider.ride_later_timing + " minutes ahead";
                continue;
            }
            for (Map<String, String> category : provider.categories) {
                List<Car> around = carsAround(provider, category, src[0], src[1]);
                if (provider.etaOnly) {
                    Car nearest = around.get(0);
                    for (Car car : around) {
                        if (km(car.lat, car.lng, src[0], src[1]) < km(nearest.lat, nearest.lng, src[0], src[1])) nearest = car;
                    }
                    around = Collections.singletonList(nearest);
                }
                for (Car car : around) list.add(carItem(provider, category, car, src, dest, tripKm));
            }
        }
        if (message == null) message = list.isEmpty() ? "No cabs available" : list.size() + " cabs found";
        return ok(message, "list", list);
    }

    private Map<String, Object> carItem(Provider provider, Map<String, String> category, Car car, double[] src,
                                        double[] dest, double tripKm) {
        long eta = seconds(km(car.lat, car.lng, src[0], src[1]));
        double estimate = fare(category, tripKm, dest != null) * provider.surge;
        Map<String, Object> item = obj("carNumber", car.carNumber, "categoryId", category.get("categoryId"),
                "categoryName", category.get("categoryName"), "carService", provider.serviceName,
                "carType", category.get("carType"), "cabType", category.get("cabType"),
                "Lat", provider.etaOnly ? "" : String.valueOf(car.lat), "Lng", provider.etaOnly ? "" : String.valueOf(car.lng),
                "carId", car.carId, "estimate_price", Math.round(estimate),
                "amount_min", Math.round(estimate), "amount_max", Math.round(estimate * 1.1),
                "serviceId", provider.serviceId, "basefare", category.get("basefare"), "distance", round1(tripKm),
                "triptime", dest == null ? "" : minutesText(seconds(tripKm)), "surge_multiplier", provider.surge,
                "min_dist", category.get("min_dist"), "extra_km_fare", category.get("extra_km_fare"),
                "ride_time_charge", category.get("ride_time_charge"), "waiting_charges", category.get("waiting_charges"),
                "night_charges", category.get("night_charges"));
        item.put("package_name", provider.package_name == null ? "" : provider.package_name);
        item.put("isDropOffRequired", yn(provider.dropOffRequired));
        item.put("logo_enable", logo(provider, true));
        item.put("logo_disable", logo(provider, false));
        item.put("duration", minutesText(eta));
        item.put("duration_in_sec", eta);
        item.put("isRedirectRequired", provider.redirect);
        item.put("redirect_market_url", provider.redirect_market_url == null ? "" : provider.redirect_market_url);
        return item;
    }

    private Object nearByCars(Map<String, String> p) {
        double[] here = parseLatLng(str(p, "lat"), str(p, "lng"));
        List<Object> list = new ArrayList<Object>();
        if (here != null && inServiceArea(here[0], here[1])) {
            for (Provider provider : providersByPriority()) {
                for (Map<String, String> category : provider.categories) {
                    for (Car car : carsAround(provider, category, here[0], here[1])) {
                        list.add(obj("carNumber", car.carNumber, "carType", category.get("carType"),
                                "carService", provider.serviceName, "Lat", String.valueOf(car.lat), "Lng", String.valueOf(car.lng)));
                    }
                }
            }
        }
        return ok(list.isEmpty() ? "No cabs available" : list.size() + " cabs found", "list", list);
    }

    // ---- provider accounts and connections ----

    private static String accountKey(int serviceId, String mobile) {
        return serviceId + ":" + mobile;
    }

    private Map<Integer, String> connectionsOf(String userId) {
        Map<Integer, String> map = connections.get(userId);
        if (map == null) {
            map = new LinkedHashMap<Integer, String>();
            connections.put(userId, map);
        }
        return map;
    }

    private String newToken(String prefix) {
        return prefix + Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    private Object connectStatus(Map<String, String> p) {
        String userId = str(p, "userId"), serviceId = str(p, "serviceId");
        List<Object> list = new ArrayList<Object>();
        Map<Integer, String> connected = connectionsOf(userId);
        for (Provider provider : providersByPriority()) {
            if (!serviceId.equals("0") && !serviceId.equals(String.valueOf(provider.serviceId))) continue;
            Map<String, Object> item = obj("serviceName", provider.serviceName, "serviceId", String.valueOf(provider.serviceId),
                    "status", yn(connected.containsKey(provider.serviceId)));
            item.put("logo_enable", logo(provider, true));
            item.put("logo_disable", logo(provider, false));
            item.putAll(obj("isCouponAvailable", yn(provider.coupon), "isDropOffRequired", yn(provider.dropOffRequired),
                    "isRegistrationAvail", yn(provider.registration), "isForgotPassword", yn(provider.forgotPassword),
                    "isResendOTPEnable", yn(provider.resendOtp)));
            list.add(item);
        }
        if (list.isEmpty()) return fail("Unknown service " + serviceId);
        return ok("", "list", list);
    }

    /** Signed-in provider sessions per app user (login, OTP or signup), which connectUser("") turns into a connection. */
    private final Map<String, String> sessions = new HashMap<String, String>();

    private Object connectUser(Map<String, String> p) {
        String userId = str(p, "userId"), token = str(p, "token"), mobile = str(p, "mobileNo");
        Provider provider = provider(str(p, "serviceId"));
        if (provider == null) return fail("Unknown service");
        String key = userId + ":" + provider.serviceId;
        if (token.length() == 0 && mobile.length() > 0) {
            Account account = accounts.get(accountKey(provider.serviceId, mobile));
            if (account == null || account.password == null || !account.password.equals(p.get("password"))) {
                return fail("Wrong " + provider.serviceName + " mobile number or password");
            }
            token = newToken("auth_");
        }
        if (token.length() == 0) token = sessions.get(key);
        if (token == null || token.length() == 0) return fail("Please log in to " + provider.serviceName + " first");
        connectionsOf(userId).put(provider.serviceId, token);
        return ok("Your " + provider.serviceName + " account is connected");
    }

    private Object disconnectUser(Map<String, String> p) {
        String userId = str(p, "userId");
        Provider provider = provider(str(p, "serviceId"));
        if (provider == null) return fail("Unknown service");
        if (connectionsOf(userId).remove(provider.serviceId) == null) {
            return fail("Your " + provider.serviceName + " account is not connected");
        }
        sessions.remove(userId + ":" + provider.serviceId);
        return ok("Your " + provider.serviceName + " account is disconnected");
    }

    private void signIn(String userId, Account account, String token) {
        sessions.put(userId + ":" + account.serviceId, token);
        connectionsOf(userId).put(account.serviceId, token);
    }

    private void sendProviderOtp(String userId, Account account) {
        Provider provider = provider(account.serviceId);
        account.pendingOtp = newCode(4);
        pendingProviderOtp.put(userId, account);
        send("Your " + provider.serviceName + " PIN: " + account.pendingOtp, account.pendingOtp, account.mobile);
    }

    private Object providerLogin(Map<String, String> p) {
        String userId = str(p, "userId"), mobile = str(p, "Mobile");
        Provider provider = provider(str(p, "serviceId"));
        if (provider == null) return fail("Unknown service");
        Account account = accounts.get(accountKey(provider.serviceId, mobile));
        if (account == null) return fail("No " + provider.serviceName + " account is registered with " + mobile);
        Map<String, Object> details = obj("auth_token", null, "id", account.mobile, "name", account.name, "email", account.email);
        if (provider.otpLogin) {
            sendProviderOtp(userId, account);
            return ok("OTP sent to " + mobile, "otpRequired", "Y", "list", details);
        }
        if (account.password == null || !account.password.equals(p.get("password"))) {
            return fail("The " + provider.serviceName + " password is incorrect");
        }
        if (!account.verified) return fail("Your " + provider.serviceName + " account is not verified; sign up again for a new OTP");
        String token = newToken("auth_");
        signIn(userId, account, token);
        details.put("auth_token", token);
        return ok("Logged in to " + provider.serviceName, "otpRequired", "N", "list", details);
    }

    private Object providerOtp(Map<String, String> p) {
        String userId = str(p, "userId"), mobile = str(p, "Mobile"), otp = str(p, "otpCode");
        Provider provider = provider(str(p, "serviceId"));
        if (provider == null) return fail("Unknown service");
        Account account = accounts.get(accountKey(provider.serviceId, mobile));
        if (account == null || account.pendingOtp == null) return fail("No OTP was sent to " + mobile + " for " + provider.serviceName);
        if (!account.pendingOtp.equals(otp)) return fail("The OTP you entered is incorrect");
        account.pendingOtp = null;
        account.verified = true;
        pendingProviderOtp.remove(userId);
        String token = newToken("auth_");
        signIn(userId, account, token);
        return ok("Your " + provider.serviceName + " account is verified", "otpRequired", "N", "loginRequired", "N",
                "list", obj("status", "SUCCESS", "auth_token", token));
    }

    private Object signupParameters(Map<String, String> p) {
        Provider provider = provider(str(p, "serviceId"));
        if (provider == null) return fail("Unknown service");
        if (!provider.registration || provider.signupParameters == null) {
            return obj("status", "failure", "message", "Sign-up is not available for " + provider.serviceName,
                    "list", new ArrayList<Object>());
        }
        return ok("", "list", provider.signupParameters);
    }

    private Object providerSignup(Map<String, String> p) {
        String userId = str(p, "userId");
        Provider provider = provider(str(p, "serviceId"));
        if (provider == null) return fail("Unknown service");
        if (!provider.registration) return fail("Sign-up is not available for " + provider.serviceName);
        List<Map<String, String>> values;
        try {
            values = gson.fromJson(str(p, "userdata_json"), new TypeToken<List<Map<String, String>>>() {
            }.getType());
        } catch (Exception e) {
            return fail("The sign-up details could not be read");
        }
        Map<String, String> fields = new LinkedHashMap<String, String>();
        if (values != null) {
            for (Map<String, String> value : values) {
                if (value != null && value.get("field_parameter") != null) {
                    fields.put(value.get("field_parameter"), value.get("field_val") == null ? "" : value.get("field_val").trim());
                }
            }
        }
        for (Map<String, String> parameter : provider.signupParameters) {
            String v = fields.get(parameter.get("field_parameter"));
            if (v == null || v.length() == 0) return fail("Please enter " + parameter.get("field_name"));
        }
        String mobile = fields.get("mobile");
        if (!mobile.matches("[0-9]{10}")) return fail("Please enter a valid 10-digit mobile number");
        Account existing = accounts.get(accountKey(provider.serviceId, mobile));
        if (existing != null && existing.verified) {
            return fail("A " + provider.serviceName + " account already exists for " + mobile + "; please log in");
        }
        Account account = new Account();
        account.serviceId = provider.serviceId;
        account.mobile = mobile;
        account.name = fields.get("name");
        account.email = fields.get("email");
        account.password = fields.get("password");
        account.fields = fields;
        account.ownerUserId = userId;
        accounts.put(accountKey(provider.serviceId, mobile), account);
        if (provider.signupOtp) {
            sendProviderOtp(userId, account);
            return ok("Account created. OTP sent to " + mobile, "otpRequired", "Y", "loginRequired", "N");
        }
        account.verified = true;
        sessions.put(userId + ":" + provider.serviceId, newToken("auth_"));
        if (!provider.loginAfterSignup) signIn(userId, account, sessions.get(userId + ":" + provider.serviceId));
        return ok("Your " + provider.serviceName + " account is created", "otpRequired", "N",
                "loginRequired", yn(provider.loginAfterSignup));
    }

    private Object providerForgotPassword(Map<String, String> p) {
        String mobile = str(p, "mobileNo");
        Provider provider = provider(str(p, "serviceId"));
        if (provider == null) return fail("Unknown service");
        if (!provider.forgotPassword) return fail(provider.serviceName + " does not reset passwords here");
        Account account = accounts.get(accountKey(provider.serviceId, mobile));
        if (account == null) return fail("No " + provider.serviceName + " account is registered with " + mobile);
        account.password = newCode(6);
        send("Your new " + provider.serviceName + " password: " + account.password, account.password, account.mobile);
        return ok("A new " + provider.serviceName + " password has been sent to " + mobile);
    }

    // ---- bookings ----

    private boolean validCoupon(String code) {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        for (Map<String, String> offer : data.offers) {
            String end = offer.get("edate");
            if (code.equalsIgnoreCase(offer.get("couponcode")) && (end == null || end.length() == 0 || end.compareTo(today) >= 0)) {
                return true;
            }
        }
        return false;
    }

    private Object bookCar(Map<String, String> p) {
        User user = userById(p.get("userId"));
        if (user == null) return fail("Please log in to book a cab");
        Provider provider = provider(str(p, "serviceId"));
        if (provider == null) return fail("Unknown service");
        if (!connectionsOf(user.id).containsKey(provider.serviceId)) {
            return fail("Please connect your " + provider.serviceName + " account first");
        }
        double[] src = parseLatLng(str(p, "src_lat"), str(p, "src_lng"));
        double[] dest = parseLatLng(str(p, "dest_lat"), str(p, "dest_lng"));
        if (src == null) return fail("The pickup location is missing");
        if (provider.dropOffRequired && dest == null) return fail(provider.serviceName + " needs a drop-off location");
        Car car = cars.get(str(p, "carId"));
        if (car == null || car.serviceId != provider.serviceId) return fail("This cab is no longer available; please search again");
        String promo = str(p, "PromoCode");
        if (promo.length() > 0 && (!provider.coupon || !validCoupon(promo))) return fail("The coupon " + promo + " is not valid");
        Map<String, String> category = null;
        for (Map<String, String> c : provider.categories) if (c.get("categoryId").equals(car.categoryId)) category = c;

        Booking b = new Booking();
        b.id = String.valueOf(nextBookingId++);
        b.bookingNo = "CW" + provider.serviceId + b.id;
        b.userId = user.id;
        b.serviceId = provider.serviceId;
        b.category = category;
        b.car = car;
        b.guestName = str(p, "guestName").length() > 0 ? str(p, "guestName") : user.name;
        b.mobile = str(p, "mobile").length() > 0 ? str(p, "mobile") : user.mobile;
        b.srcLat = src[0];
        b.srcLng = src[1];
        b.hasDestination = dest != null;
        if (dest != null) {
            b.destLat = dest[0];
            b.destLng = dest[1];
        }
        b.pickupArea = str(p, "pickupArea");
        b.dropArea = str(p, "dropArea");
        b.rideType = "1".equals(str(p, "rideType")) ? "1" : "0";
        b.bookedAt = System.currentTimeMillis();
        Date pickup = parseTime(str(p, "pickupDateTime"));
        b.pickupAt = pickup == null || b.rideType.equals("0") ? b.bookedAt : pickup.getTime();
        b.pickupDateTime = formatTime(b.pickupAt);
        b.createdOn = formatTime(b.bookedAt);
        b.promoCode = promo;
        b.carLat = car.lat;
        b.carLng = car.lng;
        b.etaSeconds = seconds(km(car.lat, car.lng, src[0], src[1]));
        double tripKm = dest == null ? 0 : km(src[0], src[1], dest[0], dest[1]);
        b.tripSeconds = dest == null ? 0 : seconds(tripKm);
        double estimate = fare(category, tripKm, dest != null) * provider.surge;
        b.minAmount = str(p, "minimum_amount").length() > 0 ? str(p, "minimum_amount") : String.valueOf(Math.round(estimate));
        b.maxAmount = str(p, "maximum_amount").length() > 0 ? str(p, "maximum_amount") : String.valueOf(Math.round(estimate * 1.1));
        b.distanceText = str(p, "distance").length() > 0 ? str(p, "distance") : kmText(tripKm);
        b.rideTimeText = str(p, "ride_time").length() > 0 ? str(p, "ride_time") : minutesText(b.tripSeconds);
        bookings.put(b.id, b);
        return ok("Your " + provider.serviceName + " cab is booked", "list", obj("bookingid", b.id, "bookingNo", b.bookingNo,
                "DriverName", car.driverName, "VehicleNo", car.carNumber, "DriverNumber", car.driverNumber, "status", tripStatus(b)));
    }

    /** "cancelled", "completed" (after the drop-off time), "processing" (a ride later before its pickup) or "accepted". */
    private String tripStatus(Booking b) {
        long now = System.currentTimeMillis();
        if (b.cancelled) return "cancelled";
        if (b.completed || now > b.pickupAt + b.etaSeconds * 1000 + Math.max(b.tripSeconds, 300) * 1000) return "completed";
        if (b.rideType.equals("1") && now < b.pickupAt - b.etaSeconds * 1000) return "processing";
        return "accepted";
    }

    /** The driver drives to the pickup, then to the drop-off. */
    private double[] driverPosition(Booking b) {
        String status = tripStatus(b);
        if (status.equals("completed") && b.hasDestination) return new double[]{b.destLat, b.destLng};
        long now = System.currentTimeMillis();
        long start = b.rideType.equals("1") ? b.pickupAt - b.etaSeconds * 1000 : b.bookedAt;
        double f = Math.min(1, Math.max(0, (now - start) / (b.etaSeconds * 1000.0)));
        if (f < 1 || !b.hasDestination || status.equals("cancelled")) {
            return new double[]{b.carLat + (b.srcLat - b.carLat) * f, b.carLng + (b.srcLng - b.carLng) * f};
        }
        double g = Math.min(1, (now - start - b.etaSeconds * 1000) / (double) Math.max(1000, b.tripSeconds * 1000));
        return new double[]{b.srcLat + (b.destLat - b.srcLat) * g, b.srcLng + (b.destLng - b.srcLng) * g};
    }

    private Object bookingDetails(Map<String, String> p) {
        Booking b = bookings.get(str(p, "bookingId"));
        if (b == null) return fail("Booking not found");
        Provider provider = provider(b.serviceId);
        String status = tripStatus(b);
        boolean open = status.equals("accepted") || status.equals("processing");
        Map<String, Object> item = obj("bookingId", b.id, "bookingNo", b.bookingNo, "serviceId", String.valueOf(b.serviceId),
                "serviceName", provider.serviceName, "categoryId", b.category.get("categoryId"),
                "categoryName", b.category.get("categoryName"), "pickupArea", b.pickupArea, "dropArea", b.dropArea,
                "createdOn", b.createdOn, "guestName", b.guestName, "carType", b.category.get("carType"),
                "src_lat", String.valueOf(b.srcLat), "src_lng", String.valueOf(b.srcLng),
                "dest_lat", b.hasDestination ? String.valueOf(b.destLat) : "", "dest_lng", b.hasDestination ? String.valueOf(b.destLng) : "",
                "userId", b.userId, "driverId", b.car.carId, "trip_status", status, "name", b.car.driverName,
                "is_cancel", yn(open), "phone", b.car.driverNumber,
                "photoUrl", absolute("/img/driver_" + b.car.driverName.replaceAll("[^A-Za-z]", "") + ".png"),
                "pickupDateTime", b.pickupDateTime, "rating", String.format(Locale.US, "%.1f", 4.0 + (b.car.carId.hashCode() & 7) / 10.0),
                "basefare", b.category.get("basefare"), "distance", b.distanceText, "triptime", b.hasDestination ? minutesText(b.tripSeconds) : "",
                "surge", String.valueOf(provider.surge), "faretype", b.hasDestination ? "estimate" : "meter",
                "min_amt", b.minAmount, "max_amt", b.maxAmount, "min_dist", b.category.get("min_dist"),
                "extra_km_fare", b.category.get("extra_km_fare"), "ride_time_charge", b.category.get("ride_time_charge"),
                "waiting_charges", b.category.get("waiting_charges"));
        item.put("logo_enable", logo(provider, true));
        item.put("logo_disable", logo(provider, false));
        item.putAll(obj("isTrackEnable", yn(provider.trackable && status.equals("accepted")),
                "isFeedbackDone", yn(b.feedbackDone), "car_model", b.car.make + " " + b.car.model, "ride_time", b.rideTimeText,
                "license_plate", b.car.carNumber, "vehicle_manufaturer", b.car.make, "vehicle_model", b.car.model,
                "vehicle_picture", absolute("/img/car_" + b.category.get("categoryName") + ".png")));
        List<Object> list = new ArrayList<Object>();
        list.add(item);
        return ok("", "list", list);
    }

    private Object cancelBooking(Map<String, String> p) {
        Booking b = bookings.get(str(p, "bookingId"));
        if (b == null) return fail("Booking not found");
        String status = tripStatus(b);
        if (status.equals("cancelled")) return fail("This booking is already cancelled");
        if (status.equals("completed")) return fail("This ride is already completed");
        b.cancelled = true;
        b.reason = str(p, "reason");
        return ok("Your booking " + b.bookingNo + " is cancelled");
    }

    /** Serves both callers of /updateCarStatus/ (driver tracking and the booking's driver): each item has the union of their fields. */
    private Object carStatus(Map<String, String> p) {
        Booking b = bookings.get(str(p, "bookingId"));
        if (b == null) return fail("Booking not found");
        String status = tripStatus(b);
        double[] at = driverPosition(b);
        List<Object> list = new ArrayList<Object>();
        list.add(obj("Lat", String.valueOf(at[0]), "Lng", String.valueOf(at[1]), "status", status,
                "VehicleNo", b.car.carNumber, "DriverNumber", b.car.driverNumber, "DriverName", b.car.driverName,
                "bookingid", b.id, "bookingNo", b.bookingNo, "is_cancel", yn(status.equals("accepted") || status.equals("processing")),
                "Rating", String.format(Locale.US, "%.1f", 4.0 + (b.car.carId.hashCode() & 7) / 10.0),
                "VehicleManufecturer", b.car.make, "VehicleModel", b.car.model,
                "VehicleImage", absolute("/img/car_" + b.category.get("categoryName") + ".png")));
        return ok(status.equals("accepted") ? "Driver " + b.car.driverName + " is on the way" : "Booking " + status, "list", list);
    }

    private Object rideFeedback(Map<String, String> p) {
        Booking b = bookings.get(str(p, "bookingId"));
        if (b == null) return fail("Booking not found");
        if (b.feedbackDone) return fail("You have already rated this ride");
        if (num(str(p, "appRating")) <= 0 && str(p, "reason").length() == 0) return fail("Please rate your ride");
        b.feedbackDone = true;
        b.appRating = str(p, "appRating");
        b.feedback = str(p, "feedback");
        if (str(p, "reason").length() > 0) b.reason = str(p, "reason");
        b.feedbackFlags = new String[]{str(p, "isArrivalTime"), str(p, "isProfessionalism"), str(p, "isDriving"),
                str(p, "isCarQuality"), str(p, "isTripRoute")};
        return ok("Thank you for rating your ride");
    }

    // ---- left menu ----

    private Object profile(Map<String, String> p) {
        User user = userById(p.get("userId"));
        if (user == null) return fail("User not found");
        return ok("", "list", userDetails(user));
    }

    private Object updateProfile(Map<String, String> p, Map<String, BackendServer.Upload> files) {
        User user = userById(p.get("userId"));
        if (user == null) return fail("User not found");
        String name = str(p, "name"), mobile = str(p, "mobileNo"), email = p.containsKey("email") ? str(p, "email") : user.email;
        if (name.length() == 0) return fail("Please enter your name");
        if (!mobile.matches("[0-9]{10}")) return fail("Please enter a valid 10-digit mobile number");
        if (userByMobile(mobile, user) != null) return fail("This mobile number is already registered");
        if (userByEmail(email, user) != null) return fail("This email address is already registered");
        user.name = name;
        user.mobile = mobile;
        user.email = email;
        BackendServer.Upload photo = files.get("profileImage");
        if (photo != null) user.photo = storeImage("profile_" + user.id, photo);
        return ok("Your profile is updated", "userId", user.id, "list", userDetails(user));
    }

    private Object changePassword(Map<String, String> p) {
        User user = userById(p.get("userId"));
        if (user == null) return fail("User not found");
        if (!(user.password == null ? "" : user.password).equals(p.get("oldPassword"))) return fail("Your old password is not correct");
        String password = p.get("password") == null ? "" : p.get("password");
        if (password.trim().length() == 0) return fail("Please enter a new password");
        user.password = password;
        return ok("Your password is changed");
    }

    private Object myBookings(Map<String, String> p) {
        User user = userById(p.get("userId"));
        if (user == null) return fail("User not found");
        long now = System.currentTimeMillis();
        List<Booking> upcoming = new ArrayList<Booking>(), past = new ArrayList<Booking>();
        for (Booking b : bookings.values()) {
            if (b.userId.equals(user.id)) (b.pickupAt >= now ? upcoming : past).add(b);
        }
        Collections.sort(upcoming, new Comparator<Booking>() {
            @Override
            public int compare(Booking a, Booking b) {
                return Long.compare(a.pickupAt, b.pickupAt);
            }
        });
        Collections.sort(past, new Comparator<Booking>() {
            @Override
            public int compare(Booking a, Booking b) {
                return Long.compare(b.pickupAt, a.pickupAt);
            }
        });
        return ok(upcoming.size() + past.size() == 0 ? "No bookings yet" : "", "upcoming_list", bookingRows(upcoming),
                "past_list", bookingRows(past));
    }

    private List<Object> bookingRows(List<Booking> list) {
        List<Object> rows = new ArrayList<Object>();
        for (Booking b : list) {
            rows.add(obj("bookingId", b.id, "userId", b.userId, "bookingNo", b.bookingNo,
                    "serviceName", provider(b.serviceId).serviceName, "pickupArea", b.pickupArea, "dropArea", b.dropArea,
                    "pickupDateTime", b.pickupDateTime, "createdOn", b.createdOn, "guestName", b.guestName,
                    "src_lat", String.valueOf(b.srcLat), "src_lng", String.valueOf(b.srcLng), "trip_status", tripStatus(b)));
        }
        return rows;
    }

    private Object offers(Map<String, String> p) {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        List<Object> list = new ArrayList<Object>();
        for (Map<String, String> offer : data.offers) {
            String end = offer.get("edate");
            if (end != null && end.length() > 0 && end.compareTo(today) < 0) continue;
            Map<String, Object> item = new LinkedHashMap<String, Object>(offer);
            item.put("offer_image", absolute(offer.get("offer_image")));
            item.put("thumbnail_image", absolute(offer.get("thumbnail_image")));
            list.add(item);
        }
        return ok(list.isEmpty() ? "No offers right now" : list.size() + " offers", "list", list);
    }

    private Object appFeedback(Map<String, String> p) {
        String message = str(p, "message");
        if (message.length() == 0) return fail("Please write your feedback");
        feedback.add(obj("userId", str(p, "userId"), "message", message, "time", formatTime(System.currentTimeMillis())));
        return ok("Thank you for your feedback");
    }

    private Object oauthToken(Map<String, String> p) {
        String code = str(p, "code");
        // A real OAuth 2.0 token endpoint authenticates the client and checks that the code was
        // issued by it, to that client and redirect URI. Here any non-empty code with any
        // non-empty client_id is accepted. Every other grant type, refresh_token included, gets
        // invalid_request here, where the standard's answer for an unsupported grant type is
        // unsupported_grant_type.
        if (!"authorization_code".equals(str(p, "grant_type")) || code.length() == 0 || str(p, "client_id").length() == 0) {
            return new BackendServer.HttpReply(400, obj("error", "invalid_request"));
        }
        // A second exchange of the same code gets invalid_grant, as the standard requires. Codes
        // never expire here; only reset() clears the used ones.
        if (oauthTokens.containsKey(code)) return new BackendServer.HttpReply(400, obj("error", "invalid_grant"));
        String token = newToken("tok_");
        oauthTokens.put(code, token);
        // expires_in and scope are fixed values here, whatever scope the request asked for.
        return obj("access_token", token, "token_type", "Bearer", "expires_in", 2592000,
                "refresh_token", newToken("ref_"), "scope", "profile history_lite history request");
    }
}
