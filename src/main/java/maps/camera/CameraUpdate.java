package maps.camera;

import common.Checks;

import dynamic.WrappedObject;

/**
 * Immutable wrapper around a delegate object; the constructor is package-private so instances come
 * from CameraUpdateFactory.
 */
public final class CameraUpdate {
    private final WrappedObject delegate;
    CameraUpdate(WrappedObject delegate) {
        // Rejects null at construction, so getDelegate never returns null.
        this.delegate = (WrappedObject) Checks.checkNotNull(delegate);
    }
    public final WrappedObject getDelegate() {
        return delegate;
    }
}
