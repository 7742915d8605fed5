// Stand-in for the Maps SDK's remote marker interface (IMarkerDelegate); type only.
package mapsmodelinternal;

public interface MarkerDelegate {
}
