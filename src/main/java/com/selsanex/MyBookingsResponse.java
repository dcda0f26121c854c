/*
 * Holds a status, a message and two booking lists, past_list and upcoming_list, both typed as
 * lists of the same PastBookingsList record.
 */
package com.selsanex;

import java.util.ArrayList;

public class MyBookingsResponse {

    public String status;
    public String message;
    public ArrayList<PastBookingsList> past_list;
    /**
     * Upcoming entries reuse the PastBookingsList type, so both lists share one field set.
     */
    public ArrayList<PastBookingsList> upcoming_list;

    public class PastBookingsList{


        public String bookingId;
        public String userId;
        public String bookingNo;
        public String serviceName;
        public String pickupArea;
        public String dropArea;
        public String pickupDateTime;
        public String createdOn;
        public String guestName;
        public String src_lat;
        public String src_lng;
        public String trip_status;


    }
}
