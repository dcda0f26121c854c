/*
 * Represents one provider choice with a name, a service id, an int image, a selection flag and two
 * logo strings.
 */
package com.selsanex;

public class SearchFilterModelClass {

    public String strProvider;
    public int image;
    public boolean isSelected;
    public int serviceId;

    public String logo_enable;
    public String logo_disable;

    /**
     * The argument order differs from the field order: serviceId comes second and image third, so
     * swapping the two ints still compiles.
     */
    public SearchFilterModelClass(String strProvider, int serviceId, int image, boolean isSelected, String logo_enable, String logo_disable){
        this.strProvider = strProvider;
        this.image = image;
        this.isSelected = isSelected;
        this.serviceId = serviceId;

        this.logo_enable = logo_enable;
        this.logo_disable = logo_disable;
    }
}
