// Stand-in for the Yandex MapKit class of the same name, which no registry serves: while enabled it
// follows the device's GPS fixes with one item and tells its listeners of each.
package ru.yandex.yandexmapkit.overlay.location;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class MyLocationOverlay extends Overlay implements LocationListener {
    private final Context context;
    private final List<OnMyLocationListener> listeners = new ArrayList<>();
    private MyLocationItem item;

    public MyLocationOverlay(MapController mapController, Context context) {
        super(mapController);
        this.context = context;
    }

    public void setEnabled(boolean enabled) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            if (enabled) {
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
                Location last = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (last != null)
                    onLocationChanged(last);
            } else
                lm.removeUpdates(this);
        } catch (SecurityException e) {
            // without the location permission there is no location
        }
    }

    public void addMyLocationListener(OnMyLocationListener listener) {
        listeners.add(listener);
    }

    public void removeMyLocationListener(OnMyLocationListener listener) {
        listeners.remove(listener);
    }

    public MyLocationItem getMyLocationItem() {
        return item;
    }

    @Override
    public void onLocationChanged(Location location) {
        GeoPoint g = new GeoPoint(location.getLatitude(), location.getLongitude());
        if (item == null) {
            ShapeDrawable dot = new ShapeDrawable(new OvalShape());
            dot.getPaint().setColor(Color.BLUE);
            dot.setIntrinsicWidth(20);
            dot.setIntrinsicHeight(20);
            item = new MyLocationItem(g, dot);
            addOverlayItem(item);
        } else
            item.setGeoPoint(g);
        for (OnMyLocationListener l : new ArrayList<>(listeners))
            l.onMyLocationChange(item);
        mapController.notifyRepaint();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
