/*
 * Shows a dialog that previews a color theme on a sample player layout and lets the user either
 * keep the theme's colors or customize six of them before saving. The constructor picks the
 * starting colors and mode. onCreate inflates the layout, paints the colors that never change,
 * wires six color-picker buttons, and then calls switchMode and applyColors. The six color fields
 * are the shared state: every picker writes one of them and repaints the preview, and the positive
 * button saves them. Button click handlers are attached in the on-show listener, because the
 * dialog's buttons exist only once it is shown.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import dall.studio.Dall.Player.view.ProgressView;

public class ThemePreviewDialog extends TitledDialog {
    /**
     * Theme being previewed. Its colors are the defaults that the neutral button restores and that
     * each picker offers as its default.
     */
    public final ColorTheme theme;
    /**
     * Inflated in onCreate and null before it, so switchMode, applyColors and updatePanelStyles
     * must not run earlier.
     */
    public View preview;
    /**
     * True while the custom-color panel is shown. It decides what the positive button saves and
     * which label the neutral and positive buttons show.
     */
    public boolean customizing;
    /**
     * Working colors shown in the preview. They are written to storage by the positive button only
     * in customize mode.
     */
    public int primaryColor, backgroundColor, accentColor, playbackColor, cardColor, imageColor;
    /**
     * When true, the positive button opens an upgrade preview instead of saving anything.
     */
    public boolean limited;
    /**
     * May be null. It is called after the dialog is dismissed by a successful save.
     */
    public final ThemeChangeListener listener;

    public ThemePreviewDialog(Context context, ColorTheme theme, boolean limited, ThemeChangeListener listener) {
        // Wrapping the context in the theme's style makes inflation and getContext().getTheme()
        // resolve this theme's attributes rather than the caller's.
        super(new ContextThemeWrapper(context, theme.id));
        this.theme = theme;
        this.listener = listener;
        this.limited = limited;

        // A null listener leaves the negative button with the dialog's default behavior of simply
        // closing.
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(StringRes.cancel), (DialogInterface.OnClickListener) null);
        String savedTheme = ThemeUtils.getSavedThemeName(getContext());
        // The dialog opens in customize mode only when this theme is the saved one and custom
        // colors are on. Previewing any other theme always starts from its stock colors.
        customizing = this.theme.name.equals(savedTheme) && ThemeUtils2.isCustomThemeEnabled(getContext());

        if (customizing) {
            primaryColor = ThemeUtils2.getPrimaryColor(context);
            backgroundColor = ThemeUtils2.getBackgroundColor(context);
            accentColor = ThemeUtils2.getAccentColor(context);
            playbackColor = ThemeUtils2.getPlaybackColor(context);
            cardColor = ThemeUtils2.getCardColor(context);
            imageColor = ThemeUtils2.getImageBackgroundColor(context);
        } else {
            primaryColor = this.theme.primary;
            backgroundColor = this.theme.windowBackground;
            accentColor = this.theme.accent;
            playbackColor = this.theme.playbackBackground;
            cardColor = this.theme.cardBackground;
            imageColor = this.theme.imageBackground;
        }

        // The neutral label names the opposite action: "default" while customizing and "customize"
        // otherwise. switchMode keeps the label in step afterwards.
        setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(customizing ? StringRes.default_value : StringRes.customize), (DialogInterface.OnClickListener) null);
        // getPositiveText reads limited and customizing, so this call has to come after both are
        // assigned.
        setButton(DialogInterface.BUTTON_POSITIVE, getPositiveText(), (DialogInterface.OnClickListener) null);

        // getButton returns null until the dialog is shown. Replacing the buttons' own click
        // listeners here also stops the neutral button from closing the dialog, while the positive
        // path calls dismiss itself.
        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Toggling resets all six colors to the theme's. Entering customize mode
                        // starts from stock colors, and leaving it discards any edits.
                        customizing = !customizing;
                        primaryColor = ThemePreviewDialog.this.theme.primary;
                        backgroundColor = ThemePreviewDialog.this.theme.windowBackground;
                        accentColor = ThemePreviewDialog.this.theme.accent;
                        playbackColor = ThemePreviewDialog.this.theme.playbackBackground;
                        cardColor = ThemePreviewDialog.this.theme.cardBackground;
                        imageColor = ThemePreviewDialog.this.theme.imageBackground;
                        switchMode(customizing);
                        applyColors();
                    }
                });
                getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // && binds tighter than ||, so this branch runs when limited, or when
                        // customizing outside the player package. Nothing is saved and the dialog
                        // stays open.
                        if (limited || customizing && !AppUtils.isPlayerPackage(getContext())) {
                            new PreviewDialog(getContext(), true, "Theme Preview", "DallPreview").show();
                            return;
                        }
                        // Compared before saveTheme runs. TextUtils.equals accepts a null stored
                        // name, so with no saved theme yet, changed becomes true.
                        boolean changed = !TextUtils.equals(ThemeUtils.getSavedThemeName(getContext()), theme.name);
                        if (changed) {
                            ThemeUtils.saveTheme(getContext(), theme.name);
                            Analytics.logEvent("theme", AppUtils.isPlayerPackage(getContext()) ? "theme pro" : "theme lite", theme.name);
                        }
                        // These reads happen before the writes below, so the comparison is against
                        // the values stored before this click.
                        boolean customThemeEnabled = ThemeUtils2.isCustomThemeEnabled(getContext());
                        int savedPrimary = ThemeUtils2.getPrimaryColor(getContext());
                        int savedBackground = ThemeUtils2.getBackgroundColor(getContext());
                        int savedAccent = ThemeUtils2.getAccentColor(getContext());
                        int savedPlayback = ThemeUtils2.getPlaybackColor(getContext());
                        int savedCard = ThemeUtils2.getCardColor(getContext());
                        int savedImage = ThemeUtils2.getImageBackgroundColor(getContext());
                        // Same theme name: a change means the custom flag differs from what was
                        // stored or, while customizing, any of the six colors does.
                        if (!changed) {
                            changed = customThemeEnabled != customizing ||
                                    customizing && (savedPrimary != primaryColor ||
                                    savedBackground != backgroundColor ||
                                    savedAccent != accentColor ||
                                    savedPlayback != playbackColor ||
                                    savedCard != cardColor ||
                                    savedImage != imageColor);
                        }
                        // The flag is always written. The stored custom colors are overwritten
                        // only in customize mode, so leaving that mode keeps the old values on
                        // disk.
                        ThemeUtils2.setCustomThemeEnabled(getContext(), customizing);
                        if (customizing) {
                            ThemeUtils2.setSavedPrimaryColor(getContext(), primaryColor);
                            ThemeUtils2.setSavedAccentColor(getContext(), accentColor);
                            ThemeUtils2.setSavedBackgroundColor(getContext(), backgroundColor);
                            ThemeUtils2.setSavedPlaybackColor(getContext(), playbackColor);
                            ThemeUtils2.setSavedImageColor(getContext(), imageColor);
                            ThemeUtils2.setSavedCardColor(getContext(), cardColor);
                            Analytics.logEvent("theme", "theme customize", theme.name);
                        }
                        // The dialog closes before the listener runs. The listener receives
                        // whether the name, the custom flag or any custom color differs from what
                        // was stored.
                        dismiss();
                        if (listener != null) {
                            listener.onThemeChanged(changed);
                        }
                    }
                });
            }
        });
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflated without a parent. The views below are first painted with the theme's stock
        // values, and applyColors later overwrites the ones that follow the six working colors.
        preview = LayoutInflater.from(getContext()).inflate(LayoutIds.theme_preview, null, false);
        preview.findViewById(ViewIds.status_bar).setBackgroundColor(theme.primary);
        preview.findViewById(ViewIds.toolbar).setBackgroundColor(theme.primary);

        TextView nameView = preview.findViewById(ViewIds.name);
        nameView.setText(theme.name);
        // Text colors, titles and labels use theme values throughout and are never changed by
        // customization.
        nameView.setTextColor(theme.lightTextPrimary);

        TextView titleView = preview.findViewById(ViewIds.title);
        titleView.setText(StringRes.theme_confirm);
        titleView.setTextColor(theme.lightTextSecondary);

        // These two drawable instances are reused for the full-size list images further down, so
        // one tint applies to both copies.
        Drawable pause = AppUtils.getTintedDrawable(getContext(), DrawableRes.ve_pause, theme.accent);
        Drawable play = AppUtils.getTintedDrawable(getContext(), DrawableRes.ve_play, theme.textSecondary);
        ((ImageView) preview.findViewById(ViewIds.image1)).setImageDrawable(pause);
        ((ImageView) preview.findViewById(ViewIds.image2)).setImageDrawable(play);
        ((ImageView) preview.findViewById(ViewIds.image3)).setImageDrawable(play);

        TextView text1 = preview.findViewById(ViewIds.text1);
        // The sample track and artist names are fixed strings. They are shown twice, in the
        // compact list and in the full-size list.
        text1.setText("The Swan Lake");
        text1.setTextColor(theme.textPrimary);

        TextView text2 = preview.findViewById(ViewIds.text2);
        text2.setText("Tchaikovsky");
        text2.setTextColor(theme.textSecondary);

        TextView text3 = preview.findViewById(ViewIds.text3);
        text3.setText("The Blue Danube");
        text3.setTextColor(theme.textPrimary);

        TextView text4 = preview.findViewById(ViewIds.text4);
        text4.setText("Johann Strauss");
        text4.setTextColor(theme.textSecondary);

        TextView text5 = preview.findViewById(ViewIds.text5);
        text5.setText("The Four Seasons");
        text5.setTextColor(theme.textPrimary);

        TextView text6 = preview.findViewById(ViewIds.text6);
        text6.setText("Antonio Vivaldi");
        text6.setTextColor(theme.textSecondary);

        FloatingActionButton fab = (FloatingActionButton) preview.findViewById(ViewIds.fab);
        fab.setBackgroundTintList(ColorStateList.valueOf(theme.accent));
        fab.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), DrawableRes.ve_shuffle, getContext().getTheme()));

        preview.findViewById(ViewIds.playback_bar).setBackgroundColor(theme.playbackBackground);

        ImageView image = preview.findViewById(ViewIds.image);
        image.setImageResource(DrawableRes.img_album);
        // The compact album image gets its background through ThemeUtils.scale with factor 0.92,
        // while the full-size image uses the color unscaled. applyColors repeats the same split.
        int color2 = ThemeUtils.scale(theme.imageBackground, .92f);
        ViewCompat.setBackground(image, new ColorDrawable(color2));

        ProgressView progress = preview.findViewById(ViewIds.progress);
        progress.setBackgroundColor(theme.progressBackground);
        progress.setForegroundColor(theme.accent);
        // Fixed at 5 of 10, so the sample progress bar always shows half full.
        progress.setMax(10);
        progress.setProgress(5);

        TextView text7 = preview.findViewById(ViewIds.text7);
        text7.setText("Symphony No.5");
        text7.setTextColor(theme.textPrimary);

        TextView text8 = preview.findViewById(ViewIds.text8);
        text8.setText("Beethoven");
        text8.setTextColor(theme.textSecondary);

        ImageView imageView1 = preview.findViewById(ViewIds.button1);
        ImageView imageView2 = preview.findViewById(ViewIds.button2);
        ImageView imageView3 = preview.findViewById(ViewIds.button3);
        imageView1.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), DrawableRes.ve_back, getContext().getTheme()));
        // SRC_ATOP recolors only the icon's opaque pixels with buttonNormalTint, leaving
        // transparent areas untouched.
        imageView1.setColorFilter(theme.buttonNormalTint, PorterDuff.Mode.SRC_ATOP);

        imageView2.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), DrawableRes.ve_play, getContext().getTheme()));
        imageView2.setColorFilter(theme.buttonNormalTint, PorterDuff.Mode.SRC_ATOP);

        imageView3.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), DrawableRes.ve_next, getContext().getTheme()));
        imageView3.setColorFilter(theme.buttonNormalTint, PorterDuff.Mode.SRC_ATOP);

        CardView cardView = preview.findViewById(ViewIds.card_view);
        // Stock card color. applyColors replaces it with cardColor.
        cardView.setCardBackgroundColor(theme.cardBackground);

        ImageView image2 = preview.findViewById(ViewIds.full_image);
        image2.setImageResource(DrawableRes.img_album);
        ViewCompat.setBackground(image2, new ColorDrawable(theme.imageBackground));

        TextView text9 = preview.findViewById(ViewIds.full_text7);
        text9.setText("Carmen");
        text9.setTextColor(theme.lightTextPrimary);

        TextView text10 = preview.findViewById(ViewIds.full_text8);
        text10.setText("Georges Bizet");
        text10.setTextColor(theme.lightTextSecondary);

        ImageView imageView4 = preview.findViewById(ViewIds.full_image1);
        ImageView imageView5 = preview.findViewById(ViewIds.full_image2);
        ImageView imageView6 = preview.findViewById(ViewIds.full_image3);

        imageView4.setImageDrawable(pause);
        imageView5.setImageDrawable(play);
        imageView6.setImageDrawable(play);

        TextView text11 = preview.findViewById(ViewIds.full_text1);
        text11.setText("The Swan Lake");
        text11.setTextColor(theme.textPrimary);

        TextView text12 = preview.findViewById(ViewIds.full_text2);
        text12.setText("Tchaikovsky");
        text12.setTextColor(theme.textSecondary);

        TextView text13 = preview.findViewById(ViewIds.full_text3);
        text13.setText("The Blue Danube");
        text13.setTextColor(theme.textPrimary);

        TextView text14 = preview.findViewById(ViewIds.full_text4);
        text14.setText("Johann Strauss");
        text14.setTextColor(theme.textSecondary);

        TextView text15 = preview.findViewById(ViewIds.full_text5);
        text15.setText("The Four Seasons");
        text15.setTextColor(theme.textPrimary);

        TextView text16 = preview.findViewById(ViewIds.full_text6);
        text16.setText("Antonio Vivaldi");
        text16.setTextColor(theme.textSecondary);

        Button primaryButton = preview.findViewById(ViewIds.primary_button);
        primaryButton.setText("Primary color");
        primaryButton.setTextColor(Color.WHITE);
        // Below API 21 the button's default background drawable is removed. The same step repeats
        // for every color button below.
        if (Build.VERSION.SDK_INT < 21) {
            primaryButton.setBackgroundDrawable(null);
        }
        primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The anonymous picker stores its choice in the matching field, then repaints the
                // preview and the swatch panels. All six buttons follow this pattern.
                ColorPickerDialog picker = new ColorPickerDialog(getContext()) {
                    @Override
                    public void onColorSelected(int selectedColor) {
                        primaryColor = selectedColor;
                        applyColors();
                        updatePanelStyles();
                    }
                };
                // The picker starts at the current working color, which may already be edited, and
                // offers the theme's stock primary as its reset value.
                picker.setInitialColor(primaryColor);
                picker.setDefaultColor(theme.primary);
                // The picker is styled with the current working accent and background, so it
                // matches edits already made.
                picker.applyStyle(theme.isLight, theme.textPrimary, theme.textSecondary,
                        accentColor, backgroundColor);
                picker.setDialogTitle("Primary color:");
                picker.show();
            }
        });

        // Accent feeds the pause icons, the shuffle button, the progress foreground and, through
        // tintButtons, the dialog's button text.
        Button accentButton = (Button) preview.findViewById(ViewIds.accent_button);
        accentButton.setText("Accent color");
        accentButton.setTextColor(Color.WHITE);
        if (Build.VERSION.SDK_INT < 21) {
            accentButton.setBackgroundDrawable(null);
        }
        accentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ColorPickerDialog picker = new ColorPickerDialog(getContext()) {
                    @Override
                    public void onColorSelected(int selectedColor) {
                        // Changing accent here also retints the dialog buttons, because
                        // applyColors ends with tintButtons.
                        accentColor = selectedColor;
                        applyColors();
                        updatePanelStyles();
                    }
                };
                picker.setInitialColor(accentColor);
                picker.setDefaultColor(theme.accent);
                picker.applyStyle(theme.isLight, theme.textPrimary, theme.textSecondary,
                        accentColor, backgroundColor);
                picker.setDialogTitle("Accent color:");
                picker.show();
            }
        });

        // The background color is applied to the dialog window itself in applyColors, not to any
        // single view.
        Button backgroundButton = (Button) preview.findViewById(ViewIds.background_button);
        backgroundButton.setText("Background");
        backgroundButton.setTextColor(theme.textPrimary);
        if (Build.VERSION.SDK_INT < 21) {
            backgroundButton.setBackgroundDrawable(null);
        }
        backgroundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ColorPickerDialog picker = new ColorPickerDialog(getContext()) {
                    @Override
                    public void onColorSelected(int selectedColor) {
                        backgroundColor = selectedColor;
                        applyColors();
                        updatePanelStyles();
                    }
                };
                picker.setInitialColor(backgroundColor);
                picker.setDefaultColor(theme.windowBackground);
                picker.applyStyle(theme.isLight, theme.textPrimary, theme.textSecondary,
                        accentColor, backgroundColor);
                picker.setDialogTitle("Background:");
                picker.show();
            }
        });

        // "Panel color" edits playbackColor, which paints the playback bar.
        Button playbackButton = (Button) preview.findViewById(ViewIds.playback_button);
        playbackButton.setText("Panel color");
        playbackButton.setTextColor(theme.textPrimary);
        if (Build.VERSION.SDK_INT < 21) {
            playbackButton.setBackgroundDrawable(null);
        }
        playbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ColorPickerDialog picker = new ColorPickerDialog(getContext()) {
                    @Override
                    public void onColorSelected(int selectedColor) {
                        playbackColor = selectedColor;
                        applyColors();
                        updatePanelStyles();
                    }
                };
                picker.setInitialColor(playbackColor);
                picker.setDefaultColor(theme.playbackBackground);
                picker.applyStyle(theme.isLight, theme.textPrimary, theme.textSecondary,
                        accentColor, backgroundColor);
                picker.setDialogTitle("Panel color:");
                picker.show();
            }
        });

        // The image color drives both album image backgrounds, scaled for the compact one and as
        // picked for the full-size one.
        Button imageButton = preview.findViewById(ViewIds.image_button);
        imageButton.setText("Image color");
        imageButton.setTextColor(theme.lightTextPrimary);
        if (Build.VERSION.SDK_INT < 21) {
            imageButton.setBackgroundDrawable(null);
        }
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ColorPickerDialog picker = new ColorPickerDialog(getContext()) {
                    @Override
                    public void onColorSelected(int selectedColor) {
                        imageColor = selectedColor;
                        applyColors();
                        updatePanelStyles();
                    }
                };
                picker.setInitialColor(imageColor);
                picker.setDefaultColor(theme.imageBackground);
                picker.applyStyle(theme.isLight, theme.textPrimary, theme.textSecondary,
                        accentColor, backgroundColor);
                picker.setDialogTitle("Image color:");
                picker.show();
            }
        });

        // The card color is applied only to the card view.
        Button cardButton = preview.findViewById(ViewIds.card_button);
        cardButton.setText("Card color");
        cardButton.setTextColor(theme.lightTextPrimary);
        if (Build.VERSION.SDK_INT < 21) {
            cardButton.setBackgroundDrawable(null);
        }
        cardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ColorPickerDialog picker = new ColorPickerDialog(getContext()) {
                    @Override
                    public void onColorSelected(int selectedColor) {
                        cardColor = selectedColor;
                        applyColors();
                        updatePanelStyles();
                    }
                };
                picker.setInitialColor(cardColor);
                picker.setDefaultColor(theme.cardBackground);
                picker.applyStyle(theme.isLight, theme.textPrimary, theme.textSecondary,
                        accentColor, backgroundColor);
                picker.setDialogTitle("Card color:");
                picker.show();
            }
        });

        // This runs before setView and super.onCreate, when getButton still returns null, which is
        // why switchMode and tintButtons check each button for null.
        switchMode(customizing);
        applyColors();
        // The view must be set before super.onCreate so the dialog installs it as its content.
        setView(preview);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void show() {
        // Buttons exist once super.show returns, so tinting here catches the buttons that the
        // calls during onCreate could not reach.
        super.show();
        tintButtons();
    }

    /**
     * Returns "upgrade" under the same conditions that make the positive click open the preview
     * dialog, and "ok" otherwise. For example, a customizing user outside the player package sees
     * "upgrade".
     */
    public final String getPositiveText() {
        if (limited) {
            return getContext().getString(StringRes.upgrade);
        }
        if (customizing && !AppUtils.isPlayerPackage(getContext())) {
            return getContext().getString(StringRes.upgrade);
        }
        return getContext().getString(StringRes.ok);
    }

    /**
     * Each button is null-checked because this also runs from applyColors, before the buttons have
     * been created.
     */
    public final void tintButtons() {
        Button button = getButton(DialogInterface.BUTTON_POSITIVE);
        if (button != null) {
            button.setTextColor(accentColor);
        }
        button = getButton(DialogInterface.BUTTON_NEGATIVE);
        if (button != null) {
            button.setTextColor(accentColor);
        }
        button = getButton(DialogInterface.BUTTON_NEUTRAL);
        if (button != null) {
            button.setTextColor(accentColor);
        }
    }

    /**
     * Rebuilds six swatch backgrounds from the working colors, each with a 2dp corner radius and a
     * 1dp stroke in the theme's textSecondary. A fresh GradientDrawable is made on every call
     * instead of mutating the old one.
     */
    public final void updatePanelStyles() {
        View primaryPanel = preview.findViewById(ViewIds.primary_panel);
        GradientDrawable primaryPanelBg = new GradientDrawable();
        primaryPanelBg.setColor(primaryColor);
        primaryPanelBg.setCornerRadius(AppUtils.dipToPixels(getContext().getResources(), 2));
        primaryPanelBg.setStroke(AppUtils.dipToPixelsInt(getContext().getResources(), 1), theme.textSecondary);
        primaryPanel.setBackgroundDrawable(primaryPanelBg);

        View accentPanel = preview.findViewById(ViewIds.accent_panel);
        GradientDrawable accentPanelBg = new GradientDrawable();
        accentPanelBg.setColor(accentColor);
        accentPanelBg.setCornerRadius(AppUtils.dipToPixels(getContext().getResources(), 2));
        accentPanelBg.setStroke(AppUtils.dipToPixelsInt(getContext().getResources(), 1), theme.textSecondary);
        accentPanel.setBackgroundDrawable(accentPanelBg);

        View bgPanel = preview.findViewById(ViewIds.background_panel);
        GradientDrawable bgPanelBg = new GradientDrawable();
        bgPanelBg.setColor(backgroundColor);
        bgPanelBg.setCornerRadius(AppUtils.dipToPixels(getContext().getResources(), 2));
        bgPanelBg.setStroke(AppUtils.dipToPixelsInt(getContext().getResources(), 1), theme.textSecondary);
        bgPanel.setBackgroundDrawable(bgPanelBg);

        View playbackPanel = preview.findViewById(ViewIds.playback_panel);
        GradientDrawable panelBg = new GradientDrawable();
        panelBg.setColor(playbackColor);
        panelBg.setCornerRadius(AppUtils.dipToPixels(getContext().getResources(), 2));
        panelBg.setStroke(AppUtils.dipToPixelsInt(getContext().getResources(), 1), theme.textSecondary);
        playbackPanel.setBackgroundDrawable(panelBg);

        View imagePanel = preview.findViewById(ViewIds.image_panel);
        GradientDrawable imagePanelBg = new GradientDrawable();
        imagePanelBg.setColor(imageColor);
        imagePanelBg.setCornerRadius(AppUtils.dipToPixels(getContext().getResources(), 2));
        imagePanelBg.setStroke(AppUtils.dipToPixelsInt(getContext().getResources(), 1), theme.textSecondary);
        imagePanel.setBackgroundDrawable(imagePanelBg);

        View cardPanel = preview.findViewById(ViewIds.card_panel);
        GradientDrawable cardPanelBg = new GradientDrawable();
        cardPanelBg.setColor(cardColor);
        cardPanelBg.setCornerRadius(AppUtils.dipToPixels(getContext().getResources(), 2));
        cardPanelBg.setStroke(AppUtils.dipToPixelsInt(getContext().getResources(), 1), theme.textSecondary);
        cardPanel.setBackgroundDrawable(cardPanelBg);

    }

    /**
     * The parameter shadows the field. Callers pass the field's current value, so the two agree.
     */
    public final void switchMode(boolean customizing) {
        if (customizing) {
            // Customize mode shows the control and custom panels and hides the sample preview
            // panel. The else branch reverses all three.
            preview.findViewById(ViewIds.control_panel).setVisibility(View.VISIBLE);
            View previewPanel = preview.findViewById(ViewIds.preview_panel);
            View customPanel = preview.findViewById(ViewIds.custom_panel);
            previewPanel.setVisibility(View.GONE);
            customPanel.setVisibility(View.VISIBLE);
            ((TextView) preview.findViewById(ViewIds.name)).setText(
                    AppUtils.isPlayerPackage(getContext()) ? String.format("%s (%s)", theme.name, getContext().getString(StringRes.customize)) :
                            String.format("%s (%s) - %s", theme.name, getContext().getString(StringRes.customize), getContext().getString(StringRes.app_name_pro)));
            // The swatches are refreshed on entering customize mode. After that, each picker
            // refreshes them itself.
            updatePanelStyles();

            // Labels are updated here because the neutral click changes mode after the buttons
            // already exist. The constructor only sets the first labels.
            Button button = getButton(DialogInterface.BUTTON_NEUTRAL);
            if (button != null) {
                button.setText(StringRes.default_value);
            }
            button = getButton(DialogInterface.BUTTON_POSITIVE);
            if (button != null) {
                button.setText(getPositiveText());
            }
        } else {
            preview.findViewById(ViewIds.control_panel).setVisibility(View.GONE);
            View previewPanel = preview.findViewById(ViewIds.preview_panel);
            View customPanel = preview.findViewById(ViewIds.custom_panel);
            previewPanel.setVisibility(View.VISIBLE);
            customPanel.setVisibility(View.GONE);
            ((TextView) preview.findViewById(ViewIds.name)).setText(
                    (!AppUtils.isPlayerPackage(getContext()) && limited) ? String.format("%s - %s", theme.name, getContext().getString(StringRes.app_name_pro)) :
                            theme.name);

            Button button = getButton(DialogInterface.BUTTON_NEUTRAL);
            if (button != null) {
                button.setText(StringRes.customize);
            }
            button = getButton(DialogInterface.BUTTON_POSITIVE);
            if (button != null) {
                button.setText(getPositiveText());
            }
        }
    }

    /**
     * Repaints only the views that follow the six working colors. Text colors, button tints and
     * the progress track keep the theme's stock values.
     */
    public final void applyColors() {
        preview.findViewById(ViewIds.status_bar).setBackgroundColor(primaryColor);
        preview.findViewById(ViewIds.toolbar).setBackgroundColor(primaryColor);

        Drawable pause = AppUtils.getTintedDrawable(getContext(), DrawableRes.ve_pause, accentColor);
        ((ImageView) preview.findViewById(ViewIds.image1)).setImageDrawable(pause);
        ((ImageView) preview.findViewById(ViewIds.full_image1)).setImageDrawable(pause);

        FloatingActionButton fab = (FloatingActionButton) preview.findViewById(ViewIds.fab);
        fab.setBackgroundTintList(ColorStateList.valueOf(accentColor));
        // The shuffle icon is reloaded each time. Only the button's tint follows accentColor.
        fab.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), DrawableRes.ve_shuffle, getContext().getTheme()));

        preview.findViewById(ViewIds.playback_bar).setBackgroundColor(playbackColor);

        ProgressView progress = preview.findViewById(ViewIds.progress);
        // The progress track always uses the theme's stock color. Only the filled part follows the
        // accent.
        progress.setBackgroundColor(theme.progressBackground);
        progress.setForegroundColor(accentColor);
        progress.setMax(10);
        progress.setProgress(5);

        ImageView image = (ImageView) preview.findViewById(ViewIds.image);
        image.setImageResource(DrawableRes.img_album);
        // Same 0.92 scaling as in onCreate, now applied to the working image color.
        int color = ThemeUtils.scale(imageColor, .92f);
        ViewCompat.setBackground(image, new ColorDrawable(color));

        ImageView image2 = (ImageView) preview.findViewById(ViewIds.full_image);
        image2.setImageResource(DrawableRes.img_album);
        ViewCompat.setBackground(image2, new ColorDrawable(imageColor));

        ((CardView) preview.findViewById(ViewIds.card_view)).setCardBackgroundColor(cardColor);

        if (getWindow() != null) {
            // The whole dialog window takes the background color, so changing it recolors the area
            // around every preview view.
            getWindow().setBackgroundDrawable(new ColorDrawable(backgroundColor));
        }

        // Keeps the dialog's button text in step with the current accent.
        tintButtons();
    }

    /**
     * Implemented by the caller to learn, after a successful save, whether anything differs from
     * what was stored before.
     */
    public interface ThemeChangeListener {
        void onThemeChanged(boolean changed);
    }
}
