// Stand-in for Google's maps, which run only inside Google Play services, a host program these machines lack.
// It keeps markers, camera and listeners and shows them as lines of text: the camera, one tappable line per
// marker, and a "My location" line when the my-location layer and its button are on. A tap the listener
// leaves unhandled (false) centres the camera there. A long press on the camera line long-clicks the
// camera's centre; a location source set on the map replaces the platform's fix as the my location.
package com.google.android.gms.maps;

import android.location.Location;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GoogleMap {
    private final LinearLayout mView;
    private final UiSettings mUiSettings = new UiSettings(this);
    private final List<Marker> mMarkers = new ArrayList<>();
    private LatLng mTarget = new LatLng(0, 0);
    private float mZoom = 2;
    private boolean mMyLocationEnabled;
    private OnMarkerClickListener mMarkerClickListener;
    private OnMyLocationButtonClickListener mMyLocationButtonClickListener;
    private OnMapLongClickListener mMapLongClickListener;
    private LocationSource mLocationSource;
    private Location mSourceLocation;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    GoogleMap(LinearLayout view) {
        mView = view;
        render();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        render();
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        mTarget = update.target;
        mZoom = update.zoom;
        render();
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
        render();
    }

    /**
     * The location source's last location, or without a source the platform's last known fix, while
     * the my-location layer is on; else null.
     */
    public Location getMyLocation() {
        if (!mMyLocationEnabled) return null;
        return mLocationSource != null ? mSourceLocation : FusedLocationProviderApi.lastKnown(mView.getContext());
    }

    public void setLocationSource(LocationSource source) {
        mLocationSource = source;
        source.activate(location -> mSourceLocation = location);
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mMapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        mMyLocationButtonClickListener = listener;
    }

    void render() {
        mView.removeAllViews();
        addLine(String.format(Locale.US, "Camera: %.6f, %.6f zoom %.0f", mTarget.latitude, mTarget.longitude, mZoom)).setOnLongClickListener(v -> {
            if (mMapLongClickListener != null) mMapLongClickListener.onMapLongClick(mTarget);
            return mMapLongClickListener != null;
        });
        for (Marker marker : mMarkers) {
            LatLng p = marker.getPosition();
            addLine(String.format(Locale.US, "%s: %.6f, %.6f", marker.getTitle(), p.latitude, p.longitude)).setOnClickListener(v -> {
                if (mMarkerClickListener == null || !mMarkerClickListener.onMarkerClick(marker)) {
                    moveCamera(CameraUpdateFactory.newLatLngZoom(p, mZoom));
                }
            });
        }
        if (mMyLocationEnabled && mUiSettings.myLocationButtonEnabled) {
            addLine("My location").setOnClickListener(v -> {
                Location location = getMyLocation();
                if ((mMyLocationButtonClickListener == null || !mMyLocationButtonClickListener.onMyLocationButtonClick()) && location != null) {
                    moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), mZoom));
                }
            });
        }
    }

    private TextView addLine(String text) {
        TextView line = new TextView(mView.getContext());
        line.setText(text);
        mView.addView(line);
        return line;
    }
}
