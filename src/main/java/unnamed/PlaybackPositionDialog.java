/*
 * Lets the user pick a whole number of minutes between 3 and 60 on a seek bar, starting from the
 * stored "playbackPosition" preference or 10. The constructor sets up the buttons, and onCreate
 * builds the view, so seekBar and positionText exist only after onCreate. The seek bar, the
 * neutral reset and the OK button all read or write the shared position field. OK hands position
 * to the subclass through onPositionSaved; this class itself does not write the preference back.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public abstract class PlaybackPositionDialog extends TitledDialog {

    public abstract void onPositionSaved(int position);

    /**
     * Minutes, kept between 3 and 60; the seek bar shows it offset by 3, so position 10 is
     * progress 7.
     */
    public int position;
    public TextView positionText;
    public SeekBar seekBar;

    public PlaybackPositionDialog(Context context) {
        super(context);
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        position = defaultPreferences.getInt("playbackPosition", 10);
        setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                onPositionSaved(position);
            }

        });
        // No listener is given here; the reset handler is attached to the button view in onShow,
        // once the button exists.
        setButton(DialogInterface.BUTTON_NEUTRAL, context.getText(R.string.default_value), (DialogInterface.OnClickListener) null);
        setOnShowListener(new DialogInterface.OnShowListener() {

            public void onShow(DialogInterface dialog) {
                // A View listener on the shown button replaces the dialog's own click handling, so
                // pressing it resets the value without closing the dialog.
                getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        position = 10;
                        // The bar and text are updated directly because the seek listener ignores
                        // changes that do not come from the user.
                        seekBar.setProgress(position - 3);
                        positionText.setText(getContext().getString(
                                                 R.string.save_position_desc, position));
                    }
                });
            }
        });
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.cancel), (DialogInterface.OnClickListener) null);
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onCreate(Bundle icicle) {
        setTitle(getContext().getString(R.string.save_position));
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.seek, null, false);
        setView(rootView);
        seekBar = rootView.findViewById(R.id.seek);
        // Progress 0 to 57 maps to 3 to 60 minutes; for example, progress 57 gives position 60.
        seekBar.setMax(60 - 3);
        seekBar.setProgress(position - 3);
        ((TextView) rootView.findViewById(R.id.min)).setText(formatMinutes(3));
        ((TextView) rootView.findViewById(R.id.max)).setText(formatMinutes(60));
        positionText = rootView.findViewById(R.id.current);
        positionText.setText(getContext().getString(R.string.save_position_desc, position));
        if (ThemeUtils2.isCustomThemeEnabled(getContext())) {
            ThemeTints.tintSeekBar(seekBar);
            positionText.setTextColor(ThemeUtils2.getAccentColor(getContext()));
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags change position; programmatic setProgress calls, such as the
                // initial setup and the reset, leave it as already set.
                if (fromUser) {
                    position = progress + 3;
                    positionText.setText(getContext().getString(R.string.save_position_desc, position));
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        super.onCreate(icicle);
    }

    public final String formatMinutes(int num) {
        String mins = getContext().getString(R.string.minutes_num, num);
        return mins;
    }
}
