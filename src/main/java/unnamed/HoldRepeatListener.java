/*
 * Turns a press-and-hold into repeated onRepeat calls. ACTION_DOWN resets the count and schedules
 * the repeater on a main-looper Handler, the repeater reschedules itself every repeatInterval ms,
 * and up, cancel or outside removes it. Returning false leaves the touch event to the view, so its
 * own handling still runs.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

/**
 * While a button is held, calls onRepeat after an initial delay and then at a fixed interval,
 * counting the calls from 1, until the button is released.
 */
public abstract class HoldRepeatListener implements View.OnTouchListener {
    private final int initialDelay;
    private final int repeatInterval;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int count;
    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            // The first call gets 1; with initialDelay 500 and repeatInterval 100, calls come at
            // about 500, 600 and 700 ms with counts 1, 2 and 3.
            count++;
            onRepeat(count);
            handler.postDelayed(this, repeatInterval);
        }
    };

    public HoldRepeatListener(int initialDelay, int repeatInterval) {
        this.initialDelay = initialDelay;
        this.repeatInterval = repeatInterval;
    }

    public abstract void onRepeat(int count);

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                count = 0;
                // Removing first keeps a second DOWN without an UP from leaving two repeaters
                // running.
                handler.removeCallbacks(repeater);
                handler.postDelayed(repeater, initialDelay);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                handler.removeCallbacks(repeater);
                break;
            default:
                break;
        }
        return false;
    }
}
