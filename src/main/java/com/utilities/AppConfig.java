package com.utilities;

public class AppConfig {

    /**
     * Gates every AppLogger call; false silences them.
     */
    public static boolean loggingEnabled = true;

    public static String category = "category";

    public static String pageCategory = "page";

    public static String businessCategory = "business";

    public static String magazineCategory = "magazine";

    public static String tripPlannerCategory = "trip_planner";
}
