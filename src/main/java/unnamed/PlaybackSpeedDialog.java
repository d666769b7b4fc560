/*
 * Dialog for choosing playback speed and pitch, each from 0.5 to 3.0, starting from the values
 * stored in default shared preferences under "speed" and "pitch". The constructor loads those
 * values and wires the OK, reset and cancel buttons; onCreate inflates the layout, places both
 * seek bars and keeps the fields in step with user drags. The fields speed and pitch are the state
 * shared by the seek bars, the reset button and OK. OK hands the pair to the subclass only when it
 * differs from what is stored; nothing here writes the preferences.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.DecimalFormat;

public abstract class PlaybackSpeedDialog extends TitledDialog {
    /**
     * Created on first use by formatValue and then shared by every dialog.
     */
    public static DecimalFormat pitchFormat;
    public SeekBar speedSeekBar;
    public SeekBar pitchSeekBar;
    public TextView speedText;
    public TextView pitchText;
    public float speed;
    public float pitch;

    public PlaybackSpeedDialog(Context context) {
        super(context);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        speed = pref.getFloat("speed", 1.0F);
        pitch = pref.getFloat("pitch", 1.0F);

        setButton(BUTTON_POSITIVE, context.getText(Strings.ok), (dialog, which) -> {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(PlaybackSpeedDialog.this.getContext());
            // Compares with the stored values by exact float equality, so pressing OK without
            // moving either bar fires no callback.
            if (speed != preferences.getFloat("speed", 1.0F)
                    || pitch != preferences.getFloat("pitch", 1.0F)) {
                onSpeedPitchChanged(speed, pitch);
            }

        });
        setButton(BUTTON_NEUTRAL, context.getText(Strings.default_value), (OnClickListener) null);
        // The reset listener is attached once the dialog is shown, with a null listener passed
        // above, so pressing reset replaces the dialog's own button handling and leaves the dialog
        // open.
        setOnShowListener(dialog ->
                getButton(BUTTON_NEUTRAL).setOnClickListener(view -> {
                    speed = 1.0F;
                    // Inverse of the drag mapping: (1.0 − 0.5) × 20 gives progress 10.
                    speedSeekBar.setProgress((int) ((speed - 0.5F) * 20.0F));
                    speedText.setText(AppUtils.formatRatio(speed));
                    pitch = 1.0F;
                    pitchSeekBar.setProgress((int) ((pitch - 0.5F) * 20.0F));
                    pitchText.setText(formatValue(pitch));
                }));
        setButton(BUTTON_NEGATIVE, context.getText(Strings.cancel), (OnClickListener) null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTitle(getContext().getString(Strings.speed));
        View view = LayoutInflater.from(getContext()).inflate(Layouts.speed, null, false);
        setDialogView(view);

        // seek bar steps of 0.05 starting at 0.5
        speedSeekBar = view.findViewById(ViewIds.seek);
        // A maximum of 50 gives 51 positions, and 0.5 + 50/20 reaches 3.0; speed 1.25, for
        // example, maps to progress 15.
        speedSeekBar.setMax(50);
        speedSeekBar.setProgress((int) ((speed - 0.5F) * 20.0F));
        pitchSeekBar = view.findViewById(ViewIds.pitch_seek);
        pitchSeekBar.setMax(50);
        pitchSeekBar.setProgress((int) ((pitch - 0.5F) * 20.0F));

        TextView minPlayText = view.findViewById(ViewIds.min);
        TextView maxPlayText = view.findViewById(ViewIds.max);
        minPlayText.setText(AppUtils.formatRatio(0.5F));
        maxPlayText.setText(AppUtils.formatRatio(3.0F));

        TextView minPitchText = view.findViewById(ViewIds.pitch_min);
        TextView maxPitchText = view.findViewById(ViewIds.pitch_max);
        minPitchText.setText(formatValue(0.5F));
        maxPitchText.setText(formatValue(3.0F));

        speedText = view.findViewById(ViewIds.current);
        speedText.setText(AppUtils.formatRatio(speed));
        pitchText = view.findViewById(ViewIds.pitch);
        pitchText.setText(formatValue(pitch));

        if (ThemeUtils2.isCustomThemeEnabled(getContext())) {
            ThemeTints.tintSeekBar(speedSeekBar);
            ThemeTints.tintSeekBar(pitchSeekBar);
            speedText.setTextColor(ThemeUtils2.getAccentColor(getContext()));
            pitchText.setTextColor(ThemeUtils2.getAccentColor(getContext()));
        }

        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Only user drags update the field, because the setProgress calls in onCreate
                    // and reset already set it; progress 25 gives 0.5 + 25/20 = 1.75.
                    speed = 0.5F + (float) progress / 20.0F;
                    speedText.setText(AppUtils.formatRatio(speed));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        pitchSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    pitch = 0.5F + (float) progress / 20.0F;
                    pitchText.setText(formatValue(pitch));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        super.onCreate(savedInstanceState);
    }

    /**
     * Called only from OK, with both current values, when either differs from the stored one.
     */
    public abstract void onSpeedPitchChanged(float speedChanged, float pitchChanged);

    /**
     * Two fixed decimals, so 1.5 prints as "1.50"; speed labels use AppUtils.formatRatio instead.
     */
    public static String formatValue(float value) {
        if (pitchFormat == null) {
            pitchFormat = new DecimalFormat("0.00");
        }

        return pitchFormat.format(value);
    }
}
