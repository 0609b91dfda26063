// Stands in for the Play services app being installed and up to date: the served shadow of
// GoogleApiAvailability (org.robolectric:shadows-playservices) answering SUCCESS in every run.
package host;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.gms.common.ShadowGoogleApiAvailability;

@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailabilityPresent extends ShadowGoogleApiAvailability {

    public ShadowGoogleApiAvailabilityPresent() {
        setIsGooglePlayServicesAvailable(ConnectionResult.SUCCESS);
    }

    /** The libraries ask with a minimum version; the installed one meets it. */
    @Implementation
    public int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return isGooglePlayServicesAvailable(context);
    }
}
