/*
 * Serves only requestLocationUpdates with a callback and a looper, and removeLocationUpdates; any
 * other method, even equals, hashCode and toString, throws, unlike the real client.
 */
package location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' fused location provider, which the device's Play services
 * give and which can't be had here: a Robolectric shadow of LocationServices whose client hands
 * requestLocationUpdates on to Android's LocationManager (GPS provider, the request's interval)
 * and passes each fix to the callback, until removeLocationUpdates takes the callback back. Fixes
 * come from ShadowLocationManager.simulateLocation, as from a phone's GPS. Registered in
 * src/test/resources/robolectric.properties.
 */
@Implements(LocationServices.class)
public class ShadowLocationServices {

    @Implementation
    @SuppressWarnings("deprecation")
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Map<LocationCallback, LocationListener> listeners = new HashMap<>();
        return (FusedLocationProviderClient) Proxy.newProxyInstance(
                FusedLocationProviderClient.class.getClassLoader(),
                new Class<?>[] {FusedLocationProviderClient.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("removeLocationUpdates") && args[0] instanceof LocationCallback) {
                        manager.removeUpdates(listeners.remove(args[0]));
                        return Tasks.forResult(null);
                    }
                    if (!method.getName().equals("requestLocationUpdates") || args.length != 3
                            || !(args[1] instanceof LocationCallback)) {
                        throw new UnsupportedOperationException(method.toString());
                    }
                    LocationCallback callback = (LocationCallback) args[1];
                    LocationListener listener = location ->
                            callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                    listeners.put(callback, listener);
                    // Only the request's interval is used, on the GPS provider with no minimum
                    // distance; the priority and other request settings are ignored, unlike the
                    // real client.
                    manager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            ((LocationRequest) args[0]).getInterval(), 0, listener, (Looper) args[2]);
                    return Tasks.forResult(null);
                });
    }
}
