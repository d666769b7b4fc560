/*
 * Creates, configures and frees Android audio effects on one audio session: an equalizer, bass
 * boost, virtualizer, preset reverb and, from API 19, a loudness enhancer. applyEffects reads
 * current values from the settings helper, creates each effect lazily and enables only those with
 * a nonzero value. When settings are off, it disables the existing effects without freeing them.
 * setLoudnessGain adds a runtime percentage on top of the stored loudness gain, and release tears
 * every effect down so that a later applyEffects recreates it. Errors are caught and logged rather
 * than thrown.
 */
package unnamed;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.os.Build;

public class AudioEffectManager {

	public final AudioEffectsHelper settings;

	/**
	 * Audio session that every effect is attached to; it is fixed for this manager's lifetime.
	 */
	public final int sessionId;

	public Equalizer equalizer;

	public BassBoost bassBoost;

	public Virtualizer virtualizer;

	public PresetReverb presetReverb;

	/**
	 * Held as the base type; it is created and cast to LoudnessEnhancer only inside API 19 checks.
	 */
	public AudioEffect loudnessEnhancer;

	/**
	 * Runtime boost from setLoudnessGain, equal to gain times 100 and rounded, added to the stored
	 * gain to form the millibel target.
	 */
	public int loudnessPercent = 0;

	public AudioEffectManager(AudioEffectsHelper settings, int sessionId) {
		this.settings = settings;
		this.sessionId = sessionId;
	}

	public int getSessionId() {
		return sessionId;
	}

	/**
	 * The equalizer is released in its own try, so a failure there still lets the other effects be
	 * released; each field is nulled so applyEffects builds a fresh instance.
	 */
	public void release() {
		try {
			if (equalizer != null) {
				equalizer.setEnabled(false);
				equalizer.release();
				equalizer = null;
			}
		} catch (Throwable t) {
			Logger2.logError("Error when releasing EQ: ", t);
			Logger2.logError(t);
		}

		try {
			if (bassBoost != null) {
				bassBoost.setEnabled(false);
				bassBoost.release();
				bassBoost = null;
			}
			if (virtualizer != null) {
				virtualizer.setEnabled(false);
				virtualizer.release();
				virtualizer = null;
			}
			if (presetReverb != null) {
				presetReverb.setEnabled(false);
				presetReverb.release();
				presetReverb = null;
			}
			if (loudnessEnhancer != null) {
				loudnessEnhancer.setEnabled(false);
				loudnessEnhancer.release();
				loudnessEnhancer = null;
			}
		} catch (Throwable t) {
			Logger2.logError("Error when releasing EQ: ", t);
			Logger2.logError(t);
		}
	}

	public void applyEffects() {
		try {
			if (settings.isEnabled()) {
				if (equalizer == null) {
					// Created once at priority 0 on the stored session and reused on later calls.
					equalizer = new Equalizer(0, sessionId);
				}
				int status;

				// Apply the equalizer

				short[] arr = settings.getBandLevels();

				// The loop index is used as the equalizer band number, so the array must be in
				// band order with no more entries than the device has bands.
				for (short i = 0; i < arr.length; i++) {
					equalizer.setBandLevel(i, arr[i]);
				}

				status = equalizer.setEnabled(true);

				if (Logger2.enabled) {
					// Status 0 alone is not reported as success unless this instance also holds
					// control of the effect.
					if (status == 0 && equalizer.hasControl()) {
						Logger2.info("Equalizer enabled successfully.");
					} else {
						Logger2.warn("Equalizer enable failed with status code: " + status + ".");
					}
				}

				// Apply the bass boost
				if (bassBoost == null) {
					bassBoost = new BassBoost(0, sessionId);
				}

				int bs = settings.getBassStrength();

				bassBoost.setStrength((short) bs);
				// A strength of 0 means off, so the effect is disabled instead of running at zero.
				bassBoost.setEnabled(bs != 0);

				// Apply virtualizer
				if (virtualizer == null) {
					virtualizer = new Virtualizer(0, sessionId);
				}

				int vs =  settings.getVirtualizerStrength();

				virtualizer.setStrength((short) vs);
				virtualizer.setEnabled(vs != 0);

				// Apply preset reverb
				if (presetReverb == null) {
					presetReverb = new PresetReverb(0, sessionId);
				}

				int ps = settings.getReverbPreset();

				presetReverb.setPreset((short) ps);
				// Preset 0 is treated as no reverb and disables the effect.
				presetReverb.setEnabled(ps != 0);
				
				// Apply loudness enhancer
				if (Build.VERSION.SDK_INT >= 19) {
					try {
						// Example: a stored gain of 300 plus a loudnessPercent of 50 gives a 350
						// mB target; a sum of 0 or less disables an existing enhancer without
						// creating one.
						int levelMb = settings.getLoudnessGain() + loudnessPercent;
						if (levelMb > 0) {
							if (loudnessEnhancer == null) {
								loudnessEnhancer = new LoudnessEnhancer(sessionId);
							}
							((LoudnessEnhancer) loudnessEnhancer).setTargetGain(levelMb);
							loudnessEnhancer.setEnabled(true);
						} else if (loudnessEnhancer != null) {
							loudnessEnhancer.setEnabled(false);
						}
					} catch (Throwable e) {
						Logger2.logError(e);
					}
				}
			} else {
				// Effects are only disabled here, not released, so turning settings back on reuses
				// the same instances.
				if (equalizer != null) equalizer.setEnabled(false);
				if (bassBoost != null) bassBoost.setEnabled(false);
				if (virtualizer != null) virtualizer.setEnabled(false);
				if (loudnessEnhancer != null) loudnessEnhancer.setEnabled(false);
				if (presetReverb != null) presetReverb.setEnabled(false);
			}
		} catch (Throwable t) {
			Logger2.logError("Error when applying EQ: ", t);
			Logger2.logError(t);
		}
	}

	public void setLoudnessGain(float gain) {
		// Example: a gain of 0.5 gives 50; an unchanged value returns without touching the
		// enhancer.
		int percentGain = Math.round(100f * gain);
		if (loudnessPercent != percentGain) {
			loudnessPercent = percentGain;
			if (Build.VERSION.SDK_INT >= 19) {
				try {
					if (percentGain > 0) {
						if (loudnessEnhancer == null) {
							loudnessEnhancer = new LoudnessEnhancer(sessionId);
						}
						int levelMb = settings.getLoudnessGain() + loudnessPercent;
						((LoudnessEnhancer) loudnessEnhancer).setTargetGain(levelMb);
						loudnessEnhancer.setEnabled(true);
					} else {
						// With no runtime boost, the stored gain alone decides; the target is
						// reset to 0 before the enhancer is disabled.
						int levelMb = settings.getLoudnessGain();
						if (levelMb > 0) {
							if (loudnessEnhancer == null) {
								loudnessEnhancer = new LoudnessEnhancer(sessionId);
							}
							((LoudnessEnhancer) loudnessEnhancer).setTargetGain(levelMb);
							loudnessEnhancer.setEnabled(true);
						} else if (loudnessEnhancer != null) {
							((LoudnessEnhancer) loudnessEnhancer).setTargetGain(0);
							loudnessEnhancer.setEnabled(false);
						}
					}
				} catch (Throwable e) {
					Logger2.logError(e);
				}
			}
		}
	}
	
}
