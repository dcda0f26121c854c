/*
 * Holds a status, a message and a list of booking entries. Each entry has the same fields as
 * BookingResponseClass.BookingDetails, with an added is_cancel string.
 */
package com.selsanex;

import java.util.ArrayList;

public class TrackDriverForBookingResponse {

    public String status;
    public String message;
    public ArrayList<TrackDriverDetails> list;

    public class TrackDriverDetails{

        public String bookingid;
        public String bookingNo;
        public String is_cancel;
        public String status;
        public String DriverName;
        public String VehicleNo;
        public String DriverNumber;
    }
}
