package unnamed;

/**
 * A window of visualizer waveform bytes (unsigned 8-bit samples), copied on creation.
 */
public class ByteSource {
    public final byte[] data;

    public ByteSource(byte[] bytes, int offset, int length) {
        data = new byte[length];
        System.arraycopy(bytes, offset, data, 0, length);
    }
}
