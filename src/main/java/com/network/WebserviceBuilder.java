/*
 * Declares the app's HTTP endpoints as Retrofit 1 interfaces, and the outer class only groups
 * them. Neither interface does anything by itself: callers obtain a proxy (for example through
 * MapsServiceClient.getService) and call a method. Retrofit sends that request on a background
 * thread and later delivers the parsed body, or a RetrofitError, to the Callback passed last.
 * GetApis holds booking, connection-status, places and directions calls, while CabsWala holds
 * account, login, trip-search, booking and profile calls. Most calls are form-encoded POSTs, and
 * many end with the same t and k fields, which callers must supply alongside the request-specific
 * values.
 */
package com.network;

import com.zalrevik.AccessTokenResponse;
import com.selsanex.AppSignUpParametersResponse;
import com.selsanex.AppVersionResponse;
import com.selsanex.BookingDetailsResponse;
import com.selsanex.BookingResponseClass;
import com.selsanex.ConnectedStatusResponse;
import com.selsanex.LoginDetailsResponse;
import com.selsanex.MyBookingsResponse;
import com.selsanex.NearByCarsResponse;
import com.selsanex.NearByPlacesResponse;
import com.selsanex.OffersResponseModelClass;
import com.selsanex.PlacesDistanceResponse;
import com.selsanex.PriorityCountModelClass;
import com.selsanex.ProfileDetailsModelClass;
import com.selsanex.RegisterUserResponse;
import com.selsanex.SearchCarsResponse;
import com.selsanex.SignupResponse;
import com.selsanex.TrackDriverForBookingResponse;
import com.selsanex.TrackDriverResponse;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

public class WebserviceBuilder {
    /**
     * Every method returns void, so a result exists only inside its Callback, and calling code
     * must not expect data when the call returns.
     */
    public static interface GetApis {
        /**
         * userId, serviceId, t and k become the form body, and the reply is parsed into
         * ConnectedStatusResponse, the same type that getDisconnectuserResponse uses.
         */
        @FormUrlEncoded
        @POST("/getConnectStatus/")
        public void getConnectedStatusResponse(@Field("userId") String userId, @Field("serviceId") String serviceId, @Field("t") String t, @Field("k") String k, Callback<ConnectedStatusResponse> callback);

        /**
         * This call is keyed by userId only, whereas getBookingDetsilsResponse below is keyed by
         * bookingId and carries no userId field.
         */
        @FormUrlEncoded
        @POST("/getMyBooking/")
        public void getMyBookingDetailsResponse(@Field("userId") String userId, @Field("t") String t, @Field("k") String k, Callback<MyBookingsResponse> callback);

        @FormUrlEncoded
        @POST("/getMyBookingDetails/")
        public void getBookingDetsilsResponse(@Field("bookingId") String bookingId, @Field("t") String t, @Field("k") String k, Callback<BookingDetailsResponse> callback);

        /**
         * The coordinates travel as strings, so callers must format latitude and longitude
         * themselves before the call.
         */
        @FormUrlEncoded
        @POST("/getImportantPlacesList/")
        public void getImportantPlacesResponse(@Field("latitude") String latitude, @Field("longitude") String longitude, @Field("t") String t, @Field("k") String k, Callback<NearByPlacesResponse> callback);

        /**
         * Besides bookingId and a free-text reason, this sends Mobile, DeviceId, DeviceType,
         * user_agent and auth_token. The annotation names are sent exactly as written, capitals
         * included. The reply is parsed into AppSignUpParametersResponse, the type
         * getappSignupParametersResponse also uses.
         */
        @FormUrlEncoded
        @POST("/cancelBooking/")
        public void getCancelBookingResponse(@Field("bookingId") String bookingId, @Field("Mobile") String Mobile, @Field("DeviceId") String DeviceId, @Field("DeviceType") String DeviceType, @Field("user_agent") String user_agent, @Field("auth_token") String auth_token, @Field("reason") String reason, @Field("t") String t, @Field("k") String k, Callback<AppSignUpParametersResponse> callback);

        /**
         * This is a GET with query parameters instead of a form body. Origin, destination and
         * sensor are appended to the URL, for example ?origin=a&destination=b&sensor=false, and
         * Retrofit joins the path to whatever endpoint the adapter was built with.
         */
        @GET("/directions/json")
        public void getDistanceResponse(@Query("origin") String origin, @Query("destination") String destination, @Query("sensor") String sensor, Callback<PlacesDistanceResponse> placesDistanceCallBack);

        /**
         * Posts to updateCarStatus including userId.
         * CabsWala.getTrackDriverForBookingDetailsResponse hits the same path without userId and
         * parses the reply into TrackDriverForBookingResponse instead of TrackDriverResponse.
         */
        @FormUrlEncoded
        @POST("/updateCarStatus/")
        public void getTrackDriverDetailsResponse(@Field("userId") String userId, @Field("bookingId") String bookingId, @Field("DeviceType") String DeviceType, @Field("user_agent") String user_agent, @Field("t") String t, @Field("k") String k, Callback<TrackDriverResponse> callback);

        /**
         * The priority string replaces the {priority} path segment, so priority "2" requests
         * /getPriority/2. Retrofit URL-encodes the value, and no form body is sent.
         */
        @GET("/getPriority/{priority}")
        public void getPriorityCount(@Path("priority") String priority, Callback<PriorityCountModelClass> modelClass);

        /**
         * Mirrors getConnectedStatusResponse: the same four fields go to disconnectUser, and both
         * replies share ConnectedStatusResponse.
         */
        @FormUrlEncoded
        @POST("/disconnectUser/")
        public void getDisconnectuserResponse(@Field("userId") String userId, @Field("serviceId") String serviceId, @Field("t") String t, @Field("k") String k, Callback<ConnectedStatusResponse> callback);

        /**
         * Only serviceId, t and k are sent. The reply type is shared with
         * getCancelBookingResponse.
         */
        @FormUrlEncoded
        @POST("/appSignupParameters/")
        public void getappSignupParametersResponse(@Field("serviceId") String serviceId, @Field("t") String t, @Field("k") String k, Callback<AppSignUpParametersResponse> callback);
    }

    /**
     * Each method is resolved from its own annotations, so the order of declarations has no effect
     * on the requests built.
     */
    public static interface CabsWala {
        /**
         * Every argument is a String, so a swapped argument compiles silently and callers must
         * follow this order exactly. Here source coordinates come before destination, and
         * pickupArea and dropArea follow t and k.
         */
        @FormUrlEncoded
        @POST("/searchTripByPriority/")
        void getSearchTripResponse(@Field("userId") String userId,
                                   @Field("src_lat") String src_lat, @Field("src_lng") String src_lng,
                                   @Field("DeviceId") String DeviceId, @Field("DeviceType") String DeviceType,
                                   @Field("Mobile") String Mobile, @Field("user_agent") String user_agent,
                                   @Field("dest_lat") String dest_lat, @Field("dest_lng") String dest_lng,
                                   @Field("pickupDatetime") String pickupDatetime, @Field("rideType") String rideType,
                                   @Field("priorityId") String priorityId, @Field("isTrackEnable") String isTrackEnable,
                                   @Field("t") String t, @Field("k") String k, @Field("pickupArea") String pickupArea, @Field("dropArea") String dropArea, Callback<SearchCarsResponse> callback);

        /**
         * Unlike most calls here, this sends no t or k field, only user, location and device
         * identity.
         */
        @FormUrlEncoded
        @POST("/getNearByCars/")
        public void getNearByCarsResponse(@Field("userId") String userId, @Field("lat") String lat, @Field("lng") String lng, @Field("DeviceId") String DeviceId, @Field("DeviceType") String DeviceType, @Field("Mobile") String Mobile, @Field("user_agent") String user_agent, Callback<NearByCarsResponse> nearcarsCallback);

        /**
         * deviceType is sent with a lower-case d, unlike the DeviceType key used elsewhere. Form
         * keys are case-sensitive.
         */
        @FormUrlEncoded
        @POST("/getLatestAppVersion/")
        public void getLatestVersionResponse(@Field("deviceType") String deviceType, Callback<AppVersionResponse> cb);

        /**
         * The logout reply reuses RegisterUserResponse, the reply type shared by most account
         * calls in this interface.
         */
        @FormUrlEncoded
        @POST("/userLogout/")
        public void getLogoutResponse(@Field("userId") String userId, @Field("t") String t, @Field("k") String k, Callback<RegisterUserResponse> cb);

        @FormUrlEncoded
        @POST("/getOffers/")
        public void getOffersResponse(@Field("userId") String userId, @Field("t") String t, @Field("k") String k, Callback<OffersResponseModelClass> cb);

        /**
         * userdata_json is a single form field, so callers serialize the user data to one JSON
         * string beforehand. Retrofit then form-encodes it like any other value.
         */
        @FormUrlEncoded
        @POST("/appSignup/")
        public void getAppSignupResponse(@Field("userId") String userId, @Field("serviceId") String serviceId, @Field("userdata_json") String userdata_json, @Field("device_id") String device_id, @Field("user_agent") String user_agent, @Field("t") String t, @Field("k") String k, Callback<SignupResponse> cb);

        /**
         * Sends 34 string fields, from trip coordinates and areas through fare values such as
         * basefare, waiting_charges and extra_km_fare, ending with t and k. Unlike
         * getSearchTripResponse, the destination coordinates come before the source coordinates,
         * so each call site must follow this exact order.
         */
        @FormUrlEncoded
        @POST("/bookCar/")
        public void getBookingResponse(@Field("userId") String userId, @Field("serviceId") String serviceId, @Field("dest_lat") String dest_lat, @Field("dest_lng") String dest_lng, @Field("dropArea") String dropArea, @Field("src_lat") String src_lat, @Field("src_lng") String src_lng, @Field("pickupArea") String pickupArea,
                                       @Field("guestName") String guestName, @Field("mobile") String mobile, @Field("PromoCode") String PromoCode, @Field("pickupDateTime") String pickupDateTime, @Field("DeviceId") String DeviceId, @Field("DeviceType") String DeviceType, @Field("user_agent") String user_agent, @Field("cabDeviceId") String cabDeviceId,
                                       @Field("access_token") String access_token, @Field("auth_token") String auth_token, @Field("rideType") String rideType, @Field("carId") String carId, @Field("distance") String distance, @Field("surge") String surge, @Field("minimum_amount") String minimum_amount, @Field("maximum_amount") String maximum_amount,
                                       @Field("ride_time") String ride_time, @Field("categoryId") String categoryId, @Field("categoryName") String categoryName, @Field("cab_type") String cab_type, @Field("basefare") String basefare, @Field("waiting_charges") String waiting_charges, @Field("extra_km_fare") String extra_km_fare, @Field("ride_time_charge") String ride_time_charge, @Field("t") String t, @Field("k") String k, Callback<BookingResponseClass> bookingResponse);

        @FormUrlEncoded
        @POST("/feedback/")
        public void sendFeedbackResponse(@Field("userId") String userId, @Field("message") String message, @Field("t") String t, @Field("k") String k, Callback<RegisterUserResponse> cb);

        @FormUrlEncoded
        @POST("/checkSocialLogin/")
        public void checkSocialLogin(@Field("socialId") String socialId, @Field("socialType") String socialType, @Field("email") String email, @Field("t") String t, @Field("k") String k, Callback<RegisterUserResponse> cb);

        /**
         * This reset is keyed by email at forgotPassword. forgotPasswordResponse below instead
         * posts mobileNo and serviceId to appForgotPassword.
         */
        @FormUrlEncoded
        @POST("/forgotPassword/")
        public void getForgotPasswordResponse(@Field("email") String email, @Field("t") String t, @Field("k") String k, Callback<RegisterUserResponse> cb);

        @FormUrlEncoded
        @POST("/resendOTP/")
        public void resendOtpResponse(@Field("userId") String userId, @Field("t") String t, @Field("k") String k, Callback<RegisterUserResponse> cb);

        /**
         * resendOtpResponse takes the same userId and posts to resendOTP instead. This call adds
         * otpCode.
         */
        @FormUrlEncoded
        @POST("/verifyRegistrationOtp/")
        public void verifyUserResponse(@Field("userId") String userId, @Field("otpCode") String otpCode, @Field("t") String t, @Field("k") String k, Callback<RegisterUserResponse> cb);

        /**
         * This is the first of two getLoginUserResponse overloads. Java picks it by its 14 string
         * fields plus Callback<LoginDetailsResponse>, and it posts to loginUser, while the other
         * overload posts to applogin.
         */
        @FormUrlEncoded
        @POST("/loginUser/")
        public void getLoginUserResponse(@Field("userId") String userId, @Field("Mobile") String Mobile, @Field("password") String password, @Field("service_type") String service_type,
                                         @Field("serviceId") String serviceId, @Field("DeviceId") String DeviceId, @Field("DeviceType") String DeviceType, @Field("isupdate") String isupdate,
                                         @Field("api_version") String api_version, @Field("imageType") String imageType, @Field("gcm_key") String gcm_key, @Field("user_agent") String user_agent
                , @Field("t") String t, @Field("k") String k, Callback<LoginDetailsResponse> loginDetailsCallback);

        /**
         * This OTP call replies with SignupResponse, unlike verifyUserResponse, which parses into
         * RegisterUserResponse.
         */
        @FormUrlEncoded
        @POST("/otpUser/")
        public void getOTPResponse(@Field("userId") String userId, @Field("Mobile") String Mobile, @Field("otpCode") String otpCode,
                                   @Field("serviceId") String serviceId, @Field("DeviceType") String DeviceType, @Field("user_agent") String user_agent, @Field("t") String t, @Field("k") String k, Callback<SignupResponse> signupResponseCallback);

        /**
         * No t or k is sent, and profileImage is a plain string value here, not an uploaded file.
         */
        @FormUrlEncoded
        @POST("/registerUser/")
        public void getRegisterUserResponse(@Field("name") String name, @Field("email") String email, @Field("mobileNo") String mobileNo, @Field("password") String password, @Field("socialType") String socialType, @Field("socialId") String socialId, @Field("socialImage") String socialImage, @Field("profileImage") String profileImage, Callback<RegisterUserResponse> registerResponse);

        @FormUrlEncoded
        @POST("/connectUser/")
        public void getConnectUserResponse(@Field("userId") String userId, @Field("serviceId") String serviceId, @Field("mobileNo") String mobileNo, @Field("password") String password, @Field("token") String token, @Field("t") String t, @Field("k") String k, Callback<RegisterUserResponse> registerCallback);

        /**
         * This second overload has 11 string fields plus Callback<RegisterUserResponse>. The Java
         * parameter deviceType is still sent under the key DeviceType, because the annotation, not
         * the parameter name, sets the key.
         */
        @FormUrlEncoded
        @POST("/applogin/")
        public void getLoginUserResponse(
                @Field("mobileNo") String mobileNo, @Field("password") String password, @Field("DeviceId") String DeviceId,
                @Field("DeviceType") String deviceType, @Field("t") String t, @Field("k") String k, @Field("device_imei") String device_imei, @Field("device_model") String device_model, @Field("device_version") String device_version, @Field("lang_code") String lang_code, @Field("city") String city, Callback<RegisterUserResponse> logincallback);

        @FormUrlEncoded
        @POST("/appForgotPassword/")
        public void forgotPasswordResponse(@Field("serviceId") String serviceId, @Field("mobileNo") String mobileNo, @Field("platform") String platform, @Field("user_agent") String user_agent, @Field("device_id") String device_id, @Field("t") String t, @Field("k") String k, Callback<RegisterUserResponse> cb);

        /**
         * Each rating flag, appRating and reason are plain strings, so the values sent are exactly
         * what callers pass, with no conversion here.
         */
        @FormUrlEncoded
        @POST("/rideFeedback/")
        public void sendRideFeedbackResponse(@Field("userId") String userId, @Field("bookingId") String bookingId, @Field("serviceId") String serviceId, @Field("isArrivalTime") String isArrivalTime, @Field("isProfessionalism") String isProfessionalism, @Field("isDriving") String isDriving, @Field("isCarQuality") String isCarQuality, @Field("isTripRoute") String isTripRoute, @Field("feedback") String feedback, @Field("appRating") String appRating, @Field("reason") String reason, @Field("t") String t, @Field("k") String k, Callback<RegisterUserResponse> cb);

        /**
         * This form-encoded variant of updateMyProfile sends profileImage as a string, while
         * updateProfile hits the same path as multipart when a file is uploaded.
         */
        @FormUrlEncoded
        @POST("/updateMyProfile/")
        public void updateProfileWithoutImage(@Field("userId") String userId, @Field("mobileNo") String mobileNo, @Field("address") String address, @Field("name") String name, @Field("profileImage") String profileImage, Callback<RegisterUserResponse> cb);

        /**
         * The body is multipart: the TypedFile is sent as the profileImage part with its own MIME
         * type, followed by the string parts. Neither profile update sends t or k.
         */
        @Multipart
        @POST("/updateMyProfile/")
        public void updateProfile(@Part("profileImage") TypedFile file, @Part("userId") String userId, @Part("mobileNo") String mobileNo, @Part("address") String address, @Part("name") String name, Callback<RegisterUserResponse> cb);

        @POST("/oauth/token")
        public void getAuthToken(@Query("client_secret") String client_secret, @Query("client_id") String client_id, @Query("grant_type") String grant_type, @Query("code") String code, @Query("redirect_uri") String redirect_uri, Callback<AccessTokenResponse> callback);

        @FormUrlEncoded
        @POST("/changePassword/")
        public void changePasswordResponse(@Field("userId") String userId, @Field("oldPassword") String oldPassword, @Field("password") String password, @Field("t") String t, @Field("k") String k, Callback<RegisterUserResponse> cb);

        @FormUrlEncoded
        @POST("/changeMobileNumber/")
        public void changeMobileNumberResponse(@Field("userId") String userId, @Field("mobileNo") String mobileNo, @Field("t") String t, @Field("k") String k, Callback<RegisterUserResponse> cb);

        /**
         * Only userId is sent, with no t or k, and the reply is parsed into
         * ProfileDetailsModelClass.
         */
        @FormUrlEncoded
        @POST("/getProfile/")
        public void getProfileDetailsResponse(@Field("userId") String userId, Callback<ProfileDetailsModelClass> callback);

        /**
         * Sends DeviceId and DeviceType for userId, and the reply reuses RegisterUserResponse.
         */
        @FormUrlEncoded
        @POST("/setUserDevice/")
        public void getSetUserDeviceResponse(@Field("userId") String userId, @Field("DeviceId") String DeviceId, @Field("DeviceType") String DeviceType, @Field("t") String t, @Field("k") String k, Callback<RegisterUserResponse> callback);

        /**
         * Same updateCarStatus path as GetApis.getTrackDriverDetailsResponse, but without userId,
         * so the booking is identified by bookingId alone.
         */
        @FormUrlEncoded
        @POST("/updateCarStatus/")
        public void getTrackDriverForBookingDetailsResponse(@Field("bookingId") String bookingId, @Field("DeviceType") String DeviceType, @Field("user_agent") String user_agent, @Field("t") String t, @Field("k") String k, Callback<TrackDriverForBookingResponse> callback);
    }
}
