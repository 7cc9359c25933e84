/*
 * Loads the saved volumes and booster flags into two checkboxes and two seek bars. On every change
 * it keeps three places in step: the widget, the static gains and flags in SettingsActivity, and
 * the default preferences. Each checkbox enables or disables its own seek bar, and each seek bar
 * move sets its gain and saves the progress. Every write uses commit, so it is on disk before the
 * listener returns.
 */
package com.prirara.zeo.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;

import com.prirara.zeo.R;
import com.prirara.zeo.ui.generic.SettingsActivity;

/**
 * The drawer's settings: the mic and speaker volume boosters. It shows the in-call volume dialog's
 * layout and keeps the same default-preference keys, so the dialog and this screen agree.
 */
public class SettingsPreferenceActivity extends AppCompatActivity {

    /**
     * Filled in onCreate and read by the listeners, which run later on the UI thread.
     */
    public SharedPreferences defaultPrefs;
    public CheckBox micBooster, spkBooster;
    public SeekBar micVolume, spkVolume;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.volume_booster_dialog);
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        micBooster = findViewById(R.id.checkbox_MicBooster);
        spkBooster = findViewById(R.id.checkbox_SpkBooster);
        micVolume = findViewById(R.id.seek_volume);
        spkVolume = findViewById(R.id.seek_spk_volume);

        // Volumes are stored as strings of ints, as the dialog writes them.
        micVolume.setProgress(Integer.parseInt(defaultPrefs.getString(SettingsActivity.MIC_VOLUME, "100")));
        spkVolume.setProgress(Integer.parseInt(defaultPrefs.getString(SettingsActivity.SPK_VOLUME, "100")));
        // A booster shows as on only when both the runtime flag and the saved preference are on,
        // the same test the dialog makes.
        micBooster.setChecked(SettingsActivity.enable_mic_vol_boost
                && defaultPrefs.getBoolean(SettingsActivity.Enable_mic_Vol_Booster, false));
        spkBooster.setChecked(SettingsActivity.enable_spk_vol_boost
                && defaultPrefs.getBoolean(SettingsActivity.Enable_spk_Vol_Booster, false));
        // A seek bar is usable only while its booster shows as checked, so a saved volume with the
        // booster off is shown but cannot be changed.
        micVolume.setEnabled(micBooster.isChecked());
        spkVolume.setEnabled(spkBooster.isChecked());

        // The checkbox toggles itself before its click listener runs, so isChecked already holds
        // the new state here.
        micBooster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean enable = micBooster.isChecked();
                SettingsActivity.enable_mic_vol_boost = enable;
                micVolume.setEnabled(enable);
                // Saved so the next opening, which needs both the runtime flag and the preference,
                // shows the same state.
                defaultPrefs.edit().putBoolean(SettingsActivity.Enable_mic_Vol_Booster, enable).commit();
            }
        });
        spkBooster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean enable = spkBooster.isChecked();
                SettingsActivity.enable_spk_vol_boost = enable;
                spkVolume.setEnabled(enable);
                defaultPrefs.edit().putBoolean(SettingsActivity.Enable_spk_Vol_Booster, enable).commit();
            }
        });
        // The gain is 1 + progress / 1000, as in the dialog.
        micVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 250 gives a gain of 1.25; progress 0 gives 1, no boost. The listener is
                // attached after the saved progress is loaded, so opening the screen does not
                // change volume_boost; only a move does.
                SettingsActivity.volume_boost = 1 + (((double) progress) / 1000);
                // Saved as a string, so the Integer.parseInt in onCreate can read it back;
                // fromUser is not checked, so every change is saved.
                defaultPrefs.edit().putString(SettingsActivity.MIC_VOLUME, String.valueOf(progress)).commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        spkVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same mapping for the speaker: progress 500 gives a gain of 1.5.
                SettingsActivity.spk_volume_boost = 1 + (((double) progress) / 1000);
                defaultPrefs.edit().putString(SettingsActivity.SPK_VOLUME, String.valueOf(progress)).commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }
}
