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

    /**
     * Points every server address at one host (scheme://host:port) when the system property
     * "zalrevik.server" is set, as tests and the start command do; otherwise the literal stays.
     */
    public static String url(String literal) {
        String server = System.getProperty("zalrevik.server");
        return server == null ? literal : literal.replaceFirst("^https?://[^/]+", server);
    }
}
