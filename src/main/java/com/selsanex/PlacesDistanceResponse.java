/*
 * Holds routes, each with legs, and each leg holds distance and duration as a long value plus a
 * text string.
 */
package com.selsanex;

import java.util.ArrayList;

public class PlacesDistanceResponse {
    public ArrayList<RoutesDetails> routes;

    public class RoutesDetails{
        public ArrayList<Legs> legs;
    }

    public class Legs{
        public DistanceDetails distance;
        public DistanceDetails duration;
    }

    public class DistanceDetails{
        public long value;
        public String text;
    }
}
