// Stand-in for the Maps SDK's Polyline, which wraps the remote polyline delegate.
package mapsmodel;

public final class Polyline {
    public final Object delegate;

    /**
     * Accepts null, unlike the Maps SDK's Polyline, which rejects it.
     */
    public Polyline(Object delegate) {
        this.delegate = delegate;
    }
}
