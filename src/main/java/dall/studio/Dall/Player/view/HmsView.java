/*
 * Shows a time as three digit views, found by id once inflation finishes: one hours digit and two
 * minutes digits. onFinishInflate looks them up and pads each one, and setTime then writes decimal
 * text into whichever of them exist; a view that is absent is skipped.
 */
package dall.studio.Dall.Player.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import unnamed.ViewIds;

public class HmsView
        extends LinearLayout {
    public HmsTextView hoursOnes;
    public HmsTextView minutesTens;
    public HmsTextView minutesOnes;

    public HmsView(Context context) {
        this(context, null);
    }

    public HmsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // The lookup happens here and not in the constructor because child views exist only after
        // inflation has finished.
        this.hoursOnes = ((HmsTextView) findViewById(ViewIds.hours_ones));
        this.minutesTens = ((HmsTextView) findViewById(ViewIds.minutes_tens));
        this.minutesOnes = ((HmsTextView) findViewById(ViewIds.minutes_ones));
        if (this.hoursOnes != null) {
            this.hoursOnes.applyPadding();
        }
        if (this.minutesTens != null) {
            this.minutesTens.applyPadding();
        }
        if (this.minutesOnes != null) {
            this.minutesOnes.applyPadding();
        }
    }

    @SuppressLint({"DefaultLocale"})
    public void setTime(int hourValue, int minuteTensValue, int minuteOnesValue) {
        if (this.hoursOnes != null) {
            this.hoursOnes.setText(String.format("%d", Integer.valueOf(hourValue)));
        }
        if (this.minutesTens != null) {
            this.minutesTens.setText(String.format("%d", Integer.valueOf(minuteTensValue)));
        }
        if (this.minutesOnes != null) {
            this.minutesOnes.setText(String.format("%d", Integer.valueOf(minuteOnesValue)));
        }
    }
}
