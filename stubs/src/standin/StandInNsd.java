/*
 * Stand-in for the network's DNS-SD service announcements, which Android's NsdManager hears (part
 * of the host, as the camera is): each StandInNas running in this process announces its web
 * service, _http._tcp, under its host name, on its address and port; with none
 * running nothing is found. A Robolectric shadow of the NsdManager calls that the search page
 * makes: discoverServices reports each running stand-in found, resolveService gives its address
 * and port (or fails once it has stopped), each as a later callback on the main looper. As the
 * system does, it runs one resolve at a time and fails another asked for meanwhile as already
 * active; and as DNS-SD renames a service name already taken, stand-ins after the first (by port)
 * are announced as "StandInNAS (2)" and on. The rest, stopping a discovery included, is
 * Robolectric's own ShadowNsdManager.
 * Tests use it with @Config(shadows = StandInNsd.class).
 */
package standin;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNsdManager;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

@Implements(NsdManager.class)
public class StandInNsd extends ShadowNsdManager {
    private static final String WEB_SERVICE = "_http._tcp";
    private boolean resolving;

    /** The running stand-ins by the service name each is announced under. */
    private static Map<String, StandInNas> announced() {
        Map<String, StandInNas> named = new LinkedHashMap<>();
        StandInNas.RUNNING.stream().sorted(Comparator.comparingInt(StandInNas::getPort)).forEach(nas ->
                named.put(named.isEmpty() ? StandInNas.hostname() : StandInNas.hostname() + " (" + (named.size() + 1) + ")", nas));
        return named;
    }

    @Implementation
    @Override
    protected void discoverServices(String serviceType, int protocolType, NsdManager.DiscoveryListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        super.discoverServices(serviceType, protocolType, null, main::post, listener);
        if (!serviceType.startsWith(WEB_SERVICE)) {
            return;
        }
        for (String name : announced().keySet()) {
            NsdServiceInfo found = new NsdServiceInfo();
            found.setServiceName(name);
            found.setServiceType(serviceType);
            main.post(() -> {
                if (getDiscoveryListenerServiceType(listener) != null) {
                    listener.onServiceFound(found);
                }
            });
        }
    }

    @Implementation
    @Override
    protected void resolveService(NsdServiceInfo serviceInfo, NsdManager.ResolveListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        if (resolving) {
            main.post(() -> listener.onResolveFailed(serviceInfo, NsdManager.FAILURE_ALREADY_ACTIVE));
            return;
        }
        resolving = true;
        StandInNas nas = announced().get(serviceInfo.getServiceName());
        if (nas != null) {
            NsdServiceInfo resolved = new NsdServiceInfo();
            resolved.setServiceName(serviceInfo.getServiceName());
            resolved.setServiceType(serviceInfo.getServiceType());
            resolved.setHost(nas.front.getInetAddress());
            resolved.setPort(nas.getPort());
            main.post(() -> {
                resolving = false;
                listener.onServiceResolved(resolved);
            });
            return;
        }
        main.post(() -> {
            resolving = false;
            listener.onResolveFailed(serviceInfo, NsdManager.FAILURE_INTERNAL_ERROR);
        });
    }
}
