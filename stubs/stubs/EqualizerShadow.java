/*
 * Stand-in for the device's equalizer effect behind android.media.audiofx.Equalizer, which Robolectric leaves with
 * five bands at 0 Hz, a 0 dB level range and no presets. This one answers as a phone's stock effect does: five bands
 * centred at 60 Hz, 230 Hz, 910 Hz, 3.6 kHz and 14 kHz, levels from -1500 to 1500 mB, and the ten presets Normal,
 * Classical, Dance, Flat, Folk, Heavy Metal, Hip Hop, Jazz, Pop and Rock. The band levels the app sets are kept (the
 * effect shadow stores every parameter set), and usePreset sets the bands to that preset's levels. Use it with
 * {@code @Config(shadows = EqualizerShadow.class)}.
 */
package stubs;

import android.media.audiofx.Equalizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

@Implements(Equalizer.class)
public class EqualizerShadow extends ShadowEqualizer {

    /** Band centres in millihertz. */
    private static final int[] CENTRES = { 60000, 230000, 910000, 3600000, 14000000 };
    private static final String[] PRESETS = { "Normal", "Classical", "Dance", "Flat", "Folk", "Heavy Metal", "Hip Hop",
            "Jazz", "Pop", "Rock" };
    /** Each preset's band levels in millibels. */
    private static final short[][] LEVELS = { { 300, 0, 0, 0, 300 }, { 500, 300, -200, 400, 400 },
            { 600, 0, 200, 400, 100 }, { 0, 0, 0, 0, 0 }, { 300, 0, 0, 200, -100 }, { 400, 100, 900, 300, 0 },
            { 500, 300, 0, 100, 300 }, { 400, 200, -200, 200, 500 }, { -100, 200, 500, 100, -200 },
            { 500, 300, -100, 300, 500 } };

    @Override
    protected Optional<ByteBuffer> getDefaultParameter(final ByteBuffer key) {
        final ByteBuffer param = key.duplicate().order(ByteOrder.nativeOrder());
        final ByteBuffer value = ByteBuffer.allocate(Equalizer.PARAM_STRING_SIZE_MAX).order(ByteOrder.nativeOrder());
        switch (param.getInt(0)) {
            case Equalizer.PARAM_LEVEL_RANGE: value.putShort((short) -1500).putShort((short) 1500); break;
            case Equalizer.PARAM_CENTER_FREQ: value.putInt(CENTRES[param.getInt(4)]); break;
            case Equalizer.PARAM_BAND_LEVEL: value.putShort((short) 0); break;
            case Equalizer.PARAM_GET_NUM_OF_PRESETS: value.putShort((short) PRESETS.length); break;
            case Equalizer.PARAM_GET_PRESET_NAME:
                value.put(PRESETS[param.getInt(4)].getBytes(StandardCharsets.ISO_8859_1)).put((byte) 0);
                break;
            default: return super.getDefaultParameter(key);
        }
        value.flip();
        return Optional.of(value);
    }

    /** A preset chosen sets each band to the preset's level, as the effect does. */
    @Implementation
    @Override
    protected int native_setParameter(final int psize, final byte[] param, final int vsize, final byte[] value) {
        if (ByteBuffer.wrap(param).order(ByteOrder.nativeOrder()).getInt(0) == Equalizer.PARAM_CURRENT_PRESET) {
            final short[] levels = LEVELS[ByteBuffer.wrap(value).order(ByteOrder.nativeOrder()).getShort(0)];
            for (int band = 0; band < levels.length; band++) {
                super.native_setParameter(8, ByteBuffer.allocate(8).order(ByteOrder.nativeOrder())
                        .putInt(Equalizer.PARAM_BAND_LEVEL).putInt(band).array(), 2,
                        ByteBuffer.allocate(2).order(ByteOrder.nativeOrder()).putShort(levels[band]).array());
            }
        }
        return super.native_setParameter(psize, param, vsize, value);
    }
}
