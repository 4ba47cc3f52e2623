package com.jallara.android;

import android.media.AudioManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

/**
 * The settings screen.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Shows the settings, starts the service and, when opened from an alert, restores the alarm
     * volume.
     *
     * @param savedInstanceState The saved state.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start; after recreation the fragment manager restores the settings
        // fragment itself, and a second replace would rebuild it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
        // Runs on every opening; starting a service that already runs only calls its
        // onStartCommand again.
        BatteryService.start(this);
        // Every alert opens this screen with this action, as its content intent.
        if ("alert.intent.action.RESET_VOLUME".equals(getIntent().getAction())) {
            final AlertManager manager = AlertManager.getInstance(this);
            try {
                // Flags 0 change the volume without showing a slider or playing a sound.
                manager.audioManager.setStreamVolume(AudioManager.STREAM_ALARM, manager.savedVolume, 0);
            } catch (final SecurityException e) {
                // Ignore, as AlertManager.Receiver does.
            }
        }
    }

    /**
     * The preferences of the settings screen.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {
        /**
         * Makes the preferences from their resource.
         *
         * @param savedInstanceState The saved state.
         * @param rootKey            The key of the root preference, or null.
         */
        @Override
        public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);
        }
    }
}
