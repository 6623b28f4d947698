package cz.dorvezo.softphone.wifimap;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the encoded polyline format of the Directions service: each point is its latitude and
 * longitude in 1e-5 degrees, as the difference from the previous point; each difference is shifted
 * left by one (inverted when negative) and written in 5-bit chunks, lowest first, each chunk plus
 * 63 as a character, with 0x20 set on all chunks but the last.
 */
public class OverviewPolyLineDecoder {
    public static List<LatLng> decodePolyline(String encoded) {
        List<LatLng> points = new ArrayList<>();
        int[] index = {0};
        int latitude = 0, longitude = 0;
        while (index[0] < encoded.length()) {
            latitude += next(encoded, index);
            longitude += next(encoded, index);
            points.add(new LatLng(latitude / 1e5, longitude / 1e5));
        }
        return points;
    }

    /**
     * Reads one difference at index[0] and moves index[0] past it.
     */
    private static int next(String encoded, int[] index) {
        int value = 0, shift = 0, chunk;
        do {
            chunk = encoded.charAt(index[0]++) - 63;
            value |= (chunk & 0x1f) << shift;
            shift += 5;
        } while (chunk >= 0x20);
        return (value & 1) != 0 ? ~(value >> 1) : value >> 1;
    }
}
