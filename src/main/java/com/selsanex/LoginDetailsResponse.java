/*
 * Holds status, message and an otpRequired string, plus a nested record with auth_token, id, name
 * and email.
 */
package com.selsanex;

public class LoginDetailsResponse {

    public LoginDetailsList list;
    public String  otpRequired;
    public String status;
    public String message;

    public class LoginDetailsList{
        public String auth_token;

        public String  id;

        public String name;

        public String email;
    }

}
