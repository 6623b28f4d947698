package cz.dorvezo.softphone.wifimap;

/**
 * A Wi-Fi network at a venue.
 */
public class Hotspot {
    public final String name;
    public final String ssid;
    /**
     * 0 unknown, 1 open, 2 and 3 password protected.
     */
    public final int protection;
    /**
     * The venue: 0 other, 1 restaurant, 2 hotel, 3 store, 4 cafe.
     */
    public final int category;
    public final double latitude;
    public final double longitude;

    public Hotspot(String name, String ssid, int protection, int category, double latitude, double longitude) {
        this.name = name;
        this.ssid = ssid;
        this.protection = protection;
        this.category = category;
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
