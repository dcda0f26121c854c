/*
 * Holds a status, a message and a list of cars with number, type, service and coordinates; Lat and
 * Lng are capitalised strings.
 */
package com.selsanex;

import java.util.ArrayList;

public class NearByCarsResponse {
    public String status;
    public String message;
    public ArrayList<NearByCarsList> list;

    public class NearByCarsList{

        public String carNumber;
        public String carType;
        public String carService;
        public String Lat;
        public String Lng;



    }
}
