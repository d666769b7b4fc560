/*
 * Keypad that builds a number from up to three digits, entered right to left like a calculator
 * display. Each key press shifts the digits up, the delete key shifts them down, and a long press
 * on delete clears them. Each change redraws the HmsView, shows or hides the delete button, and
 * reports getTime to the listener. Keys are found in the inflated layout in onFinishInflate and
 * tagged with their digit.
 */
package dall.studio.Dall.Player.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import unnamed.AttrRes;
import unnamed.DrawableRes;
import unnamed.LayoutIds;
import unnamed.AppUtils;
import unnamed.ViewIds;

public class HmsPicker extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {
    public ImageButton delete;

    public OnTimeChangedListener onTimeChangedListener;

    public interface OnTimeChangedListener {
        void onTimeChanged(int time);
    }

    public int maxDigits = 3;
    public HmsView display;
    public final Button[] numberButtons = new Button[10];
    /**
     * digits[0] is the last digit entered, and digitCount is the index of the highest filled slot,
     * or -1 when empty.
     */
    public int[] digits = new int[maxDigits];
    public int digitCount = -1;

    /**
     * Ignores a leading zero and any digit after the third. Example: entering 1, 3, 0 leaves
     * digits {0, 3, 1} with digitCount 2.
     */
    public final void pushDigit(int digit) {
        if (digit == 0 && getTime() == 0) {
            return;
        }
        if (digitCount < maxDigits - 1) {
            for (int i = digitCount; i >= 0; i--) {
                digits[i + 1] = digits[i];
            }
            digitCount++;
            digits[0] = digit;
        }
    }

    public HmsPicker(Context context) {
        this(context, null);
    }

    public HmsPicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(LayoutIds.timer_picker, this);
    }

    /**
     * Number keys carry their digit as a tag; a key without a tag counts only if it is the delete
     * button. Deleting shifts the digits down one slot and zeroes the top filled slot, so {0, 3,
     * 1} becomes {3, 1, 0}.
     */
    public void handleKey(View button) {
        Integer i = (Integer) button.getTag(ViewIds.numbers_key);
        if (i != null) {
            pushDigit(i);
        } else if (button == delete) {
            if (digitCount >= 0) {
                for (int i1 = 0; i1 < digitCount; i1++) {
                    digits[i1] = digits[i1 + 1];
                }
                digits[digitCount] = 0;
                digitCount--;
            }
        }
        updateDisplay();
        updateDeleteVisibility();
        notifyTimeChanged();
    }

    public final void notifyTimeChanged() {
        if (onTimeChangedListener != null) {
            onTimeChangedListener.onTimeChanged(getTime());
        }
    }

    public void clearDigits() {
        for (int i = 0; i < maxDigits; i++) {
            digits[i] = 0;
        }
        digitCount = -1;
        updateDisplay();
        updateDeleteVisibility();
        notifyTimeChanged();
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        View k;
        k = findViewById(ViewIds.first);
        View k2 = findViewById(ViewIds.second);
        View k3 = findViewById(ViewIds.third);
        View k4 = findViewById(ViewIds.fourth);

        display = findViewById(ViewIds.hms_text);
        delete = findViewById(ViewIds.delete);
        delete.setOnClickListener(this);
        delete.setOnLongClickListener(this);

        Drawable deleteDrawable = getResources().getDrawable(DrawableRes.ic_delete).mutate();
        deleteDrawable.setColorFilter(AppUtils.getThemeAttrValue(getContext(), AttrRes.textPrimary), PorterDuff.Mode.SRC_ATOP);
        delete.setImageDrawable(deleteDrawable);

        // Rows one to three hold keys 1 to 9 from left to right. The fourth row uses only its
        // middle key, for 0, and disables its side keys.
        numberButtons[1]  = k.findViewById(ViewIds.key_left);
        numberButtons[2]  = k.findViewById(ViewIds.key_middle);
        numberButtons[3]  = k.findViewById(ViewIds.key_right);
        numberButtons[4]  = k2.findViewById(ViewIds.key_left);
        numberButtons[5]  = k2.findViewById(ViewIds.key_middle);
        numberButtons[6]  = k2.findViewById(ViewIds.key_right);
        numberButtons[7]  = k3.findViewById(ViewIds.key_left);
        numberButtons[8]  = k3.findViewById(ViewIds.key_middle);
        numberButtons[9]  = k3.findViewById(ViewIds.key_right);
        numberButtons[0]  = k4.findViewById(ViewIds.key_middle);
        ((Button) k4.findViewById(ViewIds.key_left)).setEnabled(false);
        ((Button) k4.findViewById(ViewIds.key_right)).setEnabled(false);

        for (int i = 0; i < 10; i++) {
            numberButtons[i].setOnClickListener(this);
            numberButtons[i].setText(String.format("%d", i));
            // handleKey reads this tag to tell digit keys from the delete button.
            numberButtons[i].setTag(ViewIds.numbers_key, i);
        }

        updateDisplay();
        updateDeleteVisibility();
    }

    public void updateDeleteVisibility() {
        boolean displayDeleteButton = (digitCount != -1);
        if (delete != null) {
            delete.setVisibility(displayDeleteButton ? VISIBLE : INVISIBLE);
        }
    }

    public void updateDisplay() {
        // Indices 2, 1, 0 run from the first digit entered to the last.
        display.setTime(digits[2], digits[1], digits[0]);
    }

    public int getTime() {
        // The top digit is weighted 60 and the others 10 and 1, so {0, 3, 1} gives 1 * 60 + 3 * 10
        // + 0 = 90.
        return digits[2] * 60 + digits[1] * 10 + digits[0];
    }

    @Override
    public void onClick(View v) {
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        handleKey(v);
        updateDeleteVisibility();
    }

    @Override
    public boolean onLongClick(View v) {
        v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        // Only the delete key consumes a long press, and it clears every digit.
        if (v == delete) {
            clearDigits();
            return true;
        }
        return false;
    }

    public void setOnValueChangedListener(OnTimeChangedListener onTimeChangedListener) {
        this.onTimeChangedListener = onTimeChangedListener;
    }
}
