// Stand-in for Google's maps, which run only inside Google Play services, a host program these machines lack.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
