/*
 * Holds a status, a message and a list of offer records, each with desc, short_desc, sdate, edate,
 * couponcode, title and two image strings.
 */
package com.selsanex;

import java.util.ArrayList;

public class OffersResponseModelClass {

    public String status;
    public String message;
    public ArrayList<OffersList> list;

    public class OffersList{

        public String desc;

        public String short_desc;


        public String sdate;

        public String edate;

        public String couponcode;

        public String title;
        public String offer_image;
        public String thumbnail_image;




    }
}
