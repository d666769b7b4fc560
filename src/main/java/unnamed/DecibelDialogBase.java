/*
 * Shows a titled dialog with a seek bar for choosing a gain in tenths of a decibel. The
 * constructor fixes the range and the starting value and wires the OK button. onCreate inflates
 * the seek layout, maps the range onto the seek bar starting from zero, and keeps decibel and the
 * current label in step while the user drags. Subclasses only implement onDecibelChosen.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * Picks a gain in tenths of a decibel between min and max (the seek layout); OK hands it to
 * onDecibelChosen, Cancel passes nothing on.
 */
public abstract class DecibelDialogBase extends TitledDialog {
    public final int titleRes;
    public final int min;
    public final int max;
    /**
     * The current choice in tenths of a decibel. It starts as the value passed in and is what the
     * OK button reports.
     */
    public int decibel;
    public TextView currentText;

    public DecibelDialogBase(Context context, int titleRes, int current, int min, int max) {
        super(context);
        this.titleRes = titleRes;
        this.min = min;
        this.max = max;
        this.decibel = current;
        setButton(DialogInterface.BUTTON_POSITIVE, context.getText(StringRes.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onDecibelChosen(decibel);
            }
        });
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(StringRes.cancel), (DialogInterface.OnClickListener) null);
    }

    public abstract void onDecibelChosen(int decibel);

    public static String formatDecibel(int decibel) {
        // Divides by ten to show one decimal in the default locale. For example, -35 gives -3.5
        // dB, with a comma as the decimal separator in some locales.
        return String.format(Locale.getDefault(), "%.1f dB", decibel / 10f);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTitle(getContext().getString(titleRes));
        View rootView = LayoutInflater.from(getContext()).inflate(LayoutIds.seek, null, false);
        setView(rootView);
        SeekBar seekBar = rootView.findViewById(ViewIds.seek);
        // SeekBar progress starts at 0, so the range is shifted by min. With min -150 and max 150,
        // the bar's max is 300 and a value of 20 sits at progress 170.
        seekBar.setMax(max - min);
        seekBar.setProgress(decibel - min);
        ((TextView) rootView.findViewById(ViewIds.min)).setText(formatDecibel(min));
        ((TextView) rootView.findViewById(ViewIds.max)).setText(formatDecibel(max));
        currentText = rootView.findViewById(ViewIds.current);
        currentText.setText(formatDecibel(decibel));
        if (ThemeUtils2.isCustomThemeEnabled(getContext())) {
            ThemeTints.tintSeekBar(seekBar);
            currentText.setTextColor(ThemeUtils2.getAccentColor(getContext()));
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Undoes the shift by min: progress 170 with min -150 gives 20. Only changes
                    // made by the user update the value.
                    decibel = progress + min;
                    currentText.setText(formatDecibel(decibel));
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
}
