/*
 * Puts the platform location service behind one check. It uses the application context from the
 * instance factory unless a context is passed in.
 */
package de.dortevo.university.mobile.languageapplication.management;

import android.content.Context;

import androidx.core.location.LocationManagerCompat;

import org.jalvavo.instancefactory.Fi;

/**
 * Tells whether the device's location services are on; Wi-Fi scans and hotspots need them.
 */
public class LocationManager {
    private final Context context;

    public LocationManager(final Context context) {
        this.context = context;
    }

    public LocationManager() {
        this(Fi.get(ApplicationContext.class));
    }

    public boolean isEnabled() {
        final android.location.LocationManager locationManager =
                (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // A device without the location service counts as disabled rather than throwing.
        return locationManager != null && LocationManagerCompat.isLocationEnabled(locationManager);
    }
}
