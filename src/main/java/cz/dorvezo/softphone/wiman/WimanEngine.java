package cz.dorvezo.softphone.wiman;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.softphone.wifimap.Hotspot;
import cz.dorvezo.softphone.wifimap.WifiMapProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The hotspots of the Wiman database: the first fetch has it downloaded and processed on a
 * background thread.
 */
public class WimanEngine implements WifiMapProvider {
    /**
     * Address of the database: a line for each hotspot with name, SSID, protection, category,
     * latitude, longitude and Facebook page id (or nothing), tab-separated; # starts a comment.
     */
    public static String DATABASE_URL = "https://wiman.example/hotspots.tsv";
    private static final Log LOG = new Log(WimanEngine.class);

    private Thread mThread;
    private volatile boolean mInterrupted;
    private boolean mProcessing;
    private List<WimanHotspot> mHotspots;
    /**
     * The latest fetch made before the hotspots were there; it is made again when they are.
     */
    private Runnable mPending;
    private DownloadProgress mProgress;
    private Processing mOnProcessing;

    @Override
    public int fetch(double lat1, double lng1, double lat2, double lng2, double lat3, double lng3, double lat4, double lng4,
                     Results results, DownloadProgress progress, Processing processing) {
        if (mHotspots == null) {
            mPending = () -> fetch(lat1, lng1, lat2, lng2, lat3, lng3, lat4, lng4, results, progress, processing);
            mProgress = progress;
            mOnProcessing = processing;
            if (mThread == null) {
                mThread = new Thread(this::load, "WimanEngine");
                mThread.start();
            }
            return mProcessing ? PROCESSING : LOADING;
        }
        double[] corners = {lat1, lng1, lat2, lng2, lat3, lng3, lat4, lng4};
        List<Hotspot> inside = new ArrayList<>();
        for (WimanHotspot hotspot : mHotspots) {
            if (contains(corners, hotspot.latitude, hotspot.longitude)) {
                inside.add(hotspot);
            }
        }
        Hotspot[] answer = inside.toArray(new Hotspot[0]);
        post(() -> results.onResults(answer));
        return READY;
    }

    @Override
    public void interrupt() {
        mInterrupted = true;
    }

    /**
     * Even-odd rule: a ray from the point towards growing longitude crosses the edges of the
     * quadrilateral an odd number of times when the point is inside.
     *
     * @param corners latitude and longitude of each corner, in order around the quadrilateral.
     */
    private static boolean contains(double[] corners, double latitude, double longitude) {
        boolean inside = false;
        for (int i = 0, j = 6; i < 8; j = i, i += 2) {
            double lat1 = corners[i], lng1 = corners[i + 1], lat2 = corners[j], lng2 = corners[j + 1];
            if ((lat1 > latitude) != (lat2 > latitude)
                    && longitude < lng1 + (latitude - lat1) * (lng2 - lng1) / (lat2 - lat1)) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * The background thread's work; what it finds reaches the main thread through post.
     */
    private void load() {
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try (InputStream in = new URL(DATABASE_URL).openStream()) {
                byte[] buffer = new byte[4096];
                for (int n; !mInterrupted && (n = in.read(buffer)) > 0; ) {
                    data.write(buffer, 0, n);
                    long bytes = data.size();
                    post(() -> mProgress.onProgress(bytes));
                }
            }
            post(() -> {
                mProcessing = true;
                mOnProcessing.onProcessing();
            });
            List<WimanHotspot> hotspots = new ArrayList<>();
            for (String line : data.toString("UTF-8").split("\n")) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\t", -1);
                hotspots.add(new WimanHotspot(f[0], f[1], Integer.parseInt(f[2]), Integer.parseInt(f[3]),
                        Double.parseDouble(f[4]), Double.parseDouble(f[5]), f[6].isEmpty() ? null : f[6]));
            }
            post(() -> {
                mHotspots = hotspots;
                mProcessing = false;
                mPending.run();
            });
        } catch (IOException e) {
            LOG.warning("The hotspot database could not be downloaded: %s", e);
            // The next fetch tries again.
            post(() -> mThread = null);
        }
    }

    private void post(Runnable runnable) {
        AndroidUtil.handler.post(() -> {
            if (!mInterrupted) {
                runnable.run();
            }
        });
    }
}
