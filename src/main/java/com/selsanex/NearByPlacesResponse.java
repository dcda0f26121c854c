/*
 * Holds a status, a message and a list that groups place records into three lists named railway,
 * airport and bus, all with the NearByPlacesList shape.
 */
package com.selsanex;

import java.util.ArrayList;

public class NearByPlacesResponse {


        public String status;

        public String message;
        public NearByPlaces list;

        public class NearByPlaces{
            public ArrayList<NearByPlacesList> railway;
            public ArrayList<NearByPlacesList> airport;
            public ArrayList<NearByPlacesList> bus;
        }

        public class NearByPlacesList{

            public String id;
            public String name;
            public String type;
            /**
             * Distance and coordinates are strings, so sorting or arithmetic on them needs parsing
             * first.
             */
            public String distance;
            public String lat;
            public String lng;
            public String cityId;
            public String cityName;



        }
    }
