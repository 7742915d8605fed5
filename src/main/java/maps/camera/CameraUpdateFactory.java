/*
 * Builds CameraUpdates through a static CameraUpdateFactoryDelegate that MapsInitializer installs
 * via setFactory. If newLatLngZoom is called before that, the null check throws a
 * NullPointerException carrying the "not initialized" message.
 */
package maps.camera;

import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

import com.google.android.gms.common.internal.Preconditions;

import mapsinternal.CameraUpdateFactoryDelegate;

import com.google.android.gms.maps.model.RuntimeRemoteException;

public abstract class CameraUpdateFactory {
    private static CameraUpdateFactoryDelegate factory;
    /**
     * A RemoteException from the delegate is rethrown unchecked as RuntimeRemoteException.
     */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        try {
            return new CameraUpdate(getFactory().newLatLngZoom(latLng, zoom));
        } catch(RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }
    public static void setFactory(CameraUpdateFactoryDelegate delegate) {
        // A null delegate is rejected here, so factory stays null only until the first successful
        // call.
        factory = Preconditions.checkNotNull(delegate);
    }
    private static CameraUpdateFactoryDelegate getFactory() {
        return Preconditions.checkNotNull(factory, "CameraUpdateFactory is not initialized");
    }
}
