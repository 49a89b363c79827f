// Stand-in for media3's SimpleDecoder; it only keeps its buffers (no decode thread).
package decoder;

public abstract class SimpleDecoder {
    public final DecoderInputBuffer[] availableInputBuffers;
    public final DecoderOutputBuffer[] availableOutputBuffers;

    public SimpleDecoder(DecoderInputBuffer[] inputBuffers, DecoderOutputBuffer[] outputBuffers) {
        this.availableInputBuffers = inputBuffers;
        this.availableOutputBuffers = outputBuffers;
    }

    public abstract DecoderInputBuffer createInputBuffer();

    public abstract DecoderOutputBuffer createOutputBuffer();

    public abstract DecoderException createUnexpectedDecodeException(Throwable error);

    public abstract DecoderException decode(DecoderInputBuffer inputBuffer, DecoderOutputBuffer outputBuffer, boolean reset);

    /** Public because its caller (the output buffer) lives in another package. */
    public void releaseOutputBuffer(DecoderOutputBuffer outputBuffer) {
        outputBuffer.clear();
    }
}
