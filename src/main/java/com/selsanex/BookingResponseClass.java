/*
 * Holds a status, a message and one booking record; the record has its own status field, which is
 * separate from the outer one.
 */
package com.selsanex;

public class BookingResponseClass {


    public String status;
    public String message;
    public BookingDetails list;

    public class BookingDetails{

        public String bookingid;
        public String bookingNo;
        public String DriverName;
        public String VehicleNo;
        public String DriverNumber;
        public String status;


    }
}
