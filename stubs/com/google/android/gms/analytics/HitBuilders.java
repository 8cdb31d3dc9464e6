// Stand-in for Google Analytics' HitBuilders (its implementation is not served here): a hit is a map
// of its parameters.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class AppViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            // The SDK keys this as "&t", not hitType.
            hit.put("hitType", "screenview");
            return hit;
        }
    }
}
