package com.jallara.android;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import core.AlertConfig;
import core.BatteryStatus;
import core.DelayedAlertTask;
import core.Settings;
import notification.NotificationBuilder;

/**
 * A class to build and notify alerts.
 */
public class AlertManager implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Singleton.
     */
    public static volatile AlertManager instance = null;
    /**
     * A context.
     */
    public final Context context;
    /**
     * Notification manager.
     */
    public final NotificationManager notificationManager;
    /**
     * Battery status.
     */
    public final BatteryStatus battery;
    /**
     * Application settings.
     */
    public final Settings settings;
    /**
     * Audio manager.
     */
    public final AudioManager audioManager;
    /**
     * Attributes of an alert.
     */
    public static final AudioAttributes alertAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_ALARM).build();
    /**
     * Current alarm volume before an alert.
     */
    public int savedVolume;
    /**
     * Plugged config.
     */
    public final AlertConfig pluggedAlert;
    /**
     * Unplugged config.
     */
    public final AlertConfig unpluggedAlert;
    /**
     * Battery full config.
     */
    public final AlertConfig fullAlert;
    /**
     * Battery low config.
     */
    public final AlertConfig lowAlert;
    /**
     * Battery hot config.
     */
    public final AlertConfig hotAlert;

    /**
     * Gets the instance of AlertManager.
     *
     * @param context A context.
     * @return The instance of AlertManager.
     */
    public static AlertManager getInstance(final Context context) {
        // The unsynchronized first check skips the lock once the instance exists; the second check
        // inside the lock stops two threads from each building one.
        if (instance == null) {
            synchronized (AlertManager.class) {
                if (instance == null) {
                    instance = new AlertManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Constructs an object.
     *
     * @param context A context.
     */
    public AlertManager(final Context context) {
        // The application context is kept so the singleton does not hold an activity or receiver
        // context alive.
        this.context = context.getApplicationContext();
        notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        battery = BatteryStatus.getInstance(this.context);
        settings = Settings.getInstance(this.context);
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        // Captures the alarm volume at start so a later reset has a value even if no alert has
        // changed it yet.
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);

        pluggedAlert = new AlertConfig("ALERT_PLUG_ID", this.context.getString(R.string.title_alert_plugged), this.context.getString(R.string.message_alert_plugged));
        pluggedAlert.setSound(this.context, R.raw.alert_plugged);
        pluggedAlert.icon = R.drawable.ic_plug;
        pluggedAlert.vibration = true;

        unpluggedAlert = new AlertConfig("ALERT_UNPLUG_ID", this.context.getString(R.string.title_alert_unplugged), this.context.getString(R.string.message_alert_unplugged));
        unpluggedAlert.setSound(this.context, R.raw.alert_unplugged);
        unpluggedAlert.icon = R.drawable.ic_unplug;
        unpluggedAlert.color = ContextCompat.getColor(this.context, R.color.alert_unplugged);
        unpluggedAlert.lightColor = Color.BLUE;
        unpluggedAlert.vibration = true;

        fullAlert = new AlertConfig("ALERT_FULL_ID", this.context.getString(R.string.title_alert_battery_full), this.context.getString(R.string.message_alert_battery_full));
        fullAlert.setSound(this.context, R.raw.alert_full);
        fullAlert.icon = R.drawable.ic_battery_full;
        fullAlert.color = ContextCompat.getColor(this.context, R.color.alert_battery_full);
        fullAlert.lightColor = Color.GREEN;
        fullAlert.vibration = true;

        lowAlert = new AlertConfig("ALERT_LOW_ID", this.context.getString(R.string.title_alert_battery_low), this.context.getString(R.string.message_alert_battery_low));
        lowAlert.setSound(this.context, R.raw.alert_low);
        lowAlert.icon = R.drawable.ic_battery_low;
        lowAlert.color = ContextCompat.getColor(this.context, R.color.alert_battery_low);
        lowAlert.lightColor = Color.YELLOW;
        lowAlert.vibration = true;

        hotAlert = new AlertConfig("ALERT_HOT_ID", this.context.getString(R.string.title_alert_battery_hot), this.context.getString(R.string.message_alert_battery_hot));
        hotAlert.setSound(this.context, R.raw.alert_hot);
        hotAlert.icon = R.drawable.ic_battery_hot;
        hotAlert.color = ContextCompat.getColor(this.context, R.color.alert_battery_hot);
        hotAlert.lightColor = Color.RED;
        hotAlert.vibration = true;

        // Each update runs once here to set the starting state of every alert from the current
        // battery and settings before any change arrives.
        updatePluggedAlert();
        updateUnpluggedAlert();
        updateFullAlert();
        updateLowAlert();
        updateHotAlert();

        // Registering this object as a listener means later toggles of the enable keys rerun the
        // matching update.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Updates the plugged battery alert.
     *
     * @return The state of an alert: 1 disabled, 2 waiting, 3 armed, 4 just alerted.
     */
    public int updatePluggedAlert() {
        // States: 1 disabled, 2 waiting, 3 armed, 4 just alerted. An alert fires only on the step
        // from 3 to the triggering condition, so one plug event gives one notification.
        final int state = pluggedAlert.state;
        int result = 1;
        if (settings.preferences.getBoolean("alert_plugged_enabled", true)) {
            // A positive value at index 1 is taken as connected to a charger.
            final boolean isConnected = battery.getValue(1) > 0;
            if (!isConnected) {
                // Unplugged arms the alert, so the next plug event can fire it.
                result = 3;
            } else if (state == 3) {
                final int id = pluggedAlert.id;
                final NotificationBuilder builder = createBuilder(pluggedAlert);
                // When the unplugged alert is armed, the plug notice stays ongoing and offers
                // actions to disable that alert or hide this notice.
                if (unpluggedAlert.state == 3) {
                    builder.setContentText(context.getString(R.string.message_alert_unplugged_active));
                    builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
                    builder.setFlag(Notification.FLAG_AUTO_CANCEL, false);
                    builder.addAction(R.drawable.ic_alert_off, context.getString(R.string.label_action_disable), Receiver.createPendingIntent(context, id, "alert.intent.action.DISABLE_UNPLUGGED"));
                    builder.addAction(R.drawable.ic_visibility_off, context.getString(R.string.label_action_hide), Receiver.createPendingIntent(context, id, "alert.intent.action.CANCEL"));
                } else {
                    // Without the unplugged alert, the notice is shown at normal priority and a
                    // delayed task is posted for it after 5000 ms.
                    builder.priority = Notification.PRIORITY_DEFAULT;
                    new Handler(Looper.getMainLooper()).postDelayed(new DelayedAlertTask(this, id), 5000L);
                }
                final Notification notification = builder.build();
                // Default audio attributes keep this notice off the alarm stream, unlike the other
                // alerts.
                notification.audioAttributes = Notification.AUDIO_ATTRIBUTES_DEFAULT;
                notificationManager.notify(id, notification);
                result = 4;
            } else {
                result = 2;
            }
        }
        pluggedAlert.state = result;
        return result;
    }

    /**
     * Updates the unplugged battery alert.
     *
     * @return The state of an alert.
     */
    public int updateUnpluggedAlert() {
        // Unlike the plugged alert, this state is kept when already 1, so repeated disabled
        // updates do not cancel anything again.
        int state = unpluggedAlert.state;
        // Defaults to off, while the plugged alert defaults to on.
        final boolean isEnabled = settings.preferences.getBoolean("alert_unplugged_enabled", false);
        if (isEnabled) {
            final boolean isConnected = battery.getValue(1) > 0;
            if (isConnected) {
                state = 3;
            } else if (state == 3) {
                int result;
                final boolean isLockedSet = settings.preferences.getBoolean("alert_unplugged_locked", true);
                // With the locked setting on and the screen unlocked, the alert goes back to
                // waiting and needs a new connect to rearm.
                if (isLockedSet && !((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked()) {
                    result = 2;
                } else {
                    final int id = unpluggedAlert.id;
                    final NotificationBuilder builder = createBuilder(unpluggedAlert);
                    builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
                    builder.addAction(R.drawable.ic_alert_off, context.getString(android.R.string.cancel), Receiver.createPendingIntent(context, id, "alert.intent.action.CANCEL"));
                    final Notification notification = builder.build();
                    // Insistent makes the sound repeat until the notice is dismissed.
                    notification.flags |= Notification.FLAG_INSISTENT;
                    final int volume = settings.preferences.getInt("alert_unplugged_volume", 50);
                    setAlertVolume(volume);
                    notificationManager.notify(id, notification);
                    result = 4;
                }
                // The plug notice is removed on any unplug, whether or not the unplug alert fired.
                notificationManager.cancel(pluggedAlert.id);
                state = result;
            } else {
                state = 2;
            }
        } else if (state != 1) {
            // Disabling the unplug alert also removes the plug notice, which may carry actions for
            // this alert.
            notificationManager.cancel(pluggedAlert.id);
            state = 1;
        }
        unpluggedAlert.state = state;
        return state;
    }

    /**
     * Updates the battery full alert.
     *
     * @return The state of an alert.
     */
    public int updateFullAlert() {
        final int state = fullAlert.state;
        final boolean isEnabled = settings.preferences.getBoolean("alert_full_enabled", false);
        // Starts at waiting, so a non-charging battery leaves the alert neither armed nor fired.
        int result = 2;
        if (isEnabled) {
            // A charging or full status at index 0 is taken as charging, as the status turns to
            // full when the level reaches 100.
            final boolean isCharging = battery.getValue(0) == BatteryManager.BATTERY_STATUS_CHARGING || battery.getValue(0) == BatteryManager.BATTERY_STATUS_FULL;
            if (isCharging) {
                // Below the threshold arms the alert; reaching it fires once. Example: threshold
                // 100, level 99 arms, level 100 fires.
                if (battery.getLevel() < settings.getIntValue("alert_full_level", 100)) {
                    result = 3;
                } else if (state == 3) {
                    result = 4;
                    fullAlert.message = context.getString(R.string.message_alert_battery_full, battery.getLevel());
                    final boolean isRepeatSet = settings.preferences.getBoolean("alert_full_repeat", false);
                    final Notification notification = buildNotification(fullAlert, isRepeatSet);
                    final int volume = settings.preferences.getInt("alert_full_volume", 50);
                    setAlertVolume(volume);
                    notificationManager.notify(fullAlert.id, notification);
                }
            }
        } else {
            result = 1;
        }
        fullAlert.state = result;
        return result;
    }

    /**
     * Updates the battery low alert.
     *
     * @return The state of an alert.
     */
    public int updateLowAlert() {
        final int state = lowAlert.state;
        final boolean isEnabled = settings.preferences.getBoolean("alert_low_enabled", false);
        int result = 2;
        if (isEnabled) {
            // The low alert applies only while not charging; when charging the state falls to
            // waiting.
            final boolean isCharging = battery.getValue(0) == BatteryManager.BATTERY_STATUS_CHARGING;
            if (!isCharging) {
                // Above the threshold arms; at or below fires once. Example: threshold 15, level
                // 16 arms, level 15 fires.
                if (battery.getLevel() > settings.getIntValue("alert_low_level", 15)) {
                    result = 3;
                } else if (state == 3) {
                    result = 4;
                    lowAlert.message = context.getString(R.string.message_alert_battery_low, battery.getLevel());
                    final boolean isRepeatSet = settings.preferences.getBoolean("alert_low_repeat", false);
                    final Notification notification = buildNotification(lowAlert, isRepeatSet);
                    final int volume = settings.preferences.getInt("alert_low_volume", 50);
                    setAlertVolume(volume);
                    notificationManager.notify(lowAlert.id, notification);
                }
            }
        } else {
            result = 1;
        }
        lowAlert.state = result;
        return result;
    }

    /**
     * Updates the battery hot alert.
     *
     * @return The state of an alert.
     */
    public int updateHotAlert() {
        final int state = hotAlert.state;
        final boolean isEnabled = settings.preferences.getBoolean("alert_hot_enabled", false);
        // This starting value stays only in the branch below that fires the alert.
        int result = 4;
        if (isEnabled) {
            // The reading is divided by 10 to give degrees. Example: 415 gives 41.5.
            final float temperature = battery.getValue(4) / 10.0F;
            // Below the threshold arms; at or above fires once, since the state then becomes 4 and
            // only returns to 3 after cooling.
            if (temperature < settings.getIntValue("alert_hot_level", 40)) {
                result = 3;
            } else if (state == 3) {
                final String value = settings.formatNumber(temperature, 1);
                hotAlert.message = context.getString(R.string.message_alert_battery_hot, value);
                final boolean isRepeatSet = settings.preferences.getBoolean("alert_hot_repeat", false);
                final Notification notification = buildNotification(hotAlert, isRepeatSet);
                final int volume = settings.preferences.getInt("alert_hot_volume", 50);
                setAlertVolume(volume);
                notificationManager.notify(hotAlert.id, notification);
            } else {
                result = 2;
            }
        } else {
            result = 1;
        }
        hotAlert.state = result;
        return result;
    }

    /**
     * Builds a notification by the specified config.
     *
     * @param config         Alert config.
     * @param isRepeatActive Enable loop flag.
     * @return Built notification.
     */
    public final Notification buildNotification(final AlertConfig config, final boolean isRepeatActive) {
        final NotificationBuilder builder = createBuilder(config);
        final Notification notification = builder.build();
        if (isRepeatActive) {
            notification.flags |= Notification.FLAG_INSISTENT;
        }
        return notification;
    }

    /**
     * Creates a notification channel.
     *
     * @param config     Alert config.
     * @param importance Importance level.
     * @param groupId    Group identifier.
     * @return The instance of notification channel.
     */
    public final NotificationChannel createChannel(final AlertConfig config, final int importance, final String groupId) {
        final NotificationChannel channel = new NotificationChannel(config.channelId, config.title, importance);
        channel.setGroup(groupId);
        channel.enableVibration(config.vibration);
        if (config.sound != null) {
            // Channels at default importance or below use default audio attributes; higher ones
            // use the alarm attributes.
            channel.setSound(config.sound, (importance <= NotificationManager.IMPORTANCE_DEFAULT) ? Notification.AUDIO_ATTRIBUTES_DEFAULT : alertAttributes);
        }
        // A light color of 0 means no light is set up.
        if (config.lightColor != 0) {
            channel.setLightColor(config.lightColor);
            channel.enableLights(true);
        }
        return channel;
    }

    /**
     * Creates a notification builder.
     *
     * @param config Config.
     * @return The instance of notification builder.
     */
    public final NotificationBuilder createBuilder(final AlertConfig config) {
        final Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("alert.intent.action.RESET_VOLUME");
        // Request code 0 and FLAG_UPDATE_CURRENT make every alert share one content intent; each
        // new build replaces its extras.
        final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        final NotificationBuilder builder = new NotificationBuilder(context, config.channelId);
        builder.contentTitle = NotificationBuilder.limitLength(config.title);
        builder.setContentText(config.message);
        builder.priority = Notification.PRIORITY_MAX;
        builder.visibility = Notification.VISIBILITY_PUBLIC;
        builder.category = Notification.CATEGORY_ALARM;
        builder.notification.icon = config.icon;
        builder.color = config.color;
        builder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
        builder.contentIntent = contentIntent;
        if (config.sound != null) {
            // Before API 26 the sound is set on the notification itself; from 26 on the channel
            // supplies it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                builder.notification.sound = config.sound;
                builder.notification.audioStreamType = AudioManager.STREAM_ALARM;
                builder.notification.audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setLegacyStreamType(AudioManager.STREAM_ALARM).build();
            }
            // Swiping the notice away sends the reset action so the alarm volume changed for it
            // can be restored.
            builder.notification.deleteIntent = Receiver.createPendingIntent(context, config.id, "alert.intent.action.RESET_VOLUME");
        }
        if (config.lightColor != 0) {
            builder.notification.ledARGB = config.lightColor;
            builder.notification.ledOnMS = 500;
            builder.notification.ledOffMS = 500;
            builder.setFlag(Notification.FLAG_SHOW_LIGHTS, true);
        }
        return builder;
    }

    /**
     * Sets the audio volume by using alarm stream.
     *
     * @param percent A percent of maximum.
     */
    public final void setAlertVolume(final int percent) {
        final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        // Rounds to the nearest step. Example: max 7 and 50 percent give 3.5 plus 0.5, so 4.
        final int volume = (int) ((maxVolume / 100.0F) * percent + 0.5F);
        // The volume is saved only when at most one notice is active, so an alert over another
        // alert keeps the earlier saved volume. Before API 23 the value from construction is kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && notificationManager.getActiveNotifications().length <= 1) {
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        }
        try {
            // A SecurityException, such as under do-not-disturb limits, leaves the volume
            // unchanged.
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, volume, 0);
        } catch (final SecurityException e) {
            // Ignore.
        }
    }

    /**
     * Called when a shared preference is changed, added, or removed. This may be called even if a
     * preference is set to its existing value. This callback will be run on your listener's thread.
     *
     * @param preferences The SharedPreferences that received the change.
     * @param key         The key of the preference that was changed, added, or removed.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Only the enable keys are handled; changes to levels, volumes or repeat take effect on
        // the next battery update.
        if ("alert_plugged_enabled".equals(key)) {
            updatePluggedAlert();
        } else if ("alert_unplugged_enabled".equals(key)) {
            updateUnpluggedAlert();
        } else if ("alert_full_enabled".equals(key)) {
            updateFullAlert();
        } else if ("alert_low_enabled".equals(key)) {
            updateLowAlert();
        } else if ("alert_hot_enabled".equals(key)) {
            updateHotAlert();
        }
    }

    /**
     * A class to handle notification events.
     */
    public static class Receiver extends BroadcastReceiver {
        /**
         * Creates a pending intent.
         *
         * @param context  A context.
         * @param alertId  Alert identifier.
         * @param actionId Action identifier.
         * @return The instance of pending intent.
         */
        public static PendingIntent createPendingIntent(final Context context, final int alertId, final String actionId) {
            final Intent intent = new Intent(context, Receiver.class);
            intent.setAction(actionId);
            intent.putExtra("alert.intent.extra.ALERT_ID", alertId);
            // Unique data keeps the pending intents of different alerts apart.
            intent.setData(Uri.parse("data:text/plain,id=" + alertId));
            return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        /**
         * This method is called when the BroadcastReceiver is receiving an Intent broadcast.
         *
         * @param context A context.
         * @param intent  The intent.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final int alertId = intent.getIntExtra("alert.intent.extra.ALERT_ID", 0);
            // An id of 0 means no alert id was supplied, so nothing is done.
            if (alertId == 0) {
                return;
            }

            final AlertManager manager = AlertManager.getInstance(context);
            if ("alert.intent.action.DISABLE_UNPLUGGED".equals(intent.getAction())) {
                // Disabling turns the stored setting off; the listener then runs the unplugged
                // update, which sets the state to 1, so a later update does not rearm it.
                manager.settings.preferences.edit().putBoolean("alert_unplugged_enabled", false).apply();
            } else {
                try {
                    // Every other action restores the alarm volume saved before the alert.
                    manager.audioManager.setStreamVolume(AudioManager.STREAM_ALARM, manager.savedVolume, 0);
                } catch (final SecurityException e) {
                    // Ignore.
                }
            }
            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(alertId);
        }
    }
}
