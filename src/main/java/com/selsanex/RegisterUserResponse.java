/*
 * Holds userId both at top level and inside the nested record, plus otpRequired, status, thankyou
 * and message.
 */
package com.selsanex;

public class RegisterUserResponse {

    public String userId;

    public String  otpRequired;

    public RegisterDetails list;

    public String status;

    public String thankyou;

    public String message;

    public class RegisterDetails {

        public String userId;

        public String name;

        public String email;

        public String phone;

        public String profileImage;

        public String isVerifiedUser;

        public String refferal_code;


    }
}
