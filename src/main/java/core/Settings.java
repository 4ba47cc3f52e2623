package core;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.text.NumberFormat;

/**
 * The application settings.
 */
public class Settings {
    /**
     * Singleton.
     */
    public static Settings instance = null;
    /**
     * The preferences that the settings screen writes.
     */
    public final SharedPreferences preferences;

    /**
     * Constructs an object.
     *
     * @param context A context.
     */
    private Settings(final Context context) {
        // The same file that the settings screen writes, so values set there are read here.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Gets the instance of Settings.
     *
     * @param context A context.
     * @return The instance of Settings.
     */
    public static synchronized Settings getInstance(final Context context) {
        if (instance == null) {
            instance = new Settings(context);
        }
        return instance;
    }

    /**
     * Gets a whole number typed in as text.
     *
     * @param key          Preference key.
     * @param defaultValue The value when the text is missing, empty or not a whole number.
     * @return The number.
     */
    public int getIntValue(final String key, final int defaultValue) {
        try {
            // A missing key gives parseInt(null), which throws NumberFormatException like "" and
            // "ten" do, so all of them give the default. Text with spaces or beyond the int range
            // falls back to the default too.
            return Integer.parseInt(preferences.getString(key, null));
        } catch (final NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Formats a number in the user's locale.
     *
     * @param value  A number.
     * @param digits Number of fraction digits.
     * @return The text.
     */
    public String formatNumber(final float value, final int digits) {
        // Uses the default locale at each call: 41.5 with 1 digit gives "41.5" in English and
        // "41,5" in German.
        final NumberFormat format = NumberFormat.getNumberInstance();
        // Equal minimum and maximum fix the digits: 40 with 1 digit gives "40.0".
        format.setMinimumFractionDigits(digits);
        format.setMaximumFractionDigits(digits);
        return format.format(value);
    }
}
