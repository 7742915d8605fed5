/*
 * Performs one-time map setup by loading a MapsCreator for the context and installing its
 * camera-update and descriptor factory delegates. It returns 0 on success or if setup is already
 * done, and it is synchronized so two callers never run setup at the same time.
 */
package maps.camera;

import android.content.Context;
import android.os.RemoteException;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

import com.google.android.gms.common.internal.Preconditions;

import mapsinternal.CreatorLoader;
import mapsinternal.MapsCreator;

import mapsmodel.DescriptorFactory;
import com.google.android.gms.maps.model.RuntimeRemoteException;

public abstract class MapsInitializer {
    private static boolean initialized;
    public static synchronized int initialize(Context context) {
        Preconditions.checkNotNull(context, "Context is null");
        if(initialized)
            return 0;
        MapsCreator delegate;
        try {
            delegate = CreatorLoader.getCreator(context);
        } catch(GooglePlayServicesNotAvailableException e) {
            // The Play Services error code is returned rather than thrown; no factory has been
            // touched and initialized stays false, so a later call tries again.
            return e.errorCode;
        }
        try {
            CameraUpdateFactory.setFactory(delegate.newCameraUpdateFactoryDelegate());
            DescriptorFactory.setFactory(delegate.newDescriptorFactoryDelegate());
        } catch(RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
        // Set only after both factories are installed; a RuntimeRemoteException above leaves it
        // false.
        initialized = true;
        return 0;
    }
}
