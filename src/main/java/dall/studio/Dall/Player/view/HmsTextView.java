/*
 * TextView with font padding turned off and negative top and bottom padding sized from the text
 * size, which crops the font's spare space. The crop is smaller for the bold sans-serif typefaces
 * it checks.
 */
package dall.studio.Dall.Player.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class HmsTextView extends AppCompatTextView {
    public static final Typeface sansSerifBold = Typeface.create("sans-serif", Typeface.BOLD);
    public static final Typeface condensedSansSerifBold = Typeface.create("sans-serif-condensed", Typeface.BOLD);

    public int paddingRight = 0;

    public HmsTextView(Context context) {
        this(context, null);
    }

    public HmsTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HmsTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setIncludeFontPadding(false);
        updatePadding();
    }

    /**
     * Uses 0.328 of the text size on top and 0.25 below, or 0.208 on both sides for the bold
     * typefaces. Example: text size 100 px gives padding -32 and -25, or -20 and -20 when bold,
     * since the cast truncates toward zero. Runs only from the constructor and setPaddingRight, so
     * a later change of text size or typeface needs another call.
     */
    public void updatePadding() {
        float paddingTopMult = 0.328f;
        float paddingBottomMult = 0.250f;

        if (getPaint().getTypeface() != null && getPaint().getTypeface().equals(Typeface.DEFAULT_BOLD)) {
            paddingTopMult = 0.208f;
            paddingBottomMult = paddingTopMult;
        }

        if (getTypeface() != null && getTypeface().equals(sansSerifBold)) {
            paddingTopMult = 0.208f;
            paddingBottomMult = paddingTopMult;
        }

        if (getTypeface() != null && getTypeface().equals(condensedSansSerifBold)) {
            paddingTopMult = 0.208f;
            paddingBottomMult = paddingTopMult;
        }

        setPadding(0, (int) (-paddingTopMult * getTextSize()), paddingRight, (int) (-paddingBottomMult * getTextSize()));
    }

    /**
     * Always applies the bold multiplier, whatever the typeface.
     */
    public void applyPadding() {
        float paddingTopMult = 0.208f;
        float paddingBottomMult = paddingTopMult;
        setPadding(0, (int) (-paddingTopMult * getTextSize()), paddingRight, (int) (-paddingBottomMult * getTextSize()));
    }

    /**
     * Stores the right padding, which updatePadding reuses on every call.
     */
    public void setPaddingRight(int paddingRight) {
        this.paddingRight = paddingRight;
        updatePadding();
    }
}
