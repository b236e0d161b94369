// A plain stand-in for Google Play services' fused location provider (com.google.android.gms.location),
// which needs the Play services app and can't run here; it hands on to android.location.LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {}

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
