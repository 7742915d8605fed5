// Stand-in for the Maps SDK's Marker, which wraps the remote marker delegate.
package mapsmodel;

import mapsmodelinternal.MarkerDelegate;

public final class Marker {
    public final MarkerDelegate delegate;

    /**
     * Accepts null, unlike the Maps SDK's Marker, which rejects it.
     */
    public Marker(MarkerDelegate delegate) {
        this.delegate = delegate;
    }
}
