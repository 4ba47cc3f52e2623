package com.jallara.android;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import core.AlertConfig;
import core.BatteryStatus;
import notification.NotificationBuilder;

/**
 * A service that watches the battery and runs the alerts.
 */
public class BatteryService extends Service {
    /**
     * Notification identifier of the service's own notice.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * Notification channel identifier of the service's own notice.
     */
    private static final String CHANNEL_ID = "SERVICE_ID";
    /**
     * Notification channel group of the alerts.
     */
    private static final String GROUP_ID = "ALERTS";
    /**
     * A receiver of battery changes.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The reading is stored first, so the alert updates below run against this intent and
            // not the one before it.
            BatteryStatus.getInstance(context).update(intent);
            final AlertManager manager = AlertManager.getInstance(context);
            // The unplugged update comes first: plugging in arms it, and the plug notice offers
            // its actions only when it finds that alert armed.
            manager.updateUnpluggedAlert();
            manager.updatePluggedAlert();
            manager.updateFullAlert();
            manager.updateLowAlert();
            manager.updateHotAlert();
        }
    };

    /**
     * Starts the service.
     *
     * @param context A context.
     */
    public static void start(final Context context) {
        final Intent intent = new Intent(context, BatteryService.class);
        // From API 26 on, a service started from the background must be a foreground one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A service started this way must call startForeground soon after starting, and
            // onCreate does so.
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Creates the channels, shows the service's notice and starts watching the battery.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        final AlertManager manager = AlertManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager notificationManager = manager.notificationManager;
            // The group is made before the channels below, which name it.
            notificationManager.createNotificationChannelGroup(new NotificationChannelGroup(GROUP_ID, getString(R.string.app_name)));
            // The plug notice plays on the default stream; the others are alarms.
            notificationManager.createNotificationChannel(manager.createChannel(manager.pluggedAlert, NotificationManager.IMPORTANCE_DEFAULT, GROUP_ID));
            for (final AlertConfig config : new AlertConfig[] {manager.unpluggedAlert, manager.fullAlert, manager.lowAlert, manager.hotAlert}) {
                notificationManager.createNotificationChannel(manager.createChannel(config, NotificationManager.IMPORTANCE_HIGH, GROUP_ID));
            }
            // Low importance lets the service's own notice show without a sound.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        final NotificationBuilder builder = new NotificationBuilder(this, CHANNEL_ID);
        builder.contentTitle = getString(R.string.app_name);
        // The builder takes its small icon from this field.
        builder.notification.icon = R.drawable.ic_battery_full;
        builder.setFlag(android.app.Notification.FLAG_ONGOING_EVENT, true);
        // Promoted to the foreground before the receiver is registered, so the service already
        // meets the foreground duty when the first reading arrives.
        startForeground(NOTIFICATION_ID, builder.build());
        // The battery broadcast is sticky, so the receiver gets the current reading right after
        // registering, not only at the next change.
        registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * Keeps the service running.
     *
     * @param intent  The intent.
     * @param flags   Flags.
     * @param startId Start identifier.
     * @return START_STICKY.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // After the system kills the service, it recreates it with a null intent, which this
        // method never reads.
        return START_STICKY;
    }

    /**
     * Stops watching the battery.
     */
    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Binding is not offered.
     *
     * @param intent The intent.
     * @return null.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}
