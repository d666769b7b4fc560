/*
 * Dialog for the sleep timer that either shows the time left on a running timer or lets the user
 * pick a new one. The constructor chooses the mode once from getSleepRemainingMillis and stores it
 * in timerActive. onCreate shows the matching content, and the positive button then either stops
 * the timer or sets it. While a timer is running, updateRunnable refreshes the remaining-time text
 * every 500 ms until the dialog is dismissed.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import dall.studio.Dall.Player.MusicActivity;
import dall.studio.Dall.Player.view.HmsPicker;

/**
 * This class displays the dialog window for the sleep timer.
 */
public class SleepTimerDialog extends TitledDialog {
    public final MusicController timer;
    public final boolean timerActive;
    public TextView remainingTimeView;
    public HmsPicker timerPicker;
    public CheckBox playLastCheck;
    public final Handler handler = new Handler();

    /**
     * The runnable reposts itself on every run, so it loops until the dismiss listener removes it.
     */
    public Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            // The view stays null until onCreate assigns it.
            if(remainingTimeView != null) {
                remainingTimeView.setText(formatRemainingTime());
            }
            handler.postDelayed(this, 500);
        }
    };

    @SuppressLint("DefaultLocale")
    public final String formatRemainingTime() {
        // With no controller the text reads 0:00:00.
        long rt = timer == null ? 0 : timer.getSleepRemainingMillis();

        // Format is "h:mm:ss", hours do not wrap.
        rt /= 1000;
        // Example: 3723000 ms gives 3723 s, shown as 1:02:03. 90000 s is 25 h and is shown as
        // 25:00:00.
        long seconds = rt % 60;
        long minutes = (rt / 60) % 60;
        long hours = rt / 3600;
        return String.format("%d:%02d:%02d", hours, minutes, seconds);
    }

    public SleepTimerDialog(final MusicActivity context) {
        super(context);
        // The controller may be null. timerActive is true only when it is not, so the stop button
        // can use it without a check.
        this.timer = context.getPlayerService();

        // Cancel is always shown; the positive button depends on whether a timer is running.
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(StringRes.cancel), (DialogInterface.OnClickListener) null);
        // A remaining time of 0 or more selects running mode. A negative value, or no controller,
        // selects set-timer mode.
        timerActive = timer != null && timer.getSleepRemainingMillis() >= 0;
        if(timerActive) {
            setButton(DialogInterface.BUTTON_POSITIVE, context.getString(StringRes.stop), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Sets the timer to -1, the value this dialog uses to stop it, then shows the
                    // cancel message.
                    timer.setSleepTimer(-1, false);
                    Toast.makeText(getContext(), getContext().getString(StringRes.sleep_timer_cancel), Toast.LENGTH_LONG)
                            .show();
                }
            });
            // Only running mode posts updateRunnable, so only that mode needs this listener.
            // Without it the runnable would keep reposting after the dialog closes.
            setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    handler.removeCallbacks(updateRunnable);
                }
            });
        } else {
            setButton(DialogInterface.BUTTON_POSITIVE, context.getString(StringRes.set), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // A timer cannot be set without a controller.
                    if(timer == null) {
                        return;
                    }
                    // The picker value is passed as minutes, along with the play-last checkbox
                    // state. The toast's plural text uses the same minute count.
                    int timerMinutes = timerPicker.getTime();
                    timer.setSleepTimer(timerMinutes, playLastCheck.isChecked());
                    Toast.makeText(getContext(),
                            PluralStrings.sleepTimerText(getContext().getResources(), timerMinutes), Toast.LENGTH_LONG)
                            .show();
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTitle(StringRes.sleep_timer);
        View v = LayoutInflater.from(getContext()).inflate(LayoutIds.timer_dialog, null, false);
        timerPicker = (HmsPicker) v.findViewById(ViewIds.timer_picker);
        playLastCheck = (CheckBox) v.findViewById(ViewIds.play_last);
        remainingTimeView = (TextView) v.findViewById(ViewIds.remaining_time);

        if (ThemeUtils2.isCustomThemeEnabled(getContext())) {
            ThemeTints.tintCheckBox(playLastCheck);
        }
        View remainingContent = v.findViewById(ViewIds.remaining_content);
        View timerContent = v.findViewById(ViewIds.timer_content);
        // Only one of the two content areas is visible, chosen by the mode fixed in the
        // constructor.
        if(timerActive) {
            timerContent.setVisibility(View.GONE);
            remainingContent.setVisibility(View.VISIBLE);
            remainingTimeView.setText(formatRemainingTime());

            // The first refresh runs after 100 ms, and updateRunnable repeats every 500 ms after
            // that.
            handler.postDelayed(updateRunnable, 100);
        } else {
            remainingContent.setVisibility(View.GONE);
            timerContent.setVisibility(View.VISIBLE);

            timerPicker.setOnValueChangedListener(new HmsPicker.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(int value) {
                    // The button is styled as enabled only for a value above 0, so a time of 0
                    // never looks settable.
                    AppUtils.setButtonEnabledStyle(SleepTimerDialog.this.getButton(DialogInterface.BUTTON_POSITIVE), value > 0);
                }
            });
        }
        setDialogView(v);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // In set mode the positive button starts styled as disabled. The picker listener enables
        // it once the value is above 0.
        if(!timerActive) {
            AppUtils.setButtonEnabledStyle(this.getButton(DialogInterface.BUTTON_POSITIVE), false);
        }
    }
}
