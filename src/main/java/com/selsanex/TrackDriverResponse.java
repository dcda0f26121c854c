/*
 * Holds a status, a message and a list of tracking entries with coordinates, status, driver,
 * vehicle and rating fields. All of them are strings with capitalised names such as Lat, Lng and
 * Rating.
 */
package com.selsanex;

import java.util.ArrayList;

public class TrackDriverResponse {

    public String status;
    public String message;
    public ArrayList<TrackDetails> list;

    public class TrackDetails{

        public String Lat;
        public String Lng;
        public String status;
        public String VehicleNo;
        public String DriverNumber;
        public String DriverName;
        public String bookingid;
        public String Rating;
        public String VehicleManufecturer;
        public String VehicleModel;
        public String VehicleImage;

    }
}
