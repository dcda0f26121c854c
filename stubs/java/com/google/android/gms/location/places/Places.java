// Stand-in for Google Play services Places (old build: Rm is one of its Api constants).
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

public final class Places {
    public static final Api Rm = new Api("Places.GEO_DATA_API");

    private Places() {
    }
}
