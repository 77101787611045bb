// Stand-in for Google's location services, which run only inside Google Play services, a host program these
// machines lack: the last fix is the platform LocationManager's newer of the network and GPS fixes.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {

    public Location getLastLocation(GoogleApiClient client) {
        return lastKnown(client.getContext());
    }

    public static Location lastKnown(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location network = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        Location gps = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return network == null || (gps != null && gps.getTime() > network.getTime()) ? gps : network;
    }
}
