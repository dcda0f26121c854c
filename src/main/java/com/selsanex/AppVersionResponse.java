/*
 * Holds a status and one nested record of appVersion, deviceType and force_update, all kept as
 * strings.
 */
package com.selsanex;

public class AppVersionResponse {

        public String status;
        public AppVersionDetails list;

        public class AppVersionDetails{

            public String appVersion;
            public String deviceType;
            public String force_update;


        }
    }
