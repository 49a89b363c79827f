// Stand-in for media3 DefaultBandwidthMeter network listener (R8-renamed); compile-only.
package bandwidth;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class NetworkChangeListener {
    public Estimator estimator;

    public static class Estimator {
        public int networkType;
        public boolean resetOnTypeChange;
        public String countryCode;
        public Context context;
        public long bitrateEstimate;
        public int streamCount;
        public long sampleStartMs;
        public long sampleBytes;
        public long totalBytes;
        public long totalElapsedMs;
        public Percentile percentile;

        /**
         * Always 0 here; DefaultBandwidthMeter looks up a default estimate for the network type
         * and country.
         */
        public long initialBitrate(int networkType) {
            return 0L;
        }

        public void notifySample(int elapsedMs, long bytes, long bitrate) {
        }
    }

    public static class Percentile {
        public final List<Object> samples = new ArrayList<>();
        public int sortOrder;
        public int nextIndex;
        public int totalWeight;
    }
}
