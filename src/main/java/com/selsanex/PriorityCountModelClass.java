/*
 * Holds a status, a message, an int call_count and a service_list whose entries carry an int
 * serviceId, a name, an int priority and an int ride_later_timing.
 */
package com.selsanex;

import java.util.ArrayList;

public class PriorityCountModelClass {

        public String status;
        public String message;
        public int call_count;
        public ArrayList<ServiceList> service_list;

        public class ServiceList{

            public int serviceId;
            public String serviceName;
            public int priority;
            public int ride_later_timing;


        }
    }
