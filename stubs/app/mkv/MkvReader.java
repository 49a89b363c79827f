// Stand-in for media3 MatroskaExtractor fields (R8-renamed); compile-only.
package app.mkv;

import android.util.SparseArray;

import app.extractor.CryptoSettings;
import app.extractor.MediaInput;

public class MkvReader {
    public VarintParser varintParser;
    public SparseArray<Track> tracks;
    public Buffer seekIdBuffer;
    public Buffer scratch;
    public Buffer blockAdditionalData;
    public int[] blockSampleSizes;
    public int blockState;
    public int blockTrackNumber;
    public int blockTrackNumberLength;
    public long blockDurationUs;
    public int blockSampleCount;
    public int blockSampleIndex;
    public long blockTimeUs;
    public int blockFlags;
    public int blockAdditionalId;
    public boolean blockHasReferenceBlock;
    public long clusterTimecodeUs;
    public long timecodeScale;
    public long discardPaddingNs;
    public int seekEntryId;
    public long seekEntryPosition;
    public long segmentContentPosition;
    public LongList cueTimesUs;
    public LongList cueClusterPositions;
    public boolean seenClusterPositionForCuePoint;
    public Track currentTrack;

    public void readScratch(MediaInput input, int requiredLength) {
    }

    /**
     * Always 0 here; MatroskaExtractor scales the timecode by timecodeScale into microseconds.
     */
    public long scaleTimecodeToUs(long timecode) {
        return 0L;
    }

    /**
     * Reads and writes nothing and returns 0; the real method writes the sample to the track
     * output and returns a byte count.
     */
    public int writeSampleData(MediaInput input, Track track, int size, boolean isBlockGroup) {
        return 0;
    }

    public void commitSampleToOutput(Track track, long timeUs, int flags, int size, int offset) {
    }

    public void assertInTrackEntry(int id) {
    }

    public void assertInCues(int id) {
    }

    public static class VarintParser {
        public int lastLength;

        /**
         * Returns 0 without reading and leaves lastLength alone, unlike media3's VarintReader.
         */
        public long readUnsignedVarint(MediaInput input, boolean allowEndOfInput, boolean removeLengthMask, int maximumAllowedLength) {
            return 0L;
        }
    }

    public static class Buffer {
        public byte[] data = new byte[0];

        public void reset(int limit) {
        }

        public void setPosition(int position) {
        }

        public long readUnsignedInt() {
            return 0L;
        }
    }

    public static class LongList {
        public void add(long value) {
        }
    }

    public static class Track {
        public Object output;
        public int type;
        public String codecId;
        public int number;
        public int blockAddIdType;
        public int maxBlockAdditionId;
        public byte[] dolbyVisionConfigBytes;
        public byte[] sampleStrippedBytes;
        public byte[] codecPrivate;
        public byte[] projectionData;
        public CryptoSettings cryptoSettings;
        public int stereoMode;
        public int colorRange;
        public int colorTransfer;
        public int colorSpace;
        public boolean hasColorInfo;
        public int bitsPerChannel;
        public int maxContentLuminance;
        public int maxFrameAverageLuminance;
        public int audioBitDepth;
        public int width;
        public int height;
        public int displayWidth;
        public int displayHeight;
        public int displayUnit;
        public boolean flagDefault;
        public boolean flagForced;
        public int projectionType;
        public long codecDelayNs;
        public long seekPreRollNs;
        public int channelCount;
        public int defaultSampleDurationNs;
    }
}
