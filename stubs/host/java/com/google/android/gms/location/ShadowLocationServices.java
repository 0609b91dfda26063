// Stands in for the Play services location service (the host has no Play services app): the
// clients LocationServices hands out. The settings check succeeds; requested updates deliver the
// Android LocationManager's fixes (a run sets them with ShadowLocationManager.simulateLocation) on
// the given looper until they are removed. Other client members throw.
package com.google.android.gms.location;

import android.app.Activity;
import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocationServices.class)
public class ShadowLocationServices {

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return client(FusedLocationProviderClient.class, activity);
    }

    @Implementation
    protected static SettingsClient getSettingsClient(Activity activity) {
        return client(SettingsClient.class, activity);
    }

    private static <T> T client(Class<T> type, Context context) {
        LocationManager manager = context.getSystemService(LocationManager.class);
        Map<LocationCallback, LocationListener> listeners = new HashMap<>();
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "checkLocationSettings":
                    return Tasks.forResult(new LocationSettingsResponse(new LocationSettingsResult(Status.RESULT_SUCCESS, null)));
                case "requestLocationUpdates":
                    if (args.length == 3 && args[1] instanceof LocationCallback) {
                        // A repeated request with the same callback replaces the earlier one.
                        LocationListener listener = listeners.computeIfAbsent((LocationCallback) args[1], callback ->
                                location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location))));
                        // The passive provider gets every provider's fixes.
                        manager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, listener, (Looper) args[2]);
                        return Tasks.forResult(null);
                    }
                    break;
                case "removeLocationUpdates":
                    if (args[0] instanceof LocationCallback) {
                        LocationListener listener = listeners.remove(args[0]);
                        if (listener != null)
                            manager.removeUpdates(listener);
                        return Tasks.forResult(null);
                    }
            }
            throw new UnsupportedOperationException(method.toString());
        }));
    }
}
