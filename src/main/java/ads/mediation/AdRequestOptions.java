/*
 * Read-only access to an ad request's targeting inputs, such as test mode, gender, birthday,
 * keywords, location and child-directed treatment, for adapters to consult.
 */
package ads.mediation;

import android.location.Location;

import java.util.Date;
import java.util.Set;

public abstract interface AdRequestOptions {
    public abstract boolean isTesting();
    public abstract int getGender();
    public abstract Date getBirthday();
    public abstract Set getKeywords();
    public abstract Location getLocation();
    public abstract int getTagForChildDirectedTreatment();
    public abstract boolean isDesignedForFamilies();
}
