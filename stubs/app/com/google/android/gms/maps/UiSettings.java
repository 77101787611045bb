// Stand-in for Google's maps, which run only inside Google Play services, a host program these machines lack:
// which controls the map shows (the stand-in draws the my-location button alone).
package com.google.android.gms.maps;

public final class UiSettings {
    private final GoogleMap mMap;
    boolean zoomControlsEnabled;
    boolean myLocationButtonEnabled = true;

    UiSettings(GoogleMap map) {
        mMap = map;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
        mMap.render();
    }
}
