/*
 * Holds a status, a message and a list of car entries. Unlike most classes here, some price and
 * distance fields are doubles, ints or longs. Each entry also has fields such as strApproxFare,
 * isFilterSelected and diatsnceForSorting, which nothing in this class fills.
 */
package com.selsanex;

import java.util.ArrayList;

public class SearchCarsResponse {

    public String status;
    public String message;
    public ArrayList<SearchCarsList> list;

    public class SearchCarsList{

        public String carNumber;
        public String categoryId;
        public String categoryName;
        public String carService;
        public String carType;
        public String cabType;
        public String Lat;
        public String Lng;
        public String carId;
        /**
         * Numeric fields default to 0 or 0.0 when never set, and that value cannot be told apart
         * from a real zero.
         */
        public double estimate_price;
        public double amount_min;
        public double amount_max;
        public int serviceId;
        public String basefare;
        public double distance;
        public String triptime;
        public double surge_multiplier;
        public String min_dist;
        public String extra_km_fare;
        public String ride_time_charge;
        public String waiting_charges;
        public String package_name;
        public String isDropOffRequired;
        public String logo_enable;
        public String logo_disable;


        public String strApproxFare;
        public String strDistance;
        public String strTime;

        public String strApproxFareRange;
        public boolean isFilterSelected;


        public String distancesBetwnPlaces;
        public String durationBetwnPlaces;
        /**
         * This is a long, so it compares directly without parsing, and it is 0 when unset.
         */
        public long diatsnceForSorting;
        public long duration_in_sec;
        public String duration;
        public String strApproxFareForNoDestination;

        /**
         * This is false when never set.
         */
        public boolean isRedirectRequired;
        public String redirect_market_url;

        public String night_charges;
    }
}
