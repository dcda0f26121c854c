/*
 * Holds a status, a message and a list of service providers, each with a name, an id, a status,
 * two logo strings and several is-prefixed switches.
 */
package com.selsanex;

import java.util.ArrayList;

public class ConnectedStatusResponse {
    public String status;
    public String message;
    public ArrayList<ServiceProviderList> list;

    public class ServiceProviderList {

        public String serviceName;
        public String serviceId;
        public String status;
        public String logo_enable;
        public String logo_disable;
        /**
         * These switches are strings, not booleans, so any check on them must compare text.
         */
        public String isCouponAvailable;
        public String isDropOffRequired;
        public String isRegistrationAvail;
        public String isForgotPassword;
        public String isResendOTPEnable;
    }
}
