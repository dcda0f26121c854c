/*
 * Holds a status, a message and a list of field descriptors, each with a field_type, a field_name
 * and a field_parameter string.
 */
package com.selsanex;

import java.util.ArrayList;

public class AppSignUpParametersResponse {


        public String status;

        public String message;
        public ArrayList<AppSignupParameters> list;

        public class AppSignupParameters{


            public String field_type;
            public String field_name;
            public String field_parameter;
        }
    }
