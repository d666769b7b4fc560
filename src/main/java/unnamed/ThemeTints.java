/*
 * Static helpers that recolour Android widgets, window navigation bars and drawables to the app's
 * accent, primary or background colour. Most widget methods build a ColorStateList keyed on the
 * enabled, checked, focused or pressed state. On Lollipop and later they apply it with the
 * platform tint-list setters; on older releases they fall back to tinting a drawable wrapped by
 * DrawableCompat. Where the platform has no setter, as for the text cursor before Q and the
 * focused label colour of TextInputLayout, private fields and methods are reached by reflection,
 * and a failure is logged instead of thrown. Theme colour resolution reuses one static TypedValue.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.TintableBackgroundView;
import androidx.core.view.ViewCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;

import dall.studio.Dall.Player.view.TintAutoCompleteText;
import dall.studio.Dall.Player.view.TintEditText;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Provides all of the methods for tinting the widgets to the theme.
 */
public class ThemeTints {
    /**
     * Scratch value that each resolveThemeColor call fills in; its contents are only meaningful
     * until the next call overwrites them.
     */
    public static final TypedValue sharedTypedValue = new TypedValue();
    
    // Nav bar tints
    public static void setLightNavigationBar(@NonNull Activity activity, boolean lightNavbar) {
        // SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR exists only from API 26, so older releases are left
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Window window = activity.getWindow();
            int oldFlags = window.getDecorView().getSystemUiVisibility();
            // Clears only the light-navigation bit, keeping every other visibility flag, so the
            // flag is set again only when lightNavbar is true.
            int newFlags = oldFlags & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            if (lightNavbar) {
                newFlags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
            window.getDecorView().setSystemUiVisibility(newFlags);
        }
    }
    
    // High-level

    /**
     * Returns a new drawable with an applied tint. Will also wrap the drawable if needed.
     */
    @Nullable
    public static Drawable tintDrawable(@Nullable Drawable drawable, int tint) {
        if (drawable == null) {
            return null;
        }
        // mutate gives this drawable its own state, so the tint does not spread to other drawables
        // loaded from the same resource; wrap lets DrawableCompat tint it on releases before
        // Lollipop.
        drawable = DrawableCompat.wrap(drawable.mutate());
        // With SRC_IN the tint colour replaces the drawable's own colours while its alpha shape is
        // kept.
        DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN);
        DrawableCompat.setTint(drawable, tint);
        return drawable;
    }
    
    /**
     * Returns a new drawable with an applied tint. Will also wrap the drawable if needed.
     */
    @Nullable
    public static Drawable tintDrawableWithList(@Nullable Drawable drawable, @NonNull ColorStateList colors) {
        if (drawable == null) {
            return null;
        }
        // Mutated and wrapped for the same reasons as in tintDrawable; the colour then follows the
        // drawable's state, through the list.
        drawable = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTintList(drawable, colors);
        return drawable;
    }
    
    /**
     * Scales the alpha of the given color (#AARRGGBB) by the given factor
     */
    public static int withAlpha(int color, float alpha) {
        // Example: color 0x80FF0000 with alpha 0.5 gives a = round(128 × 0.5) = 64, so the result
        // is 0x40FF0000.
        int a = Math.round(Color.alpha(color) * alpha);
        // The mask keeps the red, green and blue bytes and drops the old alpha before the new one
        // is shifted into the top byte.
        return (a << 24) | (color & 0x00FFFFFF);
    }
    
    @ColorInt
    public static int resolveThemeColor(@NonNull Context context, int attrRes) {
        // Passing true resolves references, so an attribute that points at another attribute or
        // resource yields its final value.
        if (context.getTheme().resolveAttribute(attrRes, sharedTypedValue, true)) {
            // Integer types cover colour literals such as #AARRGGBB, whose value is already in
            // data.
            if (sharedTypedValue.type >= TypedValue.TYPE_FIRST_INT && sharedTypedValue.type <= TypedValue.TYPE_LAST_INT) {
                return sharedTypedValue.data;
            } else if (sharedTypedValue.type == TypedValue.TYPE_STRING) {
                return context.getResources().getColor(sharedTypedValue.resourceId);
            }
        }
        // An unresolved attribute yields 0, which is fully transparent black.
        return 0;
    }
    
    @ColorInt
    public static int resolveThemeColorWithAlpha(@NonNull Context context, int attrRes, float alpha) {
        // Resolves first, then scales that colour's alpha; an unresolved attribute stays 0
        // whatever the factor.
        return withAlpha(resolveThemeColor(context, attrRes), alpha);
    }
    
    @ColorInt
    public static int stripAlpha(@ColorInt int color) {
        // Forces full opacity; for example, 0x61000000 becomes 0xFF000000.
        return Color.rgb(Color.red(color), Color.green(color), Color.blue(color));
    }
    
    /**
     * Colours the cursor, selection handles and text highlight of an EditText. From Q it uses
     * public setters; on earlier releases it uses reflection. Any error on either path is caught
     * and logged, so the call never throws.
     */
    public static void tintTextCursor(@NonNull EditText editText, @ColorInt int color) {
        try {
            // API 29 added public setters for the cursor drawable and the handle drawables.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ShapeDrawable shapeDrawable = new ShapeDrawable();
                // A ShapeDrawable with no shape fills its bounds, so the cursor becomes a solid 2
                // dp wide bar in the given colour.
                shapeDrawable.setIntrinsicWidth(AppUtils.dipToPixelsInt(editText.getResources(), 2));
                shapeDrawable.getPaint().setColor(color);
                editText.setTextCursorDrawable(shapeDrawable);
                
                Drawable handleDrawable = editText.getTextSelectHandle();
                if (handleDrawable != null) {
                    handleDrawable.setTint(color);
                }
                handleDrawable = editText.getTextSelectHandleLeft();
                if (handleDrawable != null) {
                    handleDrawable.setTint(color);
                }
                handleDrawable = editText.getTextSelectHandleRight();
                if (handleDrawable != null) {
                    handleDrawable.setTint(color);
                }
                
                // Gives the selection highlight behind selected text the same colour as the
                // cursor.
                editText.setHighlightColor(color);
            } else {
                // Before Q, the cursor resource ID and the Editor object are read from private
                // TextView fields.
                Field mCursorDrawableResField = TextView.class.getDeclaredField("mCursorDrawableRes");
                mCursorDrawableResField.setAccessible(true);
                int mCursorDrawableRes = mCursorDrawableResField.getInt(editText);
                
                Field mEditorField = TextView.class.getDeclaredField("mEditor");
                mEditorField.setAccessible(true);
                Object editor = mEditorField.get(editText);
                
                Class<?> editorClass = editor.getClass();
                // Up to API 27 the Editor keeps its cursor in a two-element mCursorDrawable array,
                // so both entries are replaced with tinted copies of the cursor resource.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
                    try {
                        Field mCursorDrawableField = editorClass.getDeclaredField("mCursorDrawable");
                        mCursorDrawableField.setAccessible(true);
                        Drawable[] drawables = new Drawable[2];
                        // Each entry loads its own drawable, so the two tinted copies do not share
                        // one instance.
                        drawables[0] = ContextCompat.getDrawable(editText.getContext(), mCursorDrawableRes);
                        drawables[0] = tintDrawable(drawables[0], color);
                        drawables[1] = ContextCompat.getDrawable(editText.getContext(), mCursorDrawableRes);
                        drawables[1] = tintDrawable(drawables[1], color);
                        mCursorDrawableField.set(editor, drawables);
                    } catch (NoSuchFieldException ignored) {
                    }
                } else {
                    // This branch runs only on API 28, which lies between O_MR1 and Q. There it
                    // swaps the cursor resource to bg_cursor, but only when the colour differs
                    // from the theme's colorAccent.
                    if (color != ThemeUtils.getThemeColor(editText.getContext(), AttrRes.colorAccent)) {
                        mCursorDrawableResField.set(editText, DrawableRes.bg_cursor);
                    }
                }
            }
        } catch (Throwable t) {
            // Catches Throwable, so reflection failures and missing fields end up in the log.
            Logger2.logError(t);
        }
    }
    
    public static void tintDialogButtons(@Nullable Context context, @Nullable AlertDialog dialog) {
        // Either null argument makes this do nothing.
        if (dialog == null || context == null) {
            return;
        }
        
        // Buttons are recoloured only when a custom theme is on; otherwise they keep the dialog
        // theme's colours.
        if (ThemeUtils2.isCustomThemeEnabled(context)) {
            @ColorInt int color = ThemeUtils2.getAccentColor(context);
            
            // Each button is checked for null, since a dialog only has the buttons it was given.
            Button button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (button != null) {
                button.setTextColor(color);
            }
            button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (button != null) {
                button.setTextColor(color);
            }
            button = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            if (button != null) {
                button.setTextColor(color);
            }
        }
    }
    
    /**
     * Tints the check box mark: disabled, unchecked and checked each get a colour, and the checked
     * colour is the accent.
     */
    public static void tintCheckBox(@NonNull CheckBox checkBox) {
        boolean isLightTheme = !ThemeUtils.isLightTheme(checkBox.getContext());
        
        // A ColorStateList uses the first state set that matches, so the disabled entry comes
        // first and wins over the checked state.
        ColorStateList colors = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled}, // disabled
                        new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked}, // unchecked
                        new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}, // checked
                },
                new int[]{
                        ContextCompat.getColor(checkBox.getContext(), isLightTheme ? ColorRes.control_disabled_dark : ColorRes.control_disabled_light),
                        ContextCompat.getColor(checkBox.getContext(), isLightTheme ? ColorRes.control_normal_dark : ColorRes.control_normal_light),
                        ThemeUtils2.getAccentColor(checkBox.getContext()),
                }
        );
        
        // setButtonTintList was added in API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            checkBox.setButtonTintList(colors);
        } else {
            // Before API 21 the AppCompat check drawable is loaded and tinted, then set as the
            // button.
            Drawable button = ContextCompat.getDrawable(checkBox.getContext(), DrawableRes.abc_btn_check_material);
            button = tintDrawableWithList(button, colors);
            checkBox.setButtonDrawable(button);
        }
    }
    
    public static void tintEditText(@NonNull EditText editText) {
        // Uses the accent colour for the focused state and for the cursor.
        tintEditTextWithColor(editText, ThemeUtils2.getAccentColor(editText.getContext()));
    }
    
    /**
     * Tints the underline background for the disabled, unfocused and focused states, marks the two
     * custom EditText classes as tinted, then colours the cursor to match.
     */
    public static void tintEditTextWithColor(@NonNull EditText editText, @ColorInt int color) {
        boolean isLightTheme = !ThemeUtils.isLightTheme(editText.getContext());
        
        ColorStateList colors = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled}, // disabled
                        new int[]{android.R.attr.state_enabled, -android.R.attr.state_focused}, // unfocused
                        new int[]{android.R.attr.state_enabled, android.R.attr.state_focused}, // focused
                },
                new int[]{
                        ContextCompat.getColor(editText.getContext(), isLightTheme ? ColorRes.text_disabled_dark : ColorRes.text_disabled_light),
                        ContextCompat.getColor(editText.getContext(), isLightTheme ? ColorRes.control_normal_dark : ColorRes.control_normal_light),
                        color,
                }
        );
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            editText.setBackgroundTintList(colors);
        } else {
            // Before API 21 only views that implement TintableBackgroundView accept a background
            // tint; other EditTexts keep their background.
            if (editText instanceof TintableBackgroundView) {
                ViewCompat.setBackgroundTintList(editText, colors);
            }
        }
        
        // Set the tinted flag
        if (editText instanceof TintEditText) {
            ((TintEditText) editText).setTinted();
        }
        if (editText instanceof TintAutoCompleteText) {
            ((TintAutoCompleteText) editText).setTinted();
        }
        
        // Runs last, so the cursor, handles and highlight share the colour of the focused
        // underline.
        tintTextCursor(editText, color);
    }
    
    /**
     * Tints a radio button for the disabled, unchecked and checked states, with the given colour
     * for checked; ModeDialog calls this for each row when the accent is in use.
     */
    public static void tintRadioButton(@NonNull RadioButton radioButton, @ColorInt int color) {
        boolean isLightTheme = !ThemeUtils.isLightTheme(radioButton.getContext());
        
        // The disabled colour goes through stripAlpha, so it is drawn fully opaque.
        ColorStateList colors = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled}, // disabled
                        new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked}, // unchecked
                        new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}, // checked
                },
                new int[]{
                        stripAlpha(ContextCompat.getColor(radioButton.getContext(), isLightTheme ? ColorRes.control_disabled_dark : ColorRes.control_disabled_light)),
                        ContextCompat.getColor(radioButton.getContext(), isLightTheme ? ColorRes.control_normal_dark : ColorRes.control_normal_light),
                        color,
                }
        );
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            radioButton.setButtonTintList(colors);
        } else {
            // Before API 21 the AppCompat radio drawable is loaded and tinted, then set as the
            // button.
            Drawable button = ContextCompat.getDrawable(radioButton.getContext(), DrawableRes.abc_btn_radio_material);
            button = tintDrawableWithList(button, colors);
            radioButton.setButtonDrawable(button);
        }
    }
    
    /**
     * Colours the seek bar's thumb and progress with the accent when enabled and a disabled colour
     * otherwise.
     */
    public static void tintSeekBar(@NonNull SeekBar seekBar) {
        boolean isLightTheme = !ThemeUtils.isLightTheme(seekBar.getContext());
        
        // Only two entries: every enabled state maps to the accent, whatever other states apply.
        ColorStateList colors = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled}, // disabled
                        new int[]{android.R.attr.state_enabled}, // enabled
                },
                new int[]{
                        ContextCompat.getColor(seekBar.getContext(), isLightTheme ? ColorRes.control_disabled_dark : ColorRes.control_disabled_light),
                        ThemeUtils2.getAccentColor(seekBar.getContext()),
                }
        );
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            seekBar.setThumbTintList(colors);
            seekBar.setProgressTintList(colors);
        } else {
            // Before API 21 the progress drawable itself is replaced with a tinted wrapper.
            Drawable progressDrawable = seekBar.getProgressDrawable();
            progressDrawable = tintDrawableWithList(progressDrawable, colors);
            seekBar.setProgressDrawable(progressDrawable);
            
            // getThumb was added in API 16, so the thumb stays untinted on older releases.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Drawable thumb = seekBar.getThumb();
                thumb = tintDrawableWithList(thumb, colors);
                seekBar.setThumb(thumb);
            }
        }
    }
    
    /**
     * Tints the spinner background for the disabled, unpressed and pressed states, then sets a
     * material popup background.
     */
    public static void tintSpinner(@NonNull Spinner spinner) {
        boolean isLightTheme = !ThemeUtils.isLightTheme(spinner.getContext());
        
        ColorStateList colors = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled}, // disabled
                        new int[]{android.R.attr.state_enabled, -android.R.attr.state_pressed}, // unpressed
                        new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}, // pressed
                },
                new int[]{
                        ContextCompat.getColor(spinner.getContext(), isLightTheme ? ColorRes.text_disabled_dark : ColorRes.text_disabled_light),
                        ContextCompat.getColor(spinner.getContext(), isLightTheme ? ColorRes.control_normal_dark : ColorRes.control_normal_light),
                        ThemeUtils2.getAccentColor(spinner.getContext()),
                }
        );
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            spinner.setBackgroundTintList(colors);
        } else {
            if (spinner instanceof TintableBackgroundView) {
                ViewCompat.setBackgroundTintList(spinner, colors);
            }
        }
        
        // The popup background is replaced only when the theme defines a popupBackground
        // attribute.
        if (AppUtils.getThemeAttrResourceId(spinner.getContext(), AttrRes.popupBackground) != 0) {
            // setPopupBackgroundResource requires API 16.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // The default material spinner popup background drawable
                spinner.setPopupBackgroundResource(DrawableRes.abc_popup_background_mtrl_mult);
            }
        }
    }
    
    
    /**
     * Replaces the thumb and track drawables of a framework Switch with tinted ones; a null switch
     * or a missing drawable is skipped.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void tintSwitch(@Nullable Switch switchView, @ColorInt int color) {
        if (switchView == null) {
            return;
        }
        
        // Update thumb drawable
        Drawable thumbDrawable = switchView.getThumbDrawable();
        if (thumbDrawable != null) {
            // The new drawable must be set back on the view, because tinting returns a wrapper,
            // not the drawable the switch already holds.
            thumbDrawable = createSwitchThumbDrawable(switchView.getContext(), color, thumbDrawable);
            switchView.setThumbDrawable(thumbDrawable);
        }
        
        // Update track drawable
        Drawable trackDrawable = switchView.getTrackDrawable();
        if (trackDrawable != null) {
            trackDrawable = createSwitchTrackDrawable(switchView.getContext(), color, trackDrawable);
            switchView.setTrackDrawable(trackDrawable);
        }
    }
    
    /**
     * Does the same as tintSwitch for an AppCompat SwitchCompat, without the API 16 requirement.
     */
    public static void tintSwitchCompat(@Nullable SwitchCompat switchView, @ColorInt int color) {
        if (switchView == null) {
            return;
        }
        
        // Update thumb drawable
        Drawable thumbDrawable = switchView.getThumbDrawable();
        if (thumbDrawable != null) {
            thumbDrawable = createSwitchThumbDrawable(switchView.getContext(), color, thumbDrawable);
            switchView.setThumbDrawable(thumbDrawable);
        }
        
        // Update track drawable
        Drawable trackDrawable = switchView.getTrackDrawable();
        if (trackDrawable != null) {
            trackDrawable = createSwitchTrackDrawable(switchView.getContext(), color, trackDrawable);
            switchView.setTrackDrawable(trackDrawable);
        }
    }
    
    // Material tints
    public static void tintFloatingActionButton(@NonNull FloatingActionButton fab) {
        // One colour for every state, so the button shows the accent whether pressed or not.
        fab.setBackgroundTintList(ColorStateList.valueOf(ThemeUtils2.getAccentColor(fab.getContext())));
    }

    /**
     * Sets the focused label colour of a TextInputLayout to the accent through its private
     * focusedTextColor field. Any failure, for example a renamed field, is logged and not thrown.
     */
    public static void tintTextInputLayout(@NonNull TextInputLayout textInputLayout) {
        try {
            Field mFocusedTextColorField = TextInputLayout.class.getDeclaredField("focusedTextColor");
            mFocusedTextColorField.setAccessible(true);

            // Set the accent color
            ColorStateList colors = ColorStateList.valueOf(ThemeUtils2.getAccentColor(textInputLayout.getContext()));

            // Tint
            mFocusedTextColorField.set(textInputLayout, colors);

            // Calling the private updateLabelState refreshes the label, so the colour written to
            // the field is used.
            Method mUpdateLabelState = TextInputLayout.class.getDeclaredMethod("updateLabelState", boolean.class, boolean.class);
            mUpdateLabelState.setAccessible(true);
            mUpdateLabelState.invoke(textInputLayout, false, true);
        } catch (Throwable t) {
            // Wrapped in an IllegalStateException that carries the cause's message, to give the
            // log some context.
            Logger2.logError(new IllegalStateException("Failed to set TextInputLayout accent (expanded) color: " + t.getLocalizedMessage(), t));
        }
    }
    
    // Miscellaneous
    
    /**
     * @param tint Whether the navigation bar takes the theme's background color; otherwise a darkened primary color is used.
     */
    public static void tintNavigationBar(Activity activity, boolean tint) {
        // Navigation bar colours can only be set from API 21.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        
        Window window = activity.getWindow();
        if (window == null) {
            return;
        }
        
        // When tinting, the bar takes the custom background colour or the theme's
        // windowBackground. Otherwise it takes the primary colour darkened by 20% and always uses
        // light icons.
        if (tint) {
            int navbarColor;
            
            if (ThemeUtils2.isCustomThemeEnabled(activity)) {
                navbarColor = ThemeUtils2.getBackgroundColor(activity);
            } else {
                navbarColor = ThemeUtils.getThemeColor(activity, android.R.attr.windowBackground);
            }
            
            // A result of 0 sets the bar fully transparent and leaves the icon style unchanged.
            if (navbarColor == 0) {
                window.setNavigationBarColor(0);
            } else if (Build.VERSION.SDK_INT >= 26) {
                window.setNavigationBarColor(navbarColor);
                
                if (ThemeUtils.isDark(navbarColor)) {
                    setLightNavigationBar(activity, false);
                } else {
                    setLightNavigationBar(activity, true);
                }
            } else {
                // Before API 26 the icons are always light, so a very light colour (luminance
                // above 0.8) is blended 20% toward black. For example, white becomes 0xFFCCCCCC,
                // since 255 × 0.8 = 204.
                if (ColorUtils.calculateLuminance(navbarColor) > 0.8) {
                    navbarColor = ColorUtils.blendARGB(navbarColor, Color.BLACK, 0.2f);
                }
                window.setNavigationBarColor(navbarColor);
            }
        } else {
            // Light icons are kept here because the bar gets a primary colour darkened toward
            // black.
            setLightNavigationBar(activity, false);
            
            int color;
            
            if (ThemeUtils2.isCustomThemeEnabled(activity)) {
                color = ThemeUtils2.getPrimaryColor(activity);
            } else {
                color = ThemeUtils.getThemeColor(activity, AttrRes.colorPrimary);
            }
            // Blends 20% toward black; for example, primary 0xFF3F51B5 becomes about 0xFF324191.
            color = ColorUtils.blendARGB(color, Color.BLACK, 0.2f);
            window.setNavigationBarColor(color);
        }
    }
    
    /**
     * Builds a thumb tint in which checked takes tintColor and disabled or unchecked use the
     * theme-dependent switch colours.
     */
    public static Drawable createSwitchThumbDrawable(@NonNull Context context, @ColorInt int tintColor, Drawable drawable) {
        boolean isLightTheme = ThemeUtils.isLightTheme(context);
        
        // The empty state set matches anything, so it must stay last. Disabled comes first, so a
        // checked but disabled switch shows the disabled colour.
        ColorStateList colors = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled}, // disabled
                        new int[]{android.R.attr.state_checked}, // checked
                        new int[0], // default / fallback / normal
                },
                new int[]{
                        ContextCompat.getColor(context, isLightTheme ? ColorRes.switch_thumb_disabled_light : ColorRes.switch_thumb_disabled_dark),
                        tintColor,
                        ContextCompat.getColor(context, isLightTheme ? ColorRes.switch_thumb_normal_light : ColorRes.switch_thumb_normal_dark),
                }
        );
        
        // The drawable is mutated and wrapped, so the caller must set the returned drawable back
        // on the switch.
        return tintDrawableWithList(drawable, colors);
    }
    
    public static Drawable createSwitchTrackDrawable(@NonNull Context context, @ColorInt int tintColor, Drawable drawable) {
        // Uses the theme foreground at 30% alpha when disabled, the tint at 80% alpha when
        // checked, and the foreground at 50% alpha otherwise.
        ColorStateList colors = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled}, // disabled
                        new int[]{android.R.attr.state_checked}, // checked
                        new int[0], // default / fallback / normal
                },
                new int[]{
                        resolveThemeColorWithAlpha(context, android.R.attr.colorForeground, 0.3f),
                        withAlpha(tintColor, 0.8f),
                        resolveThemeColorWithAlpha(context, android.R.attr.colorForeground, 0.5f),
                }
        );
        
        return tintDrawableWithList(drawable, colors);
    }
    
    /**
     * Returns a PopupMenu themed with the app's light or dark style when a custom theme is on and
     * the theme defines popupBackground; otherwise it returns a menu on the anchor's own context.
     */
    public static PopupMenu createPopupMenu(View anchor) {
        PopupMenu menu = null;
        
        if (ThemeUtils2.isCustomThemeEnabled(anchor.getContext())) {
            if (AppUtils.getThemeAttrResourceId(anchor.getContext(), AttrRes.popupBackground) != 0) {
                // The style follows the theme's lightness, so the popup matches the surrounding
                // screen.
                int styleRes = ThemeUtils.isLightTheme(anchor.getContext())
                        ? StyleRes.AppTheme_Light
                        : StyleRes.AppTheme;
                Context context = new ContextThemeWrapper(anchor.getContext(), styleRes);
                menu = new PopupMenu(context, anchor);
            }
        }
        
        // The plain menu covers both failed conditions, so a non-null menu is always returned.
        if (menu == null) {
            menu = new PopupMenu(anchor.getContext(), anchor);
        }
        
        return menu;
    }
}
