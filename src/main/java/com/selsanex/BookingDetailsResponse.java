/*
 * Holds a status, a message and a list of booking records. Each record carries trip, driver, fare
 * and vehicle fields, and every one is a String, so numeric and flag values must be parsed by
 * whoever reads them.
 */
package com.selsanex;

import java.util.ArrayList;

public class BookingDetailsResponse {

    public String status;
    public String message;
    public ArrayList<BookingDetailsList> list;

    /**
     * This is a non-static inner class, so creating one directly in code needs an enclosing
     * BookingDetailsResponse instance.
     */
    public class BookingDetailsList{


        public String bookingId;
        public String bookingNo;
        public String serviceId;
        public String serviceName;
        public String categoryId;
        public String categoryName;
        public String pickupArea;
        public String dropArea;
        public String createdOn;
        public String guestName;
        public String carType;
        /**
         * Coordinates are text here, so they must be parsed before any map or distance use.
         */
        public String src_lat;
        public String src_lng;
        public String dest_lat;
        public String dest_lng;
        public String userId;
        public String driverId;
        public String trip_status;
        public String name;
        public String is_cancel;
        public String phone;
        public String photoUrl;
        public String pickupDateTime;
        public String rating;

        /**
         * These fare and distance values are strings, unlike the double fields in
         * SearchCarsResponse.SearchCarsList.
         */
        public String basefare;
        public String distance;
        public String triptime;
        public String surge;
        public String faretype;
        public String min_amt;
        public String max_amt;
        public String min_dist;
        public String extra_km_fare;
        public String ride_time_charge;
        public String waiting_charges;
        public String logo_enable;
        public String logo_disable;
        public String isTrackEnable;
        public String isFeedbackDone;

        public String car_model;
        public String ride_time;
        public String license_plate;
        public String vehicle_manufaturer;
        public String vehicle_model;

        public String vehicle_picture;

    }
}
