/*
 * Pairs a name with an integer count, both set once by the constructor.
 */
package com.selsanex;

public class FavoriteModelClass {

    public String strName;
    public int count;

    public  FavoriteModelClass(String strName,int count){
       this.strName = strName;
       this.count = count;
    }
}
