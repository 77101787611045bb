// Stand-in for Google's maps, which run only inside Google Play services, a host program these machines lack:
// a source of the my-location layer's position.
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
