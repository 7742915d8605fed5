/*
 * Gives callers a map API over a MapDelegate for adding markers and polylines, moving or animating
 * the camera, clearing, setting map type and traffic, reading the camera position and listening
 * for location changes. Each method forwards to the delegate. Results are wrapped in Marker or
 * Polyline objects, and caller callbacks are wrapped in adapter objects the delegate can invoke.
 * CameraUpdate supplies the wrapped object that moveCamera and animateCamera pass on to the
 * delegate.
 */
package maps.camera;

import android.location.Location;
import android.os.RemoteException;

import com.google.android.gms.maps.model.CameraPosition;

import com.google.android.gms.common.internal.Preconditions;

import mapsinternal.CancelableCallbackBase;
import mapsinternal.MapDelegate;

import mapsmodel.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import mapsmodel.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RuntimeRemoteException;

import mapsmodelinternal.MarkerDelegate;

/**
 * Wrapper around a MapDelegate that turns every RemoteException into an unchecked
 * RuntimeRemoteException.
 */
public final class CameraMap {
    private final MapDelegate delegate;
    public CameraMap(MapDelegate delegate) {
        // Rejects a null delegate at construction, so the methods below can use it without
        // checking.
        this.delegate = Preconditions.checkNotNull(delegate);
    }
    public final Marker addMarker(MarkerOptions opts) {
        try {
            MarkerDelegate marker = delegate.addMarker(opts);
            // A null MarkerDelegate yields null instead of a Marker wrapping null.
            return marker != null ? new Marker(marker) : null;
        } catch(RemoteException e) {
            throw new RuntimeRemoteException(e);
        }

    }
    public final Polyline addPolyline(PolylineOptions opts) {
        try {
            // Unlike addMarker, there is no null check here: the Polyline is built around whatever
            // the delegate returns.
            return new Polyline(delegate.addPolyline(opts));
        } catch(RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }
    public final void moveCamera(CameraUpdate update) {
        try {
            delegate.moveCamera(update.getDelegate());
        } catch(RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }
    public final void animateCamera(CameraUpdate update, int duration, CancelableCallback callback) {
        try {
            // A null callback is passed on as null; otherwise it is wrapped in
            // AnimationCallbackStub so the delegate's finish and cancel calls reach it. The
            // duration is passed through unchanged.
            delegate.animateCamera(update.getDelegate(), duration, callback == null ? null : new AnimationCallbackStub(callback));
        } catch(RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }
    public final void clear() {
        try {
            delegate.clear();
        } catch(RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }
    public final void setMapType(int type) {
        try {
            delegate.setMapType(type);
        } catch(RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }
    public final CameraPosition getCameraPosition() {
        try {
            return delegate.getCameraPosition();
        } catch(RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }
    public final void setTrafficEnabled(boolean enabled) {
        try {
            delegate.setTrafficEnabled(enabled);
        } catch(RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }
    public final void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        try {
            // Passing null clears the delegate's listener; otherwise an adapter unwraps each
            // location update into an Android Location.
            if(listener == null)
                delegate.setOnMyLocationChangeListener(null);
            else
                delegate.setOnMyLocationChangeListener(new LocationCallbackAdapter(this, listener));
        } catch(RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }
    public interface CancelableCallback {
        void onFinish();
        void onCancel();
    }
    public interface OnMyLocationChangeListener {
        void onMyLocationChanged(Location location);
    }
    // Forwards the map's animation callbacks to the caller's callback.
    static final class AnimationCallbackStub extends CancelableCallbackBase {
        /**
         * animateCamera builds a stub only for a non-null callback, so stubs created there never
         * forward to null.
         */
        private final CancelableCallback callback;
        AnimationCallbackStub(CancelableCallback callback) {
            this.callback = callback;
        }
        @Override
        public final void onFinish() {
            callback.onFinish();
        }
        @Override
        public final void onCancel() {
            callback.onCancel();
        }
    }
}
