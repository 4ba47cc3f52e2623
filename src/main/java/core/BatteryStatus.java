package core;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * The newest battery reading.
 */
public class BatteryStatus {
    /**
     * Singleton.
     */
    public static BatteryStatus instance = null;
    /**
     * The extras read, in the order of getValue's indexes.
     */
    private static final String[] KEYS = {BatteryManager.EXTRA_STATUS, BatteryManager.EXTRA_PLUGGED, BatteryManager.EXTRA_LEVEL, BatteryManager.EXTRA_SCALE, BatteryManager.EXTRA_TEMPERATURE};
    /**
     * The values of the newest reading, all 0 before the first.
     */
    private final int[] values = new int[KEYS.length];

    /**
     * Gets the instance of BatteryStatus, reading the sticky battery broadcast at creation.
     *
     * @param context A context.
     * @return The instance of BatteryStatus.
     */
    public static synchronized BatteryStatus getInstance(final Context context) {
        if (instance == null) {
            instance = new BatteryStatus();
            // With a null receiver nothing is registered; the call only returns the current sticky
            // intent, which is null before any battery broadcast, and update accepts null.
            instance.update(context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
        }
        return instance;
    }

    /**
     * Takes a new reading.
     *
     * @param intent An ACTION_BATTERY_CHANGED intent, or null while there is none.
     */
    public void update(final Intent intent) {
        if (intent != null) {
            for (int i = 0; i < KEYS.length; i++) {
                // A missing extra reads as 0, so a reading without a scale makes getLevel give 0.
                values[i] = intent.getIntExtra(KEYS[i], 0);
            }
        }
    }

    /**
     * Gets a value of the reading.
     *
     * @param index 0 status, 1 plugged, 2 level, 3 scale, 4 temperature in tenths of a degree.
     * @return The value.
     */
    public int getValue(final int index) {
        // An index outside 0 to 4 throws ArrayIndexOutOfBoundsException.
        return values[index];
    }

    /**
     * Gets the level in percent.
     *
     * @return The level, or 0 without a reading.
     */
    public int getLevel() {
        // Multiplying before dividing keeps small fractions: 45 of 50 gives 4500 / 50 = 90.
        // Integer division cuts down, so 199 of 200 gives 99, and 100 only when level equals
        // scale.
        return (values[3] == 0) ? 0 : values[2] * 100 / values[3];
    }
}
