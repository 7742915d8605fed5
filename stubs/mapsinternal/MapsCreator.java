// Stand-in for the Maps SDK's remote creator (ICreator), which hands out the factory delegates.
package mapsinternal;

import android.os.RemoteException;

public interface MapsCreator {
    CameraUpdateFactoryDelegate newCameraUpdateFactoryDelegate() throws RemoteException;
    Object newDescriptorFactoryDelegate() throws RemoteException;
}
