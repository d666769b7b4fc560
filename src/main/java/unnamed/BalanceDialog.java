/*
 * Abstract dialog for picking left and right sound balance as percentages from 0 to 100, which
 * hands the chosen pair to the subclass's onBalanceChosen when OK is pressed. The constructor
 * loads starting values from the default shared preferences (100 each when absent) and wires the
 * buttons. onCreate inflates the layout, binds two seek bars and their labels, and shows the
 * current values. The seek bars write into leftBalance and rightBalance, and updateViews pushes
 * those fields back to the views. Nothing here saves the values; that is left to the subclass.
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

public abstract class BalanceDialog extends TitledDialog {

    public int leftBalance;
    public int rightBalance;

    public SeekBar leftSeekBar;
    public SeekBar rightSeekBar;
    public TextView leftLabel;
    public TextView rightLabel;

    public BalanceDialog(Context context) {
        super(context);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        this.leftBalance = prefs.getInt("leftBalance", 100);
        this.rightBalance = prefs.getInt("rightBalance", 100);

        setButton(DialogInterface.BUTTON_POSITIVE, context.getText(StringRes.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onBalanceChosen(leftBalance, rightBalance);
            }
        });
        // The button is registered with a null listener so that it exists. Its real handler is
        // attached in onShow, because getButton only returns the button once the dialog is shown.
        setButton(DialogInterface.BUTTON_NEUTRAL, context.getText(StringRes.default_value), (DialogInterface.OnClickListener) null);
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Setting the button view's own click listener replaces the dialog's button
                // handling. Default therefore resets both values to 100 and refreshes the views
                // without closing the dialog.
                getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        leftBalance = 100;
                        rightBalance = 100;
                        updateViews(leftBalance, rightBalance);
                    }
                });
            }
        });
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(StringRes.cancel), (DialogInterface.OnClickListener) null);
    }

    /**
     * Called from OK with the values last set by the seek bars or by Default. Cancel has no
     * listener and never calls this.
     */
    public abstract void onBalanceChosen(int leftBalance, int rightBalance);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTitle(getContext().getString(StringRes.sound_balance));

        View contentView = LayoutInflater.from(getContext()).inflate(LayoutIds.balance, null, false);
        setView(contentView);

        leftSeekBar = (SeekBar) contentView.findViewById(ViewIds.seekLeft);
        rightSeekBar = (SeekBar) contentView.findViewById(ViewIds.seekRight);
        leftLabel = (TextView) contentView.findViewById(ViewIds.textLeft);
        rightLabel = (TextView) contentView.findViewById(ViewIds.textRight);

        leftSeekBar.setMax(100);
        rightSeekBar.setMax(100);

        if (ThemeUtils2.isCustomThemeEnabled(getContext())) {
            ThemeTints.tintSeekBar(leftSeekBar);
            ThemeTints.tintSeekBar(rightSeekBar);
        }

        updateViews(leftBalance, rightBalance);

        leftSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update the fields. The setProgress calls in updateViews also
                // fire this callback, but with fromUser false, so they are ignored.
                if (fromUser) {
                    leftBalance = progress;
                    leftLabel.setText(leftBalance + "%");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        rightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    rightBalance = progress;
                    rightLabel.setText(rightBalance + "%");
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

    @SuppressLint("SetTextI18n")
    public final void updateViews(int leftBalance, int rightBalance) {
        leftSeekBar.setProgress(leftBalance);
        rightSeekBar.setProgress(rightBalance);
        leftLabel.setText(leftBalance + "%");
        rightLabel.setText(rightBalance + "%");
    }

}
