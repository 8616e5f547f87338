/*
 * Supplies device location fixes to an osmdroid my-location consumer by registering as an Android
 * LocationListener. The GPS and network providers are enabled at construction.
 * startLocationProvider requests updates for each of them the device offers. Each incoming fix
 * must pass the NetworkLocationIgnorer and an age and accuracy comparison before it replaces
 * lastLocation and goes to the consumer. stopLocationProvider unregisters, and destroy also clears
 * every reference, so start must not follow destroy.
 */
package com.minolin.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.osmdroid.util.NetworkLocationIgnorer;
import org.osmdroid.views.overlay.mylocation.IMyLocationConsumer;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;

public class LocationProvider implements LocationListener, IMyLocationProvider {
    /**
     * Zero time and distance thresholds ask the system for every update it produces. All filtering
     * happens in onLocationChanged.
     */
    private long minTime = 0L;
    private float minDistance = 0.0F;
    private Location lastLocation;
    private LocationManager locationManager;
    private IMyLocationConsumer consumer;
    /**
     * Providers to register for. A provider is used only if it also appears in
     * LocationManager.getAllProviders.
     */
    private final Set<String> enabledProviders = new HashSet<>();
    private NetworkLocationIgnorer ignorer = new NetworkLocationIgnorer();
    private final Context context;

    public LocationProvider(Context act) {
        locationManager = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
        enabledProviders.add(LocationManager.GPS_PROVIDER);
        context = act;
        addProvider(LocationManager.NETWORK_PROVIDER);
    }

    public void addProvider(String provider) {
        enabledProviders.add(provider);
    }

    @Override
    public boolean startLocationProvider(IMyLocationConsumer myLocationConsumer) {
        consumer = myLocationConsumer;
        boolean result = false;
        List<String> providers = locationManager.getAllProviders();
        for (int i = 0; i < providers.size(); ++i) {
            String provider = providers.get(i);
            if (enabledProviders.contains(provider)) {
                // Becomes true when any enabled provider exists, even if the permission check
                // below then skips the request.
                result = true;
                // Without the fine-location permission this provider is skipped and no updates are
                // requested for it.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    continue ;

                locationManager.requestLocationUpdates(provider, minTime, minDistance, this);
            }
        }
        return result;
    }

    @Override
    public void stopLocationProvider() {
        // Cleared first, so no fix is forwarded even when unregistering is skipped for lack of
        // permission.
        consumer = null;
        if (locationManager != null) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                return;

            locationManager.removeUpdates(this);
        }
    }

    @Override
    public Location getLastKnownLocation() {
        return lastLocation;
    }

    @Override
    public void destroy() {
        // Must run before locationManager is nulled, because stopLocationProvider uses it to
        // remove updates.
        stopLocationProvider();
        lastLocation = null;
        locationManager = null;
        consumer = null;
        ignorer = null;
    }

    @Override
    public void onLocationChanged(Location location) {
        // ignorer is null only after destroy, so late callbacks are logged and dropped.
        if (ignorer == null)
            Log.w("OsmDroid", "GpsMyLocation proivider, mIgnore is null, unexpected. Location update will be ignored");

        else if (location != null && location.getProvider() != null) {
            // Drops fixes the osmdroid ignorer flags for this provider at the current time.
            if (ignorer.shouldIgnore(location.getProvider(), System.currentTimeMillis())) return;
            if (!isBetterLocation(location, lastLocation)) return;
            lastLocation = location;
            if (consumer != null && lastLocation != null)
                consumer.onLocationChanged(lastLocation, this);
        }
    }

    /**
     * Decides whether a new fix replaces the current best. Example: a fix 30 s newer with accuracy
     * 250 m against 20 m gives accuracyDelta 230. That is less accurate and beyond 200, so the
     * result is false even from the same provider. With 150 m the delta is 130, and the same
     * provider makes it true.
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null)
            return true;

        long timeDelta = location.getTime() - currentBestLocation.getTime();
        // 120000 ms is two minutes. A fix that much newer wins regardless of accuracy, and one
        // that much older always loses.
        boolean isSignificantlyNewer = timeDelta > 120000L;
        boolean isSignificantlyOlder = timeDelta < -120000L;
        boolean isNewer = timeDelta > 0L;
        if (isSignificantlyNewer)
            return true;

        if (isSignificantlyOlder)
            return false;

        // getAccuracy is a radius in meters, so a positive delta means the new fix is worse. The
        // int cast truncates, so a difference under 1 m counts as equal.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        boolean isFromSameProvider = this.equalsNullable(location.getProvider(), currentBestLocation.getProvider());

        // && binds tighter than ||, so this reads as three alternatives joined by or.
        return isMoreAccurate || isNewer && !isLessAccurate || isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
    }

    private boolean equalsNullable(String one, String two) {
        return one == null ? two == null : one.equals(two);
    }

    /**
     * Provider enable, disable and status changes are ignored. Registrations and enabledProviders
     * stay as they are.
     */
    @Override
    public void onProviderDisabled(String s) {
    }

    @Override
    public void onProviderEnabled(String s) {
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
    }
}
