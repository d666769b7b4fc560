/*
 * Screen that lets the user shape playback audio. It shows one vertical gain bar and on/off switch
 * per equalizer band, a preset spinner with a save or delete button, and optional reverb, bass
 * boost, virtualizer and loudness controls. setupContent probes the device's audio effects, loads
 * stored settings into an AudioEffectsHelper and an EqualizerPresets bank, then wires the fixed
 * controls before building the band columns. Each committed change is written to effectSettings
 * and then pushed to the player service through notifyEffectChanged. Hand edits to bands are kept
 * in the last preset of the bank, and a small overlay text view previews values while a bar moves
 * and fades out when it settles.
 */
package dall.studio.Dall.Player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import dall.studio.Dall.Player.view.EQHView;
import dall.studio.Dall.Player.view.EQSwitch;
import dall.studio.Dall.Player.view.EQVView;

import java.text.DecimalFormat;

import unnamed.AttrIds;
import unnamed.AudioEffectsHelper;
import unnamed.DimenIds;
import unnamed.DrawableIds;
import unnamed.EqPreset;
import unnamed.EqualizerPresets;
import unnamed.ExtraResourceIds;
import unnamed.IntBoundsListener;
import unnamed.LayoutIds;
import unnamed.Logger2;
import unnamed.Comparators;
import unnamed.MenuIds;
import unnamed.MusicController;
import unnamed.PresetDatabase;
import unnamed.PreviewDialog;
import unnamed.AppUtils;
import unnamed.StringIds;
import unnamed.TextInputDialog;
import unnamed.ThemeTints;
import unnamed.ThemeUtils;
import unnamed.ThreadPools;
import unnamed.ViewIds;

public class EQActivity extends MusicActivity {
    /**
     * Overlay whose visibility follows the global equalizer state. It is made invisible when the
     * equalizer is on, and visible when the toolbar switch turns the equalizer off.
     */
    public View eqMask;
    public TextView toastView;
    /**
     * Indexed by band number, parallel to bandSwitches and presetBank.bandNames; both arrays are
     * sized to presetBank.bandCount in buildBandPanel.
     */
    public EQVView[] bandBars;
    public EQSwitch[] bandSwitches;
    /**
     * These are looked up only when the matching has flag is true; otherwise they stay null and
     * their panels are set to GONE.
     */
    public EQHView bassBar, virtualBar, loudnessBar;
    public EQSwitch bassSwitch, virtualSwitch, loudnessSwitch;
    public Spinner presetSpinner;
    public ImageButton presetButton;
    public EqualizerPresets presetBank;
    /**
     * Primary theme text color used to tint the preset button icon; it must be read before
     * updateSaveButton first runs.
     */
    public int textColor;
    /**
     * Preset whose levels the band bars show; it is replaced by selectPreset, by saveBandLevels
     * and by the delete and save actions.
     */
    public EqPreset currentPreset;
    /**
     * Support flags for the optional effects. The device scan in setupContent only ever sets flags
     * to true, so with these defaults hasLoudness is the only one it can change.
     */
    public boolean hasBassBoost = true;
    public boolean hasVirtualizer = true;
    public boolean hasReverb = true;
    public boolean hasLoudness = false;
    public AudioEffectsHelper effectSettings;
    /**
     * Runs the delayed toast hide; showToast clears every message on this handler, so it should
     * carry nothing else.
     */
    public Handler uiHandler2 = new Handler();
    /**
     * One decimal place, used by formatGain for values in hundredths of a dB.
     */
    public static final DecimalFormat gainFormat = new DecimalFormat("0.0");

    /**
     * Rounds value/maxValue to a whole percent, half up for non-negative input. For example, 500
     * of 1000 gives 50.5, truncated to "50%", and 995 of 1000 gives 100.0, so "100%".
     */
    public static String formatPercent(int value, int maxValue) {
        return (int) ((float) value / maxValue * 100f + 0.5f) + "%";
    }

    public static String formatGain(int value) {
        // Input is in hundredths of a dB, so 350 becomes 3.5 and -1500 becomes -15.0.
        final float db = value / 100f;
        final StringBuilder sb = new StringBuilder();
        final String formatted = gainFormat.format(db);
        // Anything that formats to zero, including small negatives such as -4 which give "-0.0",
        // is printed as plain "0.0 dB" with no sign.
        if (!"0.0".equals(formatted) && !"-0.0".equals(formatted)) {
            if (db < 0f) {
                sb.append(formatted);
            }
            else {
                // Positive gains get an explicit plus sign, so 350 gives "+3.5 dB", while -250
                // keeps the formatter's minus and gives "-2.5 dB".
                sb.append("+");
                sb.append(formatted);
            }
        }
        else {
            sb.append("0.0");
        }
        return sb.append(" dB").toString();
    }

    /**
     * Click handler for one band's switch. The switch can only be turned off from here, which
     * resets that band to 0 dB; a band is switched on by moving its bar.
     */
    public class BandSwitchListener implements View.OnClickListener {

        public final short band;
        public final String label;

        public BandSwitchListener(short band, String label) {
            this.band = band;
            this.label = label;
        }

        @Override
        public void onClick(View view) {
            EQSwitch s = (EQSwitch) view;
            // Clicks on a switch that is already unchecked do nothing.
            if (s.isChecked()) {
                s.setChecked(false);
                bandBars[band].setValue(0);
                String v = formatGain(0);
                // Shows "0.0 dB" briefly and lets it fade on its own, because no bar release
                // follows to hide it.
                showToastDelayed(v);
                // Saving after the bar reset makes the zero land in the manual preset and reach
                // the player.
                saveBandLevels();
                bandBars[band].setContentDescription(label + " " + v);
                bandSwitches[band].setContentDescription(label + " " + getString(StringIds.off));
            }
        }
    }

    /**
     * Bar callbacks for one band: onLowerBound only previews the value in the overlay, while
     * onUpperBound commits it.
     */
    public class BandBarListener implements IntBoundsListener {

        public final short band;
        public final String label;

        public BandBarListener(short band, String label) {
            this.band = band;
            this.label = label;
        }

        @Override
        public void onLowerBound(int value) {
            // Keeps the switch in step with the bar while the value moves, without storing
            // anything.
            bandSwitches[band].setChecked(value != 0);
            String v = formatGain(value);
            showToast(v);
        }

        @Override
        public void onUpperBound(int value) {
            bandSwitches[band].setChecked(value != 0);
            hideToast();
            // Commits the current value of every band bar, not just this one, and switches the
            // spinner to the manual preset.
            saveBandLevels();
            bandBars[band].setContentDescription(label + " " + formatGain(value));
            bandSwitches[band].setContentDescription(label + " " + getString(value != 0 ? StringIds.on : StringIds.off));
        }
    }

    /**
     * Copies all bar values into the last preset of the bank, stores and applies them under that
     * preset's name, and selects it in the spinner. It reads bandBars for every index below
     * presetBank.bandCount. If the spinner then reports the selection, selectPreset finds the
     * stored levels and name already equal and skips a second effect update.
     */
    public final void saveBandLevels() {
        // manual band edits are stored in the last preset of the list
        final int lastPresetIndex = presetBank.presets.size() - 1;
        // currentPreset is switched to that last preset, so the save button and later saves act on
        // it.
        currentPreset = presetBank.presets.get(lastPresetIndex);
        for (short i = 0; i < presetBank.bandCount; i++) {
            // Bar values use the same hundredths-of-a-dB unit as preset levels, narrowed back to
            // short.
            currentPreset.levels[i] = (short) bandBars[i].getValue();
        }
        effectSettings.storeBandLevels(currentPreset.levels);
        effectSettings.setBandLevels(currentPreset.levels);
        effectSettings.setPresetName(currentPreset.name);
        presetSpinner.setSelection(lastPresetIndex);
        notifyEffectChanged();
    }

    /**
     * Makes a preset current after a spinner selection, a delete or a save. The bars are redrawn
     * first; stored settings are overwritten and the player notified only when the stored levels
     * or name differ. A null preset is ignored without touching the save button.
     */
    public final void selectPreset(EqPreset preset) {
        if (preset == null) {
            return;
        }
        try {
            currentPreset = preset;
            refreshBandViews();

            final short[] levels = currentPreset.levels;
            final String currentPresetName = effectSettings.getPresetName();
            final short[] bandLevels = effectSettings.getBandLevels();

            // Arrays of different length, or a null on either side, count as different, so the
            // preset gets written.
            boolean sameLevels = levels != null && bandLevels != null && levels.length == bandLevels.length;
            if (sameLevels) {
                for (int i = 0; i < bandLevels.length; i++) {
                    if (levels[i] != bandLevels[i]) {
                        sameLevels = false;
                        break;
                    }
                }
            }
            // Writing only on a real change keeps a spinner callback for the preset already in
            // force from re-applying effects. For example, if the stored name matches but one band
            // differs by 100, both name and levels are written.
            if (!sameLevels || !TextUtils.equals(currentPresetName, currentPreset.name)) {
                effectSettings.setPresetName(currentPreset.name);
                effectSettings.setBandLevels(levels);
                notifyEffectChanged();
            }
        } catch (Throwable e) {
            AppUtils.showErrorRes(this, StringIds.operation_failed, e, true);
        }

        // Runs even after a failure, so the button matches whatever currentPreset now holds.
        updateSaveButton();
    }

    /**
     * Pushes currentPreset's levels into every band bar and switch, with a switch checked exactly
     * when its level is non-zero. Does nothing when there is no current preset.
     */
    public final void refreshBandViews() {
        if (currentPreset != null) {
            for (short i = 0; i < presetBank.bandCount; i++) {
                final short v = currentPreset.levels[i];
                bandBars[i].setValue(v);
                bandSwitches[i].setChecked(v != 0);
                bandBars[i].setContentDescription(presetBank.bandNames[i] + " " + formatGain(v));
                bandSwitches[i].setContentDescription(presetBank.bandNames[i] + " " + getString(v != 0 ? StringIds.on : StringIds.off));
            }
        }
    }

    /**
     * Asks the player service to apply the stored effect settings; when getPlayerService returns
     * null nothing is applied here, but the settings are still stored.
     */
    public final void notifyEffectChanged() {
        final MusicController mp = getPlayerService();
        if (mp != null) {
            mp.applyEffects();
        }
    }

    /**
     * Picks the preset button by the current preset's source, with icons tinted with textColor. DB
     * gets the close icon, whose click deletes the preset; USER gets the save icon; any other
     * source hides the button.
     */
    public final void updateSaveButton() {
        if (currentPreset == null) {
            presetButton.setVisibility(View.GONE);
        }
        switch (currentPreset.source) {
            case DB: {
                final Drawable drawable = ContextCompat.getDrawable(this, DrawableIds.notification_close_normal);
                drawable.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
                presetButton.setImageDrawable(drawable);
                presetButton.setVisibility(View.VISIBLE);
                break;
            }
            case USER: {
                final Drawable drawable = ContextCompat.getDrawable(this, DrawableIds.ic_save_24dp);
                drawable.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
                presetButton.setImageDrawable(drawable);
                presetButton.setVisibility(View.VISIBLE);
                break;
            }
            default:
                presetButton.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the toast, cancelling any pending hide and running animation.
     */
    public final void showToast(String text) {
        // A null token removes every pending callback, including a delayed hide from
        // showToastDelayed, so a new preview is not hidden early.
        uiHandler2.removeCallbacksAndMessages(null);
        // Cancels a fade still running from hideToast, which would otherwise end by making the
        // view invisible.
        toastView.clearAnimation();
        toastView.setText(text);
        toastView.setVisibility(View.VISIBLE);
    }

    public final void showToastDelayed(String text) {

        showToast(text);

        // The text stays for 400 ms and then fades over another 400 ms; a showToast in between
        // cancels the hide.
        uiHandler2.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideToast();
            }
        }, 400);
    }

    /**
     * Fades out the toast if it is visible.
     */
    public final void hideToast() {
        // Skips the fade when the view is already hidden, so repeated releases do not start it
        // again.
        if (toastView.getVisibility() == View.VISIBLE) {
            final Animation a = new AlphaAnimation(1f, 0f);
            a.setDuration(400);
            a.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // INVISIBLE keeps the overlay's layout space, so the surrounding layout does
                    // not shift each time it hides.
                    toastView.setVisibility(View.INVISIBLE);
                    // Leaves the view's alpha at 1, so a later showToast is fully opaque.
                    toastView.setAlpha(1f);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            toastView.startAnimation(a);
        }
    }


    /**
     * Reads the global on/off state from the stored effect settings; it drives the mask and the
     * toolbar switch.
     */
    public final boolean isEqualizerEnabled() {
        return effectSettings.isEnabled();
    }

    @Override

    public void setupContent(Bundle savedInstanceState) {
        setContentView(LayoutIds.eq);
        setTitle(StringIds.equalizer);
        AudioEffect.Descriptor[] effects = null;
        try {
            // A failed query is logged and leaves effects null, which keeps every support flag at
            // its default.
            effects = AudioEffect.queryEffects();
        } catch (Throwable e) {
            Logger2.logError(e);
        }
        // The effect type constants checked below exist from API 18, and the loudness type only
        // from API 19, hence the version checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (effects != null) {
                for (AudioEffect.Descriptor d : effects) {
                    if (AudioEffect.EFFECT_TYPE_ENV_REVERB.equals(d.type)) {
                        hasReverb = true;
                    }
                    if (AudioEffect.EFFECT_TYPE_VIRTUALIZER.equals(d.type)) {
                        hasVirtualizer = true;
                    }
                    if (AudioEffect.EFFECT_TYPE_BASS_BOOST.equals(d.type)) {
                        hasBassBoost = true;
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && AudioEffect.EFFECT_TYPE_LOUDNESS_ENHANCER.equals(d.type)) {
                        hasLoudness = true;
                    }
                }
            }
        }

        effectSettings = new AudioEffectsHelper(this);

        // The preset bank is built from effectSettings, so the helper has to exist first.
        presetBank = EqualizerPresets.create(this, effectSettings);

        final String prefsPresetName = effectSettings.getPresetName();
        // A missing stored name is passed on as null. currentPreset's name and levels are read
        // next, so getPreset has to yield a preset here.
        currentPreset = presetBank.getPreset(prefsPresetName);
        // On first use the chosen preset's name is stored, so selectPreset has a stored name to
        // compare against.
        if (prefsPresetName == null) {
            effectSettings.setPresetName(currentPreset.name);
        }
        // Missing stored levels are seeded from the same preset, keeping the stored name and
        // levels consistent.
        if (effectSettings.getBandLevels() == null) {
            final short[] initialLevels = currentPreset.levels;
            effectSettings.setBandLevels(initialLevels);
        }

        textColor = ThemeUtils.getThemeColor(this, AttrIds.textPrimary);

        setupControls();

        buildBandPanel();

        updateSaveButton();
    }

    /**
     * Zero-width view with weight 1; the spacers share the leftover width equally, spreading the
     * band columns and scales across the panel.
     */
    public final View createSpacer() {
        final View space = new View(this);
        final LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        p.weight = 1f;
        space.setLayoutParams(p);
        return space;
    }

    @SuppressLint("RtlHardcoded")
    public final LinearLayout createScaleLabels(LayoutInflater inflater, String maxText, String zero, String minText, boolean leftSide) {

        final LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        ll.setGravity(leftSide ? Gravity.RIGHT : Gravity.LEFT);
        final int generalPadding = getResources().getDimensionPixelOffset(DimenIds.eq_smallest_padding);
        final int scaleHPadding = getResources().getDimensionPixelOffset(DimenIds.eq_scale_h_padding);
        if (leftSide) {
            ll.setPadding(0, 0, scaleHPadding, 0);
        }
        else {
            ll.setPadding(scaleHPadding, 0, 0, 0);
        }

        final int scaleVPadding = getResources().getDimensionPixelOffset(DimenIds.eq_scale_v_padding);
        TextView spaceText;
        TextView t;

        // Inflated from the same layout as the band name labels but left empty, so it takes the
        // same height and lines the scale up with the bars.
        spaceText = (TextView) inflater.inflate(LayoutIds.eq_text, ll, false);
        spaceText.setPadding(0, 0, 0, generalPadding);
        ll.addView(spaceText);

        t = (TextView) inflater.inflate(LayoutIds.eq_text, ll, false);
        LinearLayout.LayoutParams linParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                0
        );
        linParams.weight = 1f;
        t.setLayoutParams(linParams);
        t.setText(maxText);
        t.setPadding(0, scaleVPadding, 0, 0);
        ll.addView(t);

        t = (TextView) inflater.inflate(LayoutIds.eq_text, ll, false);
        t.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        t.setText(zero);
        ll.addView(t);

        t = (TextView) inflater.inflate(LayoutIds.eq_text, ll, false);
        // Bottom gravity pins the min text to the bottom of its weighted cell, level with the
        // bottom of the bars.
        t.setGravity(Gravity.BOTTOM);
        linParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                0
        );
        linParams.weight = 1f;
        t.setLayoutParams(linParams);
        t.setText(minText);
        t.setPadding(0, 0, 0, scaleVPadding);
        ll.addView(t);

        final View bottomSpace = new View(this);
        // bottom spacer as tall as the band switch plus its padding
        final int controlSize = getResources().getDimensionPixelSize(DimenIds.eq_btn_width);
        bottomSpace.setLayoutParams(new LinearLayout.LayoutParams(0, controlSize + generalPadding));
        ll.addView(bottomSpace);

        return ll;
    }

    /**
     * Adds a spacer before each band column, the left scale before the first column, and the right
     * scale plus a closing spacer after the last. Each column holds the band name, a vertical bar
     * over the bank's level range and an on/off switch, wired to listeners for that band index.
     */
    public final void buildBandPanel() {
        final LinearLayout panel = findViewById(ViewIds.eq_panel);
        final LayoutInflater inflater = LayoutInflater.from(this);
        final int generalPadding = getResources().getDimensionPixelOffset(DimenIds.eq_smallest_padding);
        final int barWidth = getResources().getDimensionPixelSize(DimenIds.eq_v_width);

        final short bandLevelRange[] = presetBank.bandLevelRange;
        final short minimumDisplayedEqLevel = bandLevelRange[0];
        final short maximumDisplayedEqLevel = bandLevelRange[1];

        // Scale labels are whole dB: the range ends, in hundredths of a dB, are divided by 100
        // with truncation toward zero, so 1500 gives "15" and -1550 gives "-15".
        final String maxText = Integer.toString(maximumDisplayedEqLevel / 100);
        final String minText = Integer.toString(minimumDisplayedEqLevel / 100);
        final int maxBandsCount = presetBank.bandCount;
        // Arrays are sized to the full band count even when fewer columns are built below.
        bandBars = new EQVView[maxBandsCount];
        bandSwitches = new EQSwitch[maxBandsCount];

        final short[] levels = currentPreset.levels;
        // show no more bands than the preset has levels for
        final int bandsCount = levels == null || maxBandsCount <= levels.length ? maxBandsCount : levels.length;
        for (short i = 0; i < bandsCount; i++) {
            panel.addView(createSpacer());

            if (i == 0) panel.addView(createScaleLabels(inflater, maxText, "0", minText, true));

            final LinearLayout ll = new LinearLayout(this);
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
            ll.setGravity(Gravity.CENTER_HORIZONTAL);

            final String bandName = presetBank.bandNames[i];

            final TextView bandLabel = (TextView) inflater.inflate(LayoutIds.eq_text, ll, false);
            bandLabel.setText(bandName);
            bandLabel.setPadding(0, 0, 0, generalPadding);
            ll.addView(bandLabel);

            final EQVView vBar = (EQVView) inflater.inflate(LayoutIds.eq_bar, ll, false);
            // Fixed width and weight 1 on the height let each bar fill the column between its
            // label and its switch.
            final LinearLayout.LayoutParams linparams = new LinearLayout.LayoutParams(barWidth, 0);
            linparams.weight = 1F;
            vBar.setLayoutParams(linparams);
            vBar.setMin(minimumDisplayedEqLevel);
            vBar.setMax(maximumDisplayedEqLevel);

            vBar.setValue(currentPreset.levels[i]);

            vBar.setContentDescription(bandName + " " + formatGain(currentPreset.levels[i]));
            vBar.setOnValueChangedListener(new BandBarListener(i, bandName));
            ll.addView(vBar);

            bandBars[i] = vBar;

            final EQSwitch bandSelect = (EQSwitch) inflater.inflate(LayoutIds.eq_btn, ll, false);
            ll.addView(bandSelect);
            bandSelect.setChecked(currentPreset.levels[i] != 0);

            bandSelect.setContentDescription(bandName + " " + getString(currentPreset.levels[i] != 0 ? StringIds.on : StringIds.off));
            bandSelect.setOnClickListener(new BandSwitchListener(i, bandName));

            bandSwitches[i] = bandSelect;

            panel.addView(ll);

            // The right scale and closing spacer follow the last column built; with a single band
            // they come right after the left scale and that one column.
            if (i == bandsCount - 1) {
                panel.addView(createScaleLabels(inflater, maxText, "0", minText, false));
                panel.addView(createSpacer());
            }
        }
    }

    /**
     * Finds and wires the controls declared in the layout: the mask, the overlay text, the preset
     * spinner and button, then the reverb, bass boost, virtualizer and loudness panels. Each
     * optional panel is hidden when its flag is false. Each effect control stores its value in
     * effectSettings and calls notifyEffectChanged when a change is committed.
     */
    public final void setupControls() {
        eqMask = findViewById(ViewIds.eq_mask);

        // Only hides the mask; when the equalizer is off, the mask keeps the layout's own
        // visibility.
        if (isEqualizerEnabled()) eqMask.setVisibility(View.INVISIBLE);

        toastView = findViewById(ViewIds.toast);

        presetSpinner = findViewById(ViewIds.preset_spinner);
        // The adapter is backed by presetBank.presets itself, so adds and removes on that list
        // show up after notifyDataSetChanged.
        ArrayAdapter<EqPreset> presetAdapter = new ArrayAdapter<>(this, LayoutIds.spinner_item, presetBank.presets);
        presetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        presetSpinner.setAdapter(presetAdapter);
        int index = presetBank.presets.indexOf(currentPreset);
        // A current preset not found in the list falls back to the first entry.
        presetSpinner.setSelection(index < 0 ? 0 : index);
        presetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selection goes through selectPreset, which skips storage and notification when
                // nothing differs.
                selectPreset(presetBank.presets.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        if (isDarkTheme()) ThemeTints.tintSpinner(presetSpinner);

        presetButton = findViewById(ViewIds.preset_button);
        presetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Presets with the DB source are deleted here; the USER source instead opens a
                // dialog that saves the current levels under a new name.
                if (currentPreset != null && currentPreset.source == EqPreset.PresetSource.DB) {
                    PresetDatabase.deletePreset(getDatabaseHelper(), currentPreset.id);
                    presetBank.presets.remove(currentPreset);
                    ((BaseAdapter) presetSpinner.getAdapter()).notifyDataSetChanged();
                    // Selecting index 0 may raise no callback when 0 was already selected, so
                    // selectPreset is also called directly.
                    presetSpinner.setSelection(0);
                    selectPreset(presetBank.presets.get(0));
                }
                else if (currentPreset != null && currentPreset.source == EqPreset.PresetSource.USER) {
                    final TextInputDialog d = new TextInputDialog(EQActivity.this, StringIds.save_preset, EQActivity.this.getString(StringIds.preset_message), null);
                    d.setButton(DialogInterface.BUTTON_POSITIVE, getString(StringIds.ok), new DialogInterface.OnClickListener() {
                        @SuppressLint("StaticFieldLeak")
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final String name = ((TextInputDialog) dialog).getInputText();
                            // The database write runs on ThreadPools.EXECUTOR; the list, adapter
                            // and spinner are touched only in onPostExecute, on the UI thread.
                            new AsyncTask<Void, Void, EqPreset>() {

                                @Override
                                public EqPreset doInBackground(Void... v) {
                                    // currentPreset is read when the task runs, so the saved
                                    // levels are those current at that moment, not when OK was
                                    // pressed.
                                    if (currentPreset == null) {
                                        return null;
                                    }
                                    return PresetDatabase.savePreset(getDatabaseHelper(), name, currentPreset.levels);
                                }

                                @Override
                                public void onPostExecute(EqPreset result) {
                                    if (result != null) {
                                        presetBank.presets.add(result);
                                        // The list is re-sorted after the add, so the new preset's
                                        // position is looked up again before it is selected.
                                        AppUtils.sortSafely(presetBank.presets, Comparators.getSortOrderComparator());
                                        ((BaseAdapter) presetSpinner.getAdapter()).notifyDataSetChanged();
                                        presetSpinner.setSelection(presetBank.presets.indexOf(result));
                                        selectPreset(result);
                                    }
                                    else {
                                        // A null result, from the save itself or from a missing
                                        // current preset, is shown as an operation failure.
                                        AppUtils.showErrorRes(EQActivity.this, StringIds.operation_failed, null, false);
                                    }
                                }
                            }.executeOnExecutor(ThreadPools.EXECUTOR);
                        }
                    });
                    d.setButton(DialogInterface.BUTTON_NEGATIVE, getString(StringIds.cancel), (DialogInterface.OnClickListener) null);
                    d.show();
                }
            }
        });

        final View reverbs = findViewById(ViewIds.reverb_panel);
        if (!hasReverb) {
            reverbs.setVisibility(View.GONE);
        }
        else {
            Spinner reverbSpinner = findViewById(ViewIds.reverb_spinner);
            ArrayAdapter<String> reverbAdapter = new ArrayAdapter<>(this, LayoutIds.spinner_item, getResources().getStringArray(ExtraResourceIds.reverb));
            reverbAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            reverbSpinner.setAdapter(reverbAdapter);
            final int nPresets = effectSettings.getReverbPreset();
            // A stored reverb index at or past the array length shows entry 0, while the stored
            // value is left as it is until the user picks one.
            reverbSpinner.setSelection(nPresets >= reverbAdapter.getCount() ? 0 : nPresets);
            reverbSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Comparing with the stored value stops a selection of the reverb already
                    // stored, such as the initial callback, from rewriting and re-applying it.
                    if (position != effectSettings.getReverbPreset()) {
                        effectSettings.setReverbPreset(position);
                        notifyEffectChanged();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            if (isDarkTheme()) ThemeTints.tintSpinner(reverbSpinner);
        }

        final View bassPanel = findViewById(ViewIds.bass_panel);
        if (!hasBassBoost) {
            bassPanel.setVisibility(View.GONE);
        }
        else {
            bassBar = findViewById(ViewIds.bass_bar);
            bassSwitch = findViewById(ViewIds.bass_btn);
            // Strength runs from 0 to 1000 and is shown as a percentage of 1000.
            bassBar.setMin(0);
            bassBar.setMax(1000);
            final int i = effectSettings.getBassStrength();
            bassBar.setValue(i);
            bassBar.setContentDescription(getString(StringIds.bass_boost) + " " + formatPercent(i, 1000));
            bassSwitch.setChecked(i != 0);
            bassSwitch.setContentDescription(getString(StringIds.bass_boost) + " " + getString(i != 0 ? StringIds.on : StringIds.off));

            bassBar.setOnValueChangedListener(new IntBoundsListener() {
                @Override
                public void onLowerBound(int value) {
                    // Unlike the virtualizer and loudness previews, this one leaves the switch
                    // alone; the switch is updated on release.
                    if (value == 0) {
                        showToast(getString(StringIds.off));
                    }
                    else {
                        showToast(formatPercent(value, 1000));
                    }
                }

                @Override
                public void onUpperBound(int value) {
                    // Release commits the change: switch state, stored strength, player update,
                    // then the spoken descriptions.
                    bassSwitch.setChecked(value != 0);
                    hideToast();
                    effectSettings.setBassStrength(value);
                    notifyEffectChanged();
                    bassSwitch.setContentDescription(getString(StringIds.bass_boost) + " " + getString(value != 0 ? StringIds.on : StringIds.off));
                    bassBar.setContentDescription(getString(StringIds.bass_boost) + " " + formatPercent(value, 1000));
                }
            });

            bassSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Turning the switch off resets the bar and the stored strength to 0 at once;
                    // moving the bar turns it back on.
                    if (bassSwitch.isChecked()) {
                        bassSwitch.setChecked(false);
                        bassBar.setValue(0);
                        showToastDelayed(getString(StringIds.off));
                        effectSettings.setBassStrength(0);
                        notifyEffectChanged();
                        bassSwitch.setContentDescription(getString(StringIds.bass_boost) + " " + getString(StringIds.off));
                        bassBar.setContentDescription(getString(StringIds.bass_boost) + " 0%");
                    }
                }
            });
        }

        final View virtualPanel = findViewById(ViewIds.virtual_panel);
        if (!hasVirtualizer) {
            virtualPanel.setVisibility(View.GONE);
        }
        else {
            virtualBar = findViewById(ViewIds.virtual_bar);
            virtualSwitch = findViewById(ViewIds.virtual_btn);
            virtualBar.setMin(0);
            virtualBar.setMax(1000);
            final int i = effectSettings.getVirtualizerStrength();
            virtualBar.setValue(i);
            virtualBar.setContentDescription(getString(StringIds.virtualizer) + " " + formatPercent(i, 1000));
            virtualSwitch.setChecked(i != 0);
            virtualSwitch.setContentDescription(getString(StringIds.virtualizer) + " " + getString(i != 0 ? StringIds.on : StringIds.off));
            virtualBar.setOnValueChangedListener(new IntBoundsListener() {
                @Override
                public void onLowerBound(int value) {
                    // The switch follows the bar both while the value moves and on release.
                    virtualSwitch.setChecked(value != 0);
                    if (value == 0) {
                        showToast(getString(StringIds.off));
                    }
                    else {
                        showToast(formatPercent(value, 1000));
                    }
                }

                @Override
                public void onUpperBound(int value) {
                    virtualSwitch.setChecked(value != 0);
                    hideToast();
                    effectSettings.setVirtualizerStrength(value);
                    notifyEffectChanged();
                    virtualSwitch.setContentDescription(getString(StringIds.virtualizer) + " " + getString(value != 0 ? StringIds.on : StringIds.off));
                    virtualBar.setContentDescription(getString(StringIds.virtualizer) + " " + formatPercent(value, 1000));
                }
            });

            virtualSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (virtualSwitch.isChecked()) {
                        virtualSwitch.setChecked(false);
                        virtualBar.setValue(0);
                        showToastDelayed(getString(StringIds.off));
                        effectSettings.setVirtualizerStrength(0);
                        notifyEffectChanged();
                        virtualSwitch.setContentDescription(getString(StringIds.virtualizer) + " " + getString(StringIds.off));
                        virtualBar.setContentDescription(getString(StringIds.virtualizer) + " 0%");
                    }
                }
            });
        }

        final View loudnessPanel = findViewById(ViewIds.loudness_panel);
        if (!hasLoudness) {
            loudnessPanel.setVisibility(View.GONE);
        }
        else {
            loudnessBar = findViewById(ViewIds.loudness_bar);
            loudnessSwitch = findViewById(ViewIds.loudness_btn);
            loudnessBar.setMin(0);
            // Gain runs from 0 to 2000 hundredths of a dB, so the top of the bar is +20.0 dB; a
            // value of 0 is described as off rather than "0.0 dB".
            loudnessBar.setMax(2000);
            final int i = effectSettings.getLoudnessGain();
            loudnessBar.setValue(i);
            loudnessBar.setContentDescription(getString(StringIds.loudness_enhancer) + " " + (i != 0 ? formatGain(i) : getString(StringIds.off)));
            loudnessSwitch.setChecked(i != 0);
            loudnessSwitch.setContentDescription(getString(StringIds.loudness_enhancer) + " " + getString(i != 0 ? StringIds.on : StringIds.off));
            loudnessBar.setOnValueChangedListener(new IntBoundsListener() {
                @Override
                public void onLowerBound(int value) {
                    loudnessSwitch.setChecked(value != 0);
                    if (value == 0) {
                        showToast(getString(StringIds.off));
                    }
                    else {
                        showToast(formatGain(value));
                    }
                }

                @Override
                public void onUpperBound(int value) {
                    loudnessSwitch.setChecked(value != 0);
                    effectSettings.setLoudnessGain(value);
                    hideToast();
                    notifyEffectChanged();
                    loudnessSwitch.setContentDescription(getString(StringIds.loudness_enhancer) + " " + getString(value != 0 ? StringIds.on : StringIds.off));
                    loudnessBar.setContentDescription(getString(StringIds.loudness_enhancer) + " " + (value != 0 ? formatGain(value) : getString(StringIds.off)));
                }
            });

            loudnessSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (loudnessSwitch.isChecked()) {
                        loudnessSwitch.setChecked(false);
                        loudnessBar.setValue(0);
                        showToastDelayed(getString(StringIds.off));
                        effectSettings.setLoudnessGain(0);
                        notifyEffectChanged();
                        loudnessSwitch.setContentDescription(getString(StringIds.loudness_enhancer) + " " + getString(StringIds.off));
                        loudnessBar.setContentDescription(getString(StringIds.loudness_enhancer) + " " + getString(StringIds.off));
                    }
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(MenuIds.eq_menu, menu);
        SwitchCompat s = menu.findItem(ViewIds.eq_switch).getActionView().findViewById(ViewIds.toolbar_switch);
        s.setChecked(isEqualizerEnabled());
        s.setContentDescription(getString(StringIds.equalizer) + " " + getString(isEqualizerEnabled() ? StringIds.on : StringIds.off));
        s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The switch is applied only when AppUtils.isPlayerPackage passes: it stores the
                // state, updates the mask and notifies the player. Otherwise an attempt to turn it
                // on is undone and a preview dialog is shown.
                if (AppUtils.isPlayerPackage(EQActivity.this)) {
                    effectSettings.setEnabled(isChecked);
                    eqMask.setVisibility(isChecked ? View.INVISIBLE : View.VISIBLE);
                    Toast.makeText(buttonView.getContext(), getString(StringIds.equalizer) + ": " + getString(isChecked ? StringIds.on : StringIds.off), Toast.LENGTH_SHORT).show();
                    notifyEffectChanged();
                    buttonView.setContentDescription(getString(StringIds.equalizer) + " " + getString(isChecked ? StringIds.on : StringIds.off));
                }
                else if (isChecked) {
                    // Unchecking here fires this listener again with false, which matches neither
                    // branch, so it does not loop.
                    buttonView.setChecked(false);
                    new PreviewDialog(EQActivity.this, true, "Equalizer", "AcmeEqualizer").show();
                }
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item returns true, so all selections count as handled here.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        else if (item.getItemId() == ViewIds.volume) {
            final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                // ADJUST_SAME with FLAG_SHOW_UI shows the system volume panel for the music stream
                // without changing the level.
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
            }
        }
        return true;
    }

    @Override
    public boolean isCastEnabled() {
        return false;
    }

    @Override
    public int getDefaultNavItemId() {
        return ViewIds.equalizer;
    }
}
