/*
 * Holds a list of rating rows, each with a name, a likedStatus string and an int imageNumber.
 */
package com.selsanex;

import java.util.ArrayList;

public class RateRideModelClass {
    public ArrayList<RateRideDetailsList> listYourScoreSetails;

    public class RateRideDetailsList{
        public String name;
        public String likedStatus;
        public int imageNumber;
        /**
         * Because the class is inner and non-static, callers need an outer instance, as in
         * outer.new RateRideDetailsList(name, status, 1).
         */
        public RateRideDetailsList(String name, String likedStatus,int imageNumber){
            this.name = name;
            this.likedStatus = likedStatus;
            this.imageNumber = imageNumber;
        }

    }
}
