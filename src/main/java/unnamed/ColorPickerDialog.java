/*
 * A dialog where the user picks a color either on a wheel with saturation and value bars or by
 * typing a hex code of up to six digits, with the two inputs kept in step. Subclasses receive the
 * chosen color through onColorSelected when OK is pressed. setInitialColor, setDialogTitle and
 * applyStyle only take effect if they are called before the dialog is first created, because
 * onCreate reads those fields once while building the view. The updatingFromText flag stops the
 * wheel's change callback from rewriting the text while the text is what moves the wheel.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.larswerkman.holocolorpicker.ValueBar;

public abstract class ColorPickerDialog extends TitledDialog {
    
    public EditText hexInput;
    public ColorPicker picker;
    /**
     * Set only while afterTextChanged pushes a parsed color into the picker. For example, while
     * the user has typed "F0" the picker moves to #0000F0, and without this flag onColorChanged
     * would replace the text with "0000F0" as the user types.
     */
    public boolean updatingFromText = false;
    public String dialogTitle;
    public int initialColor = -16711681;
    /**
     * The color the neutral button resets the picker to. It is read when the button is clicked, so
     * changing it after the dialog is shown still takes effect.
     */
    public int defaultColor = -16711681;
    public int textColor = -1;
    public int disabledTextColor = -1;
    public int enabledTextColor = -1;
    public int backgroundColor = -1;
    public boolean dimWhenDisabled = false;

    public void setDialogTitle(String title) {
        dialogTitle = title;
    }

    public void setDefaultColor(int color) {
        defaultColor = color;
    }

    /**
     * Returns without doing anything when no button is given. Otherwise it sets the enabled state
     * and gives the button matching visual cues.
     */
    public void setButtonEnabled(Button button, boolean enabled) {
        if (button == null) {
            return;
        }
        button.setEnabled(enabled);
        if (enabled) {
            button.setTextColor(enabledTextColor);
            button.setAlpha(1.0f);
        } else {
            button.setTextColor(disabledTextColor);
            // A disabled button uses the disabled text color and alpha 0.26 when dimWhenDisabled
            // is set, and 0.3 otherwise. Enabling the button restores full opacity.
            button.setAlpha(dimWhenDisabled ? 0.26f : 0.3f);
        }
    }

    public void setInitialColor(int color) {
        initialColor = color;
    }

    /**
     * Parameters in order: whether disabled buttons are dimmed further, the text color for the
     * title, hex field and splitter, the disabled button text color, the enabled button text and
     * field tint color, and the window background color.
     */
    public void applyStyle(boolean bl, int n, int n2, int n3, int n4) {
        dimWhenDisabled = bl;
        textColor = n;
        disabledTextColor = n2;
        enabledTextColor = n3;
        backgroundColor = n4;
    }

    @Override
    public void show() {
        // The buttons are fetched only after super.show(), and each one is null-checked before its
        // text color is set.
        super.show();
        Button pos = getButton(-1);
        if (pos != null) {
            pos.setTextColor(enabledTextColor);
        }
        Button neg = getButton(-2);
        if (neg != null) {
            neg.setTextColor(enabledTextColor);
        }
        Button neutral = getButton(-3);
        if (neutral != null) {
            neutral.setTextColor(enabledTextColor);
        }
    }

    public abstract void onColorSelected(int color);

    public ColorPickerDialog(Context context) {
        super(context);
        // The OK handler pads the current hex text to six digits and parses it, so "ABC" becomes
        // "#000ABC". The OK button is disabled while the field is empty.
        setButton(-1, context.getText(StringRes.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dInterface, int which) {
                int color = Color.parseColor(padHex(hexInput.getText().toString()));
                ColorPickerDialog.this.onColorSelected(color);
            }
        });
        setButton(-2, context.getText(StringRes.cancel), (DialogInterface.OnClickListener)null);
        // The neutral button gets no dialog listener here; its click handling is attached to the
        // button view in onShow.
        setButton(-3, context.getText(StringRes.default_value), (DialogInterface.OnClickListener)null);
        setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The listener is set on the button view itself after the dialog is shown, so
                // pressing it resets the picker to defaultColor without going through the dialog's
                // standard button handling, which would close the dialog.
                ColorPickerDialog.this.getButton(-3).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        ColorPickerDialog.this.picker.setColor(defaultColor);
                    }
                });
            }

        });
        this.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                try {
                    // Clears the OK listener when the dialog is dismissed. Any failure is logged
                    // rather than thrown out of the dismiss callback.
                    ColorPickerDialog.this.setButton(-1, ColorPickerDialog.this.getContext().getText(StringRes.ok), (DialogInterface.OnClickListener)null);
                }
                catch (Throwable throwable) {
                    Logger2.logError(throwable);
                }
            }

        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        final View content = LayoutInflater.from(this.getContext()).inflate(LayoutIds.color_picker, null, false);
        this.setView(content);
        this.picker = (ColorPicker)content.findViewById(ViewIds.picker);
        SaturationBar saturationBar = (SaturationBar)content.findViewById(ViewIds.saturationbar);
        ValueBar valueBar = (ValueBar)content.findViewById(ViewIds.valuebar);
        this.picker.addSaturationBar(saturationBar);
        this.picker.addValueBar(valueBar);
        // The picker starts at initialColor and also shows it as the old center color, so the user
        // can compare the original color with the new choice.
        this.picker.setColor(this.initialColor);
        this.picker.setOldCenterColor(this.initialColor);
        this.picker.setShowOldCenterColor(true);
        this.hexInput = (EditText)content.findViewById(ViewIds.color);
        // The text is filled before the text watcher is added below, so this first setText does
        // not run afterTextChanged.
        this.hexInput.setText(this.toHexString(this.picker.getColor()));
        this.picker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {

            @Override
            public void onColorChanged(int n) {
                if (!updatingFromText) {
                    hexInput.setText(toHexString(n));
                }
            }

        });
        // Filters run in order: upper-case the input, cap it at six characters, then check
        // characters. Because AllCaps runs first, lower-case letters reach the last filter as
        // upper case. That filter returns "" to drop the whole insertion if any character is not a
        // digit or A to F, and returns null to keep the insertion as it is.
        this.hexInput.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(6), new InputFilter(){

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                int len;
                source = source.subSequence(start, end);
                if ((len = ((CharSequence)source).length()) > 0) {
                    for (int i = 0; i < len; ++i) {
                        char c = ((CharSequence)source).charAt(i);
                        if (Character.isDigit(c) || c >= 'A' && c <= 'F') continue;
                        return "";
                    }
                }
                return null;
            }
        }});
        this.hexInput.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String hex = s.toString();
                // Empty text disables OK and leaves the picker where it is. Any other text is
                // padded and parsed, so "FF" becomes #0000FF.
                if (hex.length() == 0) {
                    ColorPickerDialog.this.setButtonEnabled(ColorPickerDialog.this.getButton(-1), false);
                } else {
                    ColorPickerDialog.this.setButtonEnabled(ColorPickerDialog.this.getButton(-1), true);
                    int c = Color.parseColor(padHex(hex));
                    // The picker is only updated when the parsed color differs from its current
                    // color, which avoids a redundant set when the text already matches the wheel.
                    if (c != ColorPickerDialog.this.picker.getColor()) {
                        ColorPickerDialog.this.updatingFromText = true;
                        ColorPickerDialog.this.picker.setColor(c);
                        ColorPickerDialog.this.updatingFromText = false;
                    }
                }
            }
        });
        TextView titleText = (TextView)content.findViewById(ViewIds.textTitle);
        // An empty or null title leaves the layout's own title text in place.
        if (!TextUtils.isEmpty(this.dialogTitle)) {
            titleText.setText(this.dialogTitle);
        }
        super.onCreate(savedInstanceState);
        // The window can be null, so the background is only applied when a window exists.
        if (this.getWindow() != null) {
            this.getWindow().setBackgroundDrawable(new ColorDrawable(this.backgroundColor));
        }
        titleText.setTextColor(this.textColor);
        this.hexInput.setTextColor(this.textColor);
        ((TextView)content.findViewById(ViewIds.splitter)).setTextColor(this.textColor);
        ThemeTints.tintEditTextWithColor(this.hexInput, this.enabledTextColor);
        // Focus goes to the wheel rather than the hex field.
        this.picker.requestFocus();
    }

    public final String toHexString(int color) {
        // Masks off the alpha byte and formats the remaining 24 bits as six upper-case hex digits,
        // so 0x8012AB34 gives "12AB34".
        return String.format("%06X", 0xFFFFFF & color);
    }

    /**
     * Left-pads the text with zeros to six characters and adds '#', the form Color.parseColor
     * expects, so "A" gives "#00000A". Longer input is not trimmed, but the length filter keeps
     * the field to six characters.
     */
    public final String padHex(String hex) {
        int n;
        for (n = hex.length(); n < 6; ++n) {
            hex = "0" + hex;
        }
        return "#" + hex;
    }
}
