/*
 * Immutable, non-null wrapped update object that CameraMap hands to its delegate to move or
 * animate the camera; only this package can build one.
 */
package maps.camera;

import com.google.android.gms.common.internal.Preconditions;

import com.google.android.gms.dynamic.IObjectWrapper;

public final class CameraUpdate {
    private final IObjectWrapper delegate;
    CameraUpdate(IObjectWrapper delegate) {
        this.delegate = Preconditions.checkNotNull(delegate);
    }
    public final IObjectWrapper getDelegate() {
        return delegate;
    }
}
