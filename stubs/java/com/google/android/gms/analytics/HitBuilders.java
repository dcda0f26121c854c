// Stand-in for Google Analytics HitBuilders (obfuscated as d): c is the screen-view hit builder.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class d {
    /** ScreenViewBuilder. */
    public static class c {
        /** build(): the hit parameters of a screen view. */
        public Map<String, String> ib() {
            Map<String, String> hit = new HashMap<String, String>();
            hit.put("&t", "screenview");
            return hit;
        }
    }
}
