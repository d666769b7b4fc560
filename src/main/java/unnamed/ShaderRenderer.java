/*
 * Draws a visualizer onto a TextureView's surface with a plain Canvas. The surface and its size
 * come from the TextureView callbacks; the FFT processor, the waveform source and the rendering
 * flag come from setters. Each of these calls render, which draws one frame only when rendering is
 * on and a sized surface exists. render and the surface callbacks are synchronized on this object,
 * so the surface cannot be released in the middle of a frame.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

/**
 * Draws the visualizer on a TextureView: spectrum bars from the FFT data and the waveform line
 * over them, redrawn whenever new data arrives while rendering is on.
 */
public class ShaderRenderer implements TextureView.SurfaceTextureListener {
    /**
     * Caps the number of spectrum bars at size / 4.
     */
    private final int size;
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Surface surface;
    private int width;
    private int height;
    /**
     * Volatile so that a pause or resume made on one thread is seen by render on another.
     */
    private volatile boolean rendering;
    private FftProcessor processor;
    private ByteSource source;

    public ShaderRenderer(int size) {
        this.size = size;
        barPaint.setColor(Color.argb(160, 255, 255, 255));
        wavePaint.setColor(Color.WHITE);
        wavePaint.setStrokeWidth(3f);
    }

    public void resumeRendering() {
        rendering = true;
        render();
    }

    public void pauseRendering() {
        rendering = false;
    }

    public void setProcessor(FftProcessor processor) {
        this.processor = processor;
        render();
    }

    public void setDataSource(ByteSource source) {
        this.source = source;
        render();
    }

    @Override
    public synchronized void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        // Each texture is wrapped in a new Surface, which is released in
        // onSurfaceTextureDestroyed.
        surface = new Surface(texture);
        this.width = width;
        this.height = height;
        render();
    }

    @Override
    public synchronized void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public synchronized boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (surface != null) {
            surface.release();
            surface = null;
        }
        // Returning true lets the TextureView release the texture right away, since render draws
        // nothing once surface is null.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }

    private synchronized void render() {
        if (!rendering || surface == null || width <= 0 || height <= 0) {
            return;
        }
        Canvas canvas = null;
        try {
            canvas = surface.lockCanvas(null);
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            final FftProcessor fft = processor;
            if (fft != null && fft.bins() > 1) {
                // Bin 0 is skipped, so there are at most bins() - 1 bars, capped at size / 4 and
                // never fewer than 1. For example, size 64 with 33 bins gives min(32, 16) = 16
                // bars.
                final int bars = Math.min(fft.bins() - 1, Math.max(size / 4, 1));
                final float barWidth = (float) width / bars;
                for (int i = 0; i < bars; i++) {
                    // A magnitude of 128 fills the full height; 64 gives level 0.5, a bar from
                    // mid-height to the bottom, and larger values clamp at 1.
                    final float level = Math.min(fft.magnitude(i + 1) / 128f, 1f);
                    // The right edge stops 1 pixel short, leaving a gap between neighbouring bars.
                    canvas.drawRect(i * barWidth, height * (1f - level), (i + 1) * barWidth - 1f, height, barPaint);
                }
            }
            final ByteSource wave = source;
            if (wave != null && wave.data.length > 1) {
                final float step = (float) width / (wave.data.length - 1);
                for (int i = 1; i < wave.data.length; i++) {
                    // Bytes are read unsigned (0 to 255) and mapped from top to bottom, so 0 lies
                    // on the top edge and 255 on the bottom.
                    final float y0 = height * ((wave.data[i - 1] & 0xff) / 255f);
                    final float y1 = height * ((wave.data[i] & 0xff) / 255f);
                    canvas.drawLine((i - 1) * step, y0, i * step, y1, wavePaint);
                }
            }
        } catch (Throwable error) {
            // Drawing errors are only logged; the finally block still posts a locked canvas, so
            // the surface is not left locked.
            Logger2.logError(error);
        } finally {
            if (canvas != null) {
                surface.unlockCanvasAndPost(canvas);
            }
        }
    }
}
