// Stand-in for the Maps SDK's remote my-location callback (IOnMyLocationChangeListener stub).
package mapsinternal;

import com.google.android.gms.dynamic.IObjectWrapper;

public abstract class LocationChangeCallback {
    public abstract void onMyLocationChange(IObjectWrapper location);
}
