// Stand-in for the Maps SDK's BitmapDescriptorFactory initialisation: holds the descriptor factory delegate.
package mapsmodel;

public final class DescriptorFactory {
    public static Object factory;

    public static void setFactory(Object delegate) {
        factory = delegate;
    }
}
