/*
 * Holds one place entry as a venue label, an address, coordinates kept as text, and an
 * isFromServer flag, all set once by the constructor.
 */
package com.selsanex;

public class AddressDetailsModelClass {

    public String strVenue;
    public String address;
    public String lat;
    public String lng;
    public boolean isFromServer;

    public AddressDetailsModelClass(String strVenue,String address,String lat,String lng,boolean isFromServer){
        this.strVenue = strVenue;
       this.address = address;
       this.lat = lat;
       this.lng = lng;
       this.isFromServer = isFromServer;
    }
}
