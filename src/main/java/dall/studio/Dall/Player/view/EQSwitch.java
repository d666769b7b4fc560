/*
 * Makes an image view checkable by adding state_checked to its drawable state, so a state-list
 * drawable switches image with the checked flag.
 */
package dall.studio.Dall.Player.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * On/off button under an equalizer bar; its drawable follows the checked state.
 */
public class EQSwitch extends AppCompatImageView implements Checkable {
    private static final int[] CHECKED_STATE = {android.R.attr.state_checked};
    private boolean checked;

    public EQSwitch(Context context) {
        super(context);
    }

    public EQSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EQSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            // Only a real change refreshes, which rebuilds the state through onCreateDrawableState
            // below.
            refreshDrawableState();
        }
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved for state_checked; mergeDrawableStates writes into that spare
        // space and would have no room without it.
        final int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(state, CHECKED_STATE);
        }
        return state;
    }
}
