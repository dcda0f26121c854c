/*
 * A package-visible static string that stays null until code in this package assigns it.
 */
package com.network;

public class ResponseHolder {

    static String response = null;
}
