package com.jallara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import java.time.Duration;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import core.AlertConfig;
import core.BatteryStatus;
import core.Settings;

/**
 * The app's jobs, started as Android starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The application.
     */
    private Application app;
    /**
     * The settings.
     */
    private SharedPreferences preferences;
    /**
     * The notification manager.
     */
    private NotificationManager notifications;
    /**
     * The audio manager.
     */
    private AudioManager audio;

    /**
     * Starts each test as a new process would.
     */
    @Before
    public void setUp() {
        // The singletons outlive a test in Robolectric's class loader.
        AlertManager.instance = null;
        BatteryStatus.instance = null;
        Settings.instance = null;
        app = RuntimeEnvironment.getApplication();
        // The same preferences that Settings and the screen use.
        preferences = PreferenceManager.getDefaultSharedPreferences(app);
        notifications = app.getSystemService(NotificationManager.class);
        audio = app.getSystemService(AudioManager.class);
    }

    /**
     * Creates the battery service.
     *
     * @return The alert manager.
     */
    private AlertManager startService() {
        // Only onCreate runs here, which registers the receiver; onStartCommand is not called.
        Robolectric.buildService(BatteryService.class).create();
        // onCreate fills this singleton through AlertManager.getInstance.
        return AlertManager.instance;
    }

    /**
     * Launches the app and gives its settings screen.
     *
     * @return The settings screen.
     */
    private PreferenceFragmentCompat launch() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Delivers a battery reading.
     *
     * @param status      Status.
     * @param plugged     Plugged.
     * @param level       Level.
     * @param temperature Temperature.
     */
    private void battery(final int status, final int plugged, final int level, final int temperature) {
        // Scale 100 makes the level a percentage; the temperature is in tenths: 300 is 30.0 °C.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_PLUGGED, plugged).putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pulls the charger out and plugs it in.
     */
    private void plugIn() {
        // Status 3 is discharging and 2 charging, with plugged 1 on AC. The unplugged reading
        // comes first so the plugged one is a change.
        battery(3, 0, 50, 300);
        battery(2, 1, 50, 300);
    }

    /**
     * Gives the notice of an alert.
     *
     * @param alert An alert.
     * @return The notice, or null.
     */
    private Notification notice(final AlertConfig alert) {
        return shadowOf(notifications).getNotification(alert.id);
    }

    /**
     * Sends a pending intent, as a tap does.
     *
     * @param intent A pending intent.
     * @throws Exception When cancelled.
     */
    private void send(final PendingIntent intent) throws Exception {
        intent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives the alarm volume.
     *
     * @return The volume.
     */
    private int volume() {
        return audio.getStreamVolume(AudioManager.STREAM_ALARM);
    }

    /**
     * Delivers readings and gives the alert's text after each, or "-".
     *
     * @param alert  An alert.
     * @param status Battery status.
     * @param values Levels, or temperatures for the hot alert.
     * @return The texts.
     */
    private String alerts(final AlertConfig alert, final int status, final int... values) {
        final boolean isHot = alert == AlertManager.instance.hotAlert;
        final StringBuilder result = new StringBuilder();
        for (final int value : values) {
            // Clears earlier notices so each text comes from this reading alone.
            notifications.cancelAll();
            // Status 3 means unplugged; otherwise plugged 1. The hot alert varies the temperature
            // at 50 percent, the others the level at 30.0 °C.
            battery(status, (status == 3) ? 0 : 1, isHot ? 50 : value, isHot ? value : 300);
            final Notification notification = notice(alert);
            result.append((notification == null) ? "-" : notification.extras.getCharSequence(Notification.EXTRA_TEXT)).append(';');
        }
        return result.toString();
    }

    /**
     * Raises the repeating hot alert at 50 percent, from an alarm volume of 2.
     *
     * @return The notice.
     */
    private Notification fireHotAlert() {
        // commit writes at once, so the service sees the settings when it starts.
        preferences.edit().putBoolean("alert_hot_enabled", true).putBoolean("alert_hot_repeat", true).commit();
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
        startService();
        // 30.0 °C and then 45.0 °C, which is over the default 40 degrees.
        battery(3, 0, 50, 300);
        battery(3, 0, 50, 450);
        return notice(AlertManager.instance.hotAlert);
    }

    /**
     * Job 1: the launcher shows the settings with their defaults and starts the service.
     */
    @Test
    public void launcherShowsSettingsAndStartsService() {
        launch();
        // The full default set; adding a preference to the screen changes this string.
        assertEquals("{alert_full_enabled=false, alert_full_level=100, alert_full_repeat=false, alert_full_volume=50, alert_hot_enabled=false, alert_hot_level=40, alert_hot_repeat=false, alert_hot_volume=50, alert_low_enabled=false, alert_low_level=15, alert_low_repeat=false, alert_low_volume=50, alert_plugged_enabled=true, alert_unplugged_enabled=false, alert_unplugged_locked=true, alert_unplugged_volume=50}", new TreeMap<>(preferences.getAll()).toString());
        assertEquals(BatteryService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /**
     * Job 2: boot starts the service.
     */
    @Test
    public void bootStartsService() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BatteryService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /**
     * Job 3: the service hands a reading to BatteryStatus and runs the updates.
     */
    @Test
    public void serviceHandsReadingsToAlerts() {
        final AlertManager manager = startService();
        battery(2, 1, 81, 300);
        assertEquals(81, BatteryStatus.getInstance(app).getLevel());
        // Armed at start without a reading, the plugged alert fires.
        assertEquals(4, manager.pluggedAlert.state);
    }

    /**
     * Job 4: the plug notice goes after 5 s, or, with the unplugged alert armed, stays with its
     * actions.
     */
    @Test
    public void plugNotice() {
        final AlertManager manager = startService();
        plugIn();
        assertEquals("The battery is charging.", notice(manager.pluggedAlert).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Moving the clock 5 s runs the delayed task that removes the plug notice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(notice(manager.pluggedAlert));
        preferences.edit().putBoolean("alert_unplugged_enabled", true).commit();
        plugIn();
        final Notification notification = notice(manager.pluggedAlert);
        // Ongoing and not auto-cancelled, so a tap does not remove it.
        assertEquals(Notification.FLAG_ONGOING_EVENT, notification.flags & (Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL));
        assertEquals("Disable", notification.actions[0].title.toString());
        assertEquals("Hide", notification.actions[1].title.toString());
    }

    /**
     * Job 5: pulling the charger sounds the alarm, with the locked setting only while locked.
     */
    @Test
    public void unpluggedAlarmOnlyWhileLocked() {
        preferences.edit().putBoolean("alert_unplugged_enabled", true).commit();
        final AlertManager manager = startService();
        plugIn();
        battery(3, 0, 50, 300);
        // The locked setting is on by default, and the screen is not locked here.
        assertNull(notice(manager.unpluggedAlert));
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        plugIn();
        battery(3, 0, 50, 300);
        final Notification notification = notice(manager.unpluggedAlert);
        assertEquals(Notification.FLAG_ONGOING_EVENT | Notification.FLAG_INSISTENT, notification.flags & (Notification.FLAG_ONGOING_EVENT | Notification.FLAG_INSISTENT));
        assertEquals("Cancel", notification.actions[0].title.toString());
        // The plug notice is gone once the charger is pulled.
        assertNull(notice(manager.pluggedAlert));
        // The default volume of 50 percent of 7 steps is 3.5, rounded to 4.
        assertEquals(4, volume());
    }

    /**
     * Job 6: the full alert fires once at its level while charging or full, and again only after
     * going below it.
     */
    @Test
    public void fullAlert() {
        preferences.edit().putBoolean("alert_full_enabled", true).putString("alert_full_level", "90").commit();
        final AlertManager manager = startService();
        // 89 gives nothing, 90 fires, 91 stays quiet as it has already fired, 89 re-arms, and 90
        // fires again.
        assertEquals("-;The battery is at 90%.;-;-;The battery is at 90%.;", alerts(manager.fullAlert, 2, 89, 90, 91, 89, 90));
        // Status 5 (full) counts as well as charging.
        assertEquals("-;The battery is at 90%.;", alerts(manager.fullAlert, 2, 89) + alerts(manager.fullAlert, 5, 90));
    }

    /**
     * Job 7: the low alert fires once at its level while not charging, and again only after going
     * above it.
     */
    @Test
    public void lowAlert() {
        preferences.edit().putBoolean("alert_low_enabled", true).commit();
        final AlertManager manager = startService();
        assertEquals("-;The battery is at 15%.;-;-;The battery is at 15%.;", alerts(manager.lowAlert, 3, 16, 15, 14, 16, 15));
    }

    /**
     * Job 8: the hot alert fires once at its degrees, and again only after cooling.
     */
    @Test
    public void hotAlert() {
        preferences.edit().putBoolean("alert_hot_enabled", true).commit();
        final AlertManager manager = startService();
        // Level 40 is 400 tenths: 399 gives nothing, 415 fires, 420 stays quiet, 399 re-arms, and
        // 400 fires again.
        assertEquals("-;The battery is at 41.5 °C.;-;-;The battery is at 40.0 °C.;", alerts(manager.hotAlert, 3, 399, 415, 420, 399, 400));
    }

    /**
     * Job 9: Disable turns the unplugged alert off, so pulling the charger later sounds nothing.
     *
     * @throws Exception When cancelled.
     */
    @Test
    public void disableActionTurnsUnpluggedAlertOff() throws Exception {
        preferences.edit().putBoolean("alert_unplugged_enabled", true).commit();
        final AlertManager manager = startService();
        plugIn();
        // The first action is Disable.
        send(notice(manager.pluggedAlert).actions[0].actionIntent);
        assertFalse(preferences.getBoolean("alert_unplugged_enabled", true));
        assertNull(notice(manager.pluggedAlert));
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        battery(2, 1, 50, 300);
        battery(3, 0, 50, 300);
        assertNull(notice(manager.unpluggedAlert));
    }

    /**
     * Job 9: repeat makes the alert insistent, its volume is rounded to a step, an intent without
     * an id does nothing, and swiping the notice away restores the volume.
     *
     * @throws Exception When cancelled.
     */
    @Test
    public void alertVolumeAndSwipe() throws Exception {
        final Notification notification = fireHotAlert();
        assertEquals(Notification.FLAG_INSISTENT, notification.flags & Notification.FLAG_INSISTENT);
        // 50 percent of 7 steps is 3.5, rounded to 4.
        assertEquals(4, volume());
        // A CANCEL broadcast without an id must leave the volume raised.
        app.sendBroadcast(new Intent("alert.intent.action.CANCEL").setClass(app, AlertManager.Receiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, volume());
        // Swiping the notice away sends its delete intent.
        send(notification.deleteIntent);
        assertEquals(2, volume());
        assertNull(notice(AlertManager.instance.hotAlert));
    }

    /**
     * Job 10: tapping an alert opens the app, which restores the alarm volume.
     *
     * @throws Exception When cancelled.
     */
    @Test
    public void tappingAlertRestoresVolume() throws Exception {
        // Robolectric only records the started activity, so it is built below from that intent.
        send(fireHotAlert().contentIntent);
        final Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("alert.intent.action.RESET_VOLUME", intent.getAction());
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        assertEquals(2, volume());
    }

    /**
     * Job 11: turning the unplugged alert off on the settings screen removes the plug notice.
     */
    @Test
    public void settingsSwitchRerunsUpdate() {
        preferences.edit().putBoolean("alert_unplugged_enabled", true).commit();
        final AlertManager manager = startService();
        plugIn();
        // A click flips the switch as a user would, which turns the alert off.
        launch().findPreference("alert_unplugged_enabled").performClick();
        assertNull(notice(manager.pluggedAlert));
    }

    /**
     * Job 12: one channel for each alert in one group; the plugged one plays as a notification,
     * the others as alarms.
     */
    @Test
    public void channels() {
        final AlertManager manager = startService();
        for (final AlertConfig alert : new AlertConfig[] {manager.pluggedAlert, manager.unpluggedAlert, manager.fullAlert, manager.lowAlert, manager.hotAlert}) {
            final NotificationChannel channel = notifications.getNotificationChannel(alert.channelId);
            assertEquals("ALERTS", channel.getGroup());
            assertEquals((alert == manager.pluggedAlert) ? AudioAttributes.USAGE_NOTIFICATION : AudioAttributes.USAGE_ALARM, channel.getAudioAttributes().getUsage());
        }
    }

    /**
     * A level typed empty or not as a number gives the default.
     */
    @Test
    public void levelTypedWrongGivesDefault() {
        final EditTextPreference level = launch().findPreference("alert_low_level");
        // Both an empty text and one that is not a number fall back to the default of 15.
        level.setText("");
        assertEquals(15, Settings.getInstance(app).getIntValue("alert_low_level", 15));
        level.setText("ten");
        assertEquals(15, Settings.getInstance(app).getIntValue("alert_low_level", 15));
    }
}
