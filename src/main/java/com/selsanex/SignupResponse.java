/*
 * Holds otpRequired, loginRequired, status and message, plus a nested record with auth_token and
 * its own status.
 */
package com.selsanex;

public class SignupResponse {

    public SignupDetails list;
    public String  otpRequired;
    public String  loginRequired;
    public String status;
    public String message;

    public class SignupDetails{
        public String auth_token;

        public String  status;
    }
}
