package cz.dorvezo.softphone.wifimap;

/**
 * A source of the hotspots the map shows.
 */
public interface WifiMapProvider {
    /**
     * What fetch returns: answered, data being downloaded, data being processed.
     */
    int READY = 0, LOADING = 1, PROCESSING = 3;

    interface Results {
        void onResults(Hotspot[] hotspots);
    }

    interface DownloadProgress {
        void onProgress(long bytes);
    }

    interface Processing {
        void onProcessing();
    }

    /**
     * Looks for the hotspots inside the four corners, given in order around the quadrilateral. The
     * callbacks run on the main thread; of the fetches made before the data is ready, the latest is
     * answered.
     */
    int fetch(double lat1, double lng1, double lat2, double lng2, double lat3, double lng3, double lat4, double lng4,
              Results results, DownloadProgress progress, Processing processing);

    /**
     * Stops the work; no callback runs after it.
     */
    void interrupt();
}
