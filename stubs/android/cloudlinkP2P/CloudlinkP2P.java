package cloudlinkP2P;

/**
 * Stand-in for the native cloud-link P2P library (not available here). It reaches no cloud
 * service: every lookup answers that no relay is available, so the login falls back to the NAS's
 * direct addresses.
 */
public class CloudlinkP2P {

    /**
     * The library answers a JSON object with "device", "geo_info" and "network" sections; with no
     * relay there are none.
     */
    public static String cloudlink_p2p_get_cloud_info(String deviceName, String accessToken) {
        return "{}";
    }
}
