/*
 * Lets the user pick a crossfade time in 500 ms steps from 500 to 15000 ms. It starts from the
 * value saved in default shared preferences, or 5000 if none is saved, and keeps the working value
 * in crossFadeTime as the seek bar moves. That value reaches the abstract onCrossFadeConfirmed
 * only when the positive button is pressed, and subclasses decide what to do with it. The neutral
 * button resets the value to 5000 without closing the dialog.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public abstract class CrossfadeDialog extends TitledDialog {

    public SeekBar seekBar;
    public TextView currentText;
    public int crossFadeTime;

    public CrossfadeDialog(Context context) {
        super(context);
        // A saved value outside 500 to 15000 gives a progress outside 0 to 29, and SeekBar clamps
        // such a progress to its range.
        crossFadeTime = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("crossFadeTime", 5000);
        setButton(BUTTON_POSITIVE, context.getText(StringIds.ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onCrossFadeConfirmed(crossFadeTime);
            }
        });
        // The null listener is only a placeholder. The real handler is set on the Button view in
        // onShow, so a neutral click resets the value and leaves the dialog open.
        setButton(BUTTON_NEUTRAL, context.getText(StringIds.default_value), (OnClickListener) null);
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // getButton returns the button only once the dialog has been created, which is why
                // this wiring waits for onShow.
                getButton(BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        crossFadeTime = 5000;
                        // 5000 ms maps back to progress 9 (5000 / 500 - 1). A progress set from
                        // code arrives with fromUser false, so the seek bar listener does not
                        // overwrite crossFadeTime.
                        seekBar.setProgress(crossFadeTime / 500 - 1);
                        currentText.setText(crossFadeTime + "ms");
                    }
                });
            }
        });
        // Cancel only dismisses, so onCrossFadeConfirmed is never called and the saved preference
        // is not passed on.
        setButton(BUTTON_NEGATIVE, context.getText(StringIds.cancel), (OnClickListener) null);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTitle(getContext().getString(StringIds.crossfade));
        View view = LayoutInflater.from(getContext()).inflate(LayoutIds.seek, null, false);
        setView(view);
        seekBar = view.findViewById(ViewIds.seek);
        // 30 steps of 500 ms each, from 500 ms to 15000 ms
        seekBar.setMax(29);
        // This uses the same mapping as the reset: for example, 3000 ms gives progress 5.
        seekBar.setProgress(crossFadeTime / 500 - 1);
        TextView min = view.findViewById(ViewIds.min);
        min.setText("500ms");
        TextView max = view.findViewById(ViewIds.max);
        max.setText("15000ms");
        currentText = view.findViewById(ViewIds.current);
        currentText.setText(crossFadeTime + "ms");
        // The tint and accent text colour are applied only when the custom theme is on; otherwise
        // the layout's own colours stay.
        if (ThemeUtils2.isCustomThemeEnabled(getContext())){
            ThemeTints.tintSeekBar(seekBar);
            currentText.setTextColor(ThemeUtils2.getAccentColor(getContext()));
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser){
                    // This is the inverse mapping: progress 0 gives 500 ms and progress 29 gives
                    // 15000 ms.
                    crossFadeTime = (progress + 1) * 500;
                    currentText.setText(crossFadeTime + "ms");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Nothing
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Nothing
            }
        });
        super.onCreate(savedInstanceState);
    }

    /**
     * Receives the time in ms, normally a multiple of 500 from 500 to 15000. An off-grid saved
     * value is passed through unchanged if the user never moves the seek bar.
     */
    public abstract void onCrossFadeConfirmed(int crossFadeTime);
}
