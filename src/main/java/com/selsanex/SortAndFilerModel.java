/*
 * Holds one row of sort and filter data: an isHeader flag, an int image, a label, a selection flag
 * and an int sortType, all set by the constructor.
 */
package com.selsanex;

public class SortAndFilerModel {

    public boolean isHeader;
    public int image;
    public String strSortType;
    public boolean isSelected;
    public int sortType;

    public SortAndFilerModel(boolean isHeader,int image,String strSortType,boolean isSelected,int sortType){
        this.isHeader = isHeader;
        this.image = image;
        this.strSortType = strSortType;
        this.isSelected = isSelected;
        this.sortType = sortType;
    }

}
