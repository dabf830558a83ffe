/*
 * Stand-in for the network's DNS-SD service announcements, which Android's NsdManager hears (part
 * of the host, as the camera is): each StandInNas running in this process announces its web
 * service, _http._tcp, under its host name, on the loopback address and its port; with none
 * running nothing is found. A Robolectric shadow of the NsdManager calls that the search page
 * makes: discoverServices reports each running stand-in found, resolveService gives its address
 * and port (or fails once it has stopped), each as a later callback on the main looper. The rest,
 * stopping a discovery included, is Robolectric's own ShadowNsdManager.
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

import java.net.InetAddress;

@Implements(NsdManager.class)
public class StandInNsd extends ShadowNsdManager {
    private static final String WEB_SERVICE = "_http._tcp";

    @Implementation
    @Override
    protected void discoverServices(String serviceType, int protocolType, NsdManager.DiscoveryListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        super.discoverServices(serviceType, protocolType, null, main::post, listener);
        if (!serviceType.startsWith(WEB_SERVICE)) {
            return;
        }
        for (StandInNas nas : StandInNas.RUNNING) {
            NsdServiceInfo found = new NsdServiceInfo();
            found.setServiceName(StandInNas.hostname());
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
        for (StandInNas nas : StandInNas.RUNNING) {
            if (StandInNas.hostname().equals(serviceInfo.getServiceName())) {
                NsdServiceInfo resolved = new NsdServiceInfo();
                resolved.setServiceName(serviceInfo.getServiceName());
                resolved.setServiceType(serviceInfo.getServiceType());
                resolved.setHost(InetAddress.getLoopbackAddress());
                resolved.setPort(nas.getPort());
                main.post(() -> listener.onServiceResolved(resolved));
                return;
            }
        }
        main.post(() -> listener.onResolveFailed(serviceInfo, NsdManager.FAILURE_INTERNAL_ERROR));
    }
}
