/*
 * Bridges the map delegate's location callback to a caller's OnMyLocationChangeListener by
 * unwrapping each wrapped object and casting it to Location.
 */
package maps.camera;

import android.location.Location;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;

import mapsinternal.LocationChangeCallback;

final class LocationCallbackAdapter extends LocationChangeCallback {
    private CameraMap.OnMyLocationChangeListener listener;
    LocationCallbackAdapter(CameraMap map, CameraMap.OnMyLocationChangeListener listener) {
        this.listener = listener;
    }
    @Override
    public final void onMyLocationChange(IObjectWrapper location) {
        // The cast throws ClassCastException if the wrapped object is not a Location.
        listener.onMyLocationChanged((Location) ObjectWrapper.unwrap(location));
    }
}
