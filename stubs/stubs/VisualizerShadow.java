/*
 * Stand-in for the device's audio visualizer behind android.media.audiofx.Visualizer, whose static capture limits
 * Robolectric leaves unanswered (a null capture size range, a capture rate of 0). This one answers as a phone does:
 * capture sizes from 128 to 1024 samples and a capture rate of up to 20000 mHz; the rest is Robolectric's
 * ShadowVisualizer. Use it with {@code @Config(shadows = VisualizerShadow.class)}.
 */
package stubs;

import android.media.audiofx.Visualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

@Implements(Visualizer.class)
public class VisualizerShadow extends ShadowVisualizer {

    @Implementation
    protected static int[] getCaptureSizeRange() {
        return new int[] { 128, 1024 };
    }

    @Implementation
    protected static int getMaxCaptureRate() {
        return 20000;
    }
}
