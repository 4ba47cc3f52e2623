package core;

import android.content.Context;
import android.net.Uri;

/**
 * The data of one alert.
 */
public class AlertConfig {
    /**
     * Notification identifier.
     */
    public final int id;
    /**
     * Notification channel identifier.
     */
    public final String channelId;
    /**
     * Title.
     */
    public final String title;
    /**
     * Message.
     */
    public String message;
    /**
     * Sound, or null for none.
     */
    public Uri sound;
    /**
     * Small icon resource.
     */
    public int icon;
    /**
     * Accent colour.
     */
    public int color;
    /**
     * Light colour; 0 means no light.
     */
    public int lightColor;
    /**
     * Vibration flag.
     */
    public boolean vibration;
    /**
     * State: 1 disabled, 2 waiting, 3 armed, 4 just alerted; 0 before the first update.
     */
    public int state;

    /**
     * Constructs an object.
     *
     * @param channelId Notification channel identifier.
     * @param title     Title.
     * @param message   Message.
     */
    public AlertConfig(final String channelId, final String title, final String message) {
        // Derived from the channel id, the id is the same on every start, so the actions of an
        // earlier notice still find it; the low bit keeps it from 0, which means no id.
        this.id = channelId.hashCode() | 1;
        // Hashes that differ only in the low bit give the same id: 4 and 5 both give 5.
        this.channelId = channelId;
        this.title = title;
        this.message = message;
    }

    /**
     * Sets the sound to a raw resource of the app.
     *
     * @param context A context.
     * @param resId   Raw resource identifier.
     */
    public void setSound(final Context context, final int resId) {
        sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
    }
}
