// Stand-in for the Maps SDK's remote map interface (IGoogleMapDelegate); the renderer is not rebuilt.
package mapsinternal;

import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import mapsmodelinternal.MarkerDelegate;

/**
 * Declares only a small subset of the methods on the real remote map interface.
 */
public interface MapDelegate {
    MarkerDelegate addMarker(MarkerOptions options) throws RemoteException;
    Object addPolyline(PolylineOptions options) throws RemoteException;
    void moveCamera(IObjectWrapper update) throws RemoteException;
    void animateCamera(IObjectWrapper update, int durationMs, CancelableCallbackBase callback) throws RemoteException;
    void clear() throws RemoteException;
    void setMapType(int type) throws RemoteException;
    CameraPosition getCameraPosition() throws RemoteException;
    void setTrafficEnabled(boolean enabled) throws RemoteException;
    void setOnMyLocationChangeListener(LocationChangeCallback callback) throws RemoteException;
}
