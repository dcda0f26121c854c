/*
 * Holds a status, a message and one record with user details, isVerifiedUser and refferal_code,
 * all as strings.
 */
package com.selsanex;

public class ProfileDetailsModelClass {

    public String status;
    public String message;
    public ProfileDetails list;

    public class ProfileDetails{
        public String userId;
        public String name;
        public String email;
        public String phone;
        public String profileImage;
        public String isVerifiedUser;

        public String refferal_code;

    }
}
