// Stand-in for the Maps SDK's creator loader, which fetches the creator from Play services. Here no
// Play services app is installed: the creator is the one set in `creator`, and without it the
// services count as missing.
package mapsinternal;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

public final class CreatorLoader {
    public static MapsCreator creator;

    public static MapsCreator getCreator(Context context) throws GooglePlayServicesNotAvailableException {
        if (creator == null) {
            throw new GooglePlayServicesNotAvailableException(ConnectionResult.SERVICE_MISSING);
        }
        return creator;
    }
}
