package unnamed;

/**
 * A window of visualizer FFT bytes (real and imaginary parts in pairs), copied on creation, with
 * the magnitude of each frequency bin.
 */
public class FftProcessor {
    public final byte[] data;

    public FftProcessor(byte[] bytes, int offset, int length) {
        data = new byte[length];
        System.arraycopy(bytes, offset, data, 0, length);
    }

    /**
     * Magnitude of bin k, 0..~181.
     */
    public float magnitude(int k) {
        final int re = data[2 * k];
        final int im = 2 * k + 1 < data.length ? data[2 * k + 1] : 0;
        return (float) Math.hypot(re, im);
    }

    public int bins() {
        return data.length / 2;
    }
}
