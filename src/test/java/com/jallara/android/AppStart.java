/*
 * Runs the app on Robolectric as a command-line driver, with no assertions. It launches the main
 * activity, applies each key=value pair from the "settings" property to the matching preference,
 * sends a boot broadcast and creates the battery service from the queued start intent. It then
 * delivers each reading from the "battery" property and prints the alert notices and alarm volume
 * that follow. The settings are written before the service exists, and the main looper is idled
 * after each broadcast so receivers have run before anything is read.
 */
package com.jallara.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part of the app's start, with Robolectric as Android: run it with
 * mvn test -Dtest=AppStart -Dsettings=key=value,... -Dbattery=status:plugged:level:temperature,...
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Launches the app, sets the settings on its screen, boots, and delivers the battery readings.
     */
    @Test
    public void start() {
        final Application application = RuntimeEnvironment.getApplication();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        final PreferenceFragmentCompat screen = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Each entry with a matching key needs "=" and a value, since pair[1] is read; the limit
        // of 2 keeps any later "=" inside the value.
        for (final String setting : System.getProperty("settings", "").split(",")) {
            final String[] pair = setting.split("=", 2);
            final Preference preference = screen.findPreference(pair[0]);
            if (preference instanceof SwitchPreferenceCompat) {
                ((SwitchPreferenceCompat) preference).setChecked(Boolean.parseBoolean(pair[1]));
            } else if (preference instanceof SeekBarPreference) {
                ((SeekBarPreference) preference).setValue(Integer.parseInt(pair[1]));
            } else if (preference != null) {
                ((EditTextPreference) preference).setText(pair[1]);
            }
        }
        application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // create() runs onCreate, which makes the channels and registers the battery receiver;
        // without it no reading reaches the alerts.
        Robolectric.buildService(BatteryService.class, shadowOf(application).getNextStartedService()).create().startCommand(0, 1);
        final NotificationManager notificationManager = application.getSystemService(NotificationManager.class);
        final AudioManager audioManager = application.getSystemService(AudioManager.class);
        // Each reading needs four integers; an empty property gives one empty reading, which fails
        // to parse.
        for (final String reading : System.getProperty("battery", "").split(",")) {
            final String[] values = reading.split(":");
            // Scale is fixed at 100, so level is already a percent; "2:1:81:300" gives 81% and
            // 30.0 degrees, as temperature is in tenths.
            final Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, Integer.parseInt(values[0])).putExtra(BatteryManager.EXTRA_PLUGGED, Integer.parseInt(values[1])).putExtra(BatteryManager.EXTRA_LEVEL, Integer.parseInt(values[2])).putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.parseInt(values[3]));
            // Sent sticky, so a later BatteryStatus created from the sticky broadcast sees this
            // reading too.
            application.sendStickyBroadcast(intent);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("battery " + reading + ":");
            for (final StatusBarNotification shown : notificationManager.getActiveNotifications()) {
                final Notification notification = shown.getNotification();
                // The service's own notice is not an alert.
                if ((notification.flags & Notification.FLAG_FOREGROUND_SERVICE) != 0) {
                    continue;
                }
                final StringBuilder line = new StringBuilder("  notice " + shown.getId() + ": " + notification.extras.get(Notification.EXTRA_TITLE) + " | " + notification.extras.get(Notification.EXTRA_TEXT));
                line.append(((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0) ? " | ongoing" : "").append(((notification.flags & Notification.FLAG_INSISTENT) != 0) ? " | insistent" : "");
                // actions is null on a notice built with no actions, hence the check.
                for (int i = 0; notification.actions != null && i < notification.actions.length; i++) {
                    line.append(" | action ").append(notification.actions[i].title);
                }
                System.out.println(line);
            }
            // Alerts raise the alarm stream, so this shows the volume each reading left behind.
            System.out.println("  alarm volume " + audioManager.getStreamVolume(AudioManager.STREAM_ALARM) + " of " + audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM));
        }
    }
}
