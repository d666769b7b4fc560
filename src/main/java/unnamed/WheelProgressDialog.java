/*
 * Dialog that shows the wheel layout with no title and a transparent window background. It tints
 * the ProgressWheel with the accent color when ThemeUtils2 reports a custom theme.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.pnikosis.materialishprogress.ProgressWheel;

public class WheelProgressDialog extends Dialog {
    public WheelProgressDialog(Context context, boolean cancellable) {
        super(context);
        setCancelable(cancellable);
        // A cancellable dialog can be cancelled with back but not by touching outside. A dialog
        // that is not cancellable ignores both.
        if (cancellable) setCanceledOnTouchOutside(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getWindow() != null) {
            // requestFeature has to run before setContentView, so the window is set up before the
            // content is inflated and attached.
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated with a null parent, so root layout params from the XML are not applied.
        View content = inflater.inflate(LayoutIds.wheel, null, false);
        ProgressWheel wheel = content.findViewById(ViewIds.progress);
        // Without a custom theme, the wheel keeps the bar color from its layout.
        if (ThemeUtils2.isCustomThemeEnabled(getContext())) {
            wheel.setBarColor(ThemeUtils2.getAccentColor(getContext()));
        }
        setContentView(content);
    }
}
