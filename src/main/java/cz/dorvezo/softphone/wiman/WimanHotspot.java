package cz.dorvezo.softphone.wiman;

import cz.dorvezo.softphone.wifimap.Hotspot;

/**
 * A hotspot of the Wiman database.
 */
public class WimanHotspot extends Hotspot {
    /**
     * Id of the venue's Facebook page, or null.
     */
    public final String facebookId;

    public WimanHotspot(String name, String ssid, int protection, int category, double latitude, double longitude,
                        String facebookId) {
        super(name, ssid, protection, category, latitude, longitude);
        this.facebookId = facebookId;
    }
}
