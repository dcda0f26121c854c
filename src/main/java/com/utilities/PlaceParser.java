/*
 * Turns a place-details JSON reply into a list of maps holding formatted_address, lat and lng.
 * parse pulls the "result" object, parsePlaces wraps it as a one-element list, and parsePlace
 * reads the fields. A reply without "result" yields an empty list. Missing geometry leaves that
 * one map empty, because all puts come after every read.
 */
package com.utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceParser {

    /**
     * Receives a JSONObject and returns a list
     */
    public List<HashMap<String, String>> parse(JSONObject jObject) {

        JSONObject result = null;
        try {
            // Throws when "result" is absent or not an object, which is caught to return an empty
            // list.
            result = jObject.getJSONObject("result");
        } catch (JSONException e) {
            e.printStackTrace();
            return new ArrayList<HashMap<String, String>>();
        }

        return parsePlaces(result);
    }

    private List<HashMap<String, String>> parsePlaces(JSONObject jPlaces) {
        // The "result" object of a place-details reply is one place, however many keys it has.
        int placesCount = 1;
        List<HashMap<String, String>> placesList = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> place = null;

        for (int i = 0; i < placesCount; i++) {
            try {
                place = parsePlace(jPlaces);
                placesList.add(place);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return placesList;

    }


    private HashMap<String, String> parsePlace(JSONObject jPlace) {
        System.out.println("very imppp" + jPlace.toString());
        HashMap<String, String> place = new HashMap<String, String>();
        String formatted_address = "-NA-";
        String lat = "", lng = "";

        try {
            // isNull is true for an absent key as well as a JSON null, so either leaves "-NA-".
            if (!jPlace.isNull("formatted_address")) {
                formatted_address = jPlace.getString("formatted_address");

            }


            // getString also accepts the numeric coordinates and returns them in text form.
            lat = jPlace.getJSONObject("geometry").getJSONObject("location").getString("lat");
            lng = jPlace.getJSONObject("geometry").getJSONObject("location").getString("lng");


            place.put("formatted_address", formatted_address);
            place.put("lat", lat);
            place.put("lng", lng);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return place;
    }
}
