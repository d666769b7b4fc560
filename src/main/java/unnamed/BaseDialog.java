/*
 * Shows a themed dialog whose window background is either a custom theme color or a theme
 * attribute, and whose content view is sized to a fraction of the screen width. setDialogView must
 * run first so that contentView is set. After that, onStart tints the buttons and sizes the view,
 * and onConfigurationChanged resizes it. While attached to a window, the dialog registers itself
 * with the first DialogHostListener found by unwrapping its context.
 */
package unnamed;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.View;

abstract public class BaseDialog extends ThemedDialog implements DialogCallbacks {
    /**
     * Stays null until setDialogView runs; updateWidth does nothing while this view or its layout
     * params are null.
     */
    public View contentView;

    public BaseDialog(Context context) {
        super(context);

        int color;
        if (ThemeUtils2.isCustomThemeEnabled(context)) {
            // window background
            color = ThemeUtils2.getBackgroundColor(context);
        } else {
            // window background
            color = AppUtils.getThemeAttrValue(getContext(), AttrRes.dialogBackground);
        }
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(color));
        }

        setCanceledOnTouchOutside(false);
    }

    @Override
    public final void setDialogView(View view) {
        super.setDialogView(view);
        this.contentView = view;
    }

    /**
     * Unwraps one ContextWrapper layer only; any other context is returned as is.
     */
    public final Context getBaseContext2() {
        Context context = getContext();
        if (context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context;
    }

    /**
     * Recurses down the ContextWrapper chain until a context implements DialogHostListener, and
     * returns null on reaching a non-wrapper context that does not.
     */
    public final DialogHostListener findHost(Context context) {
        if (context instanceof DialogHostListener) {
            return (DialogHostListener) context;
        } else if (context instanceof ContextWrapper) {
            return findHost(((ContextWrapper) context).getBaseContext());
        } else {
            return null;
        }
    }

    /**
     * Landscape uses the major fraction and any other orientation the minor one; with a fraction
     * of 0.5 and widthPixels of 1080 the width becomes 540.
     */
    public final void updateWidth(Configuration configuration) {
        // Set the dialog width to the minimum width fraction for the current orientation
        if (contentView != null) {
            if (contentView.getLayoutParams() != null) {
                Resources resources = getContext().getResources();
                float fraction = ThemeUtils.getFraction(resources, configuration.orientation == Configuration
                    .ORIENTATION_LANDSCAPE ? DimenRes.abc_dialog_min_width_major : DimenRes.abc_dialog_min_width_minor);
                DisplayMetrics displayMetrics = resources.getDisplayMetrics();
                contentView.getLayoutParams().width = Math.round(displayMetrics.widthPixels * fraction);
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with the removal on detach, so the host holds this dialog from attach to detach.
        DialogHostListener host = findHost(getContext());
        if (host != null) {
            host.addListener(this);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        updateWidth(configuration);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        DialogHostListener host = findHost(getContext());
        if (host != null) {
            host.removeListener(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        ThemeTints.tintDialogButtons(getContext(), this);
        // Runs on every start, so the width follows the current orientation even when no
        // configuration change was delivered.
        updateWidth(getContext().getResources().getConfiguration());
    }

}
