/*
 * Dialog that shows a message above an EditText prefilled with initialText and controls the
 * enabled state of its positive button. A TextWatcher calls updateConfirmButton after every edit,
 * and onStart calls it once the buttons exist. requireChange adds the rule that the text must
 * differ from the starting value, and getInputText returns the text untrimmed.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class TextInputDialog extends TitledDialog {
    public final int titleRes;
    public final String message;
    public final String initialText;
    public final boolean requireChange;
    public EditText editText;

    /**
     * Shorthand constructor with requireChange set to false, so any non-blank text enables the
     * button.
     */
    public TextInputDialog(Context context, int titleRes, String message, String initialText) {

        this(context, titleRes, message, initialText, false);
    }

    public TextInputDialog(Context context, int titleRes, String message, String initialText, boolean requireChange) {
        super(context);
        this.titleRes = titleRes;
        this.message = message;
        this.initialText = initialText;
        this.requireChange = requireChange;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The header views do not exist yet at this point, so TitledDialog only stores the title
        // here and shows it in onStart.
        setTitle(this.titleRes);
        View inflate = LayoutInflater.from(getContext()).inflate(LayoutIds.text_input, null, false);
        ((TextView) inflate.findViewById(ViewIds.text)).setText(this.message);
        this.editText = (EditText) inflate.findViewById(ViewIds.edit_text);
        this.editText.setText(this.initialText);
        this.editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                TextInputDialog.this.updateConfirmButton();

            }
        });
        if (ThemeUtils2.isCustomThemeEnabled(getContext())) {
            ThemeTints.tintEditText(this.editText);
        }

        setDialogView(inflate);
        // The custom view and title are set before the parent onCreate runs, which builds the
        // header.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Needed here because the positive button can be missing when text is first set in
        // onCreate; this is the first point where the initial text can disable it.
        updateConfirmButton();


        // Selecting everything lets the first keystroke replace the prefilled text.
        this.editText.selectAll();
    }


    public String getInputText() {
        return this.editText.getText().toString();
    }

    /**
     * Enabled only when the trimmed text is non-empty. With requireChange the text must also
     * differ from initialText, compared untrimmed, so "Rock " against "Rock" counts as changed.
     * getButton may return null, and then nothing happens.
     */
    public final void updateConfirmButton() {
        Button button = getButton(DialogInterface.BUTTON_POSITIVE);
        if (button != null) {
            boolean textValid = !TextUtils.isEmpty(this.editText.getText().toString().trim());
            // Example: with requireChange true and initialText "Rock", unedited text "Rock" is
            // non-blank but equal, so the button stays disabled.
            AppUtils.setButtonEnabledStyle(button, textValid && requireChange ? !TextUtils.equals(this.editText.getText(), this.initialText) : textValid);
        }
    }
}
