package notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * A class to build a notification from fields that the caller sets.
 */
public class NotificationBuilder {
    /**
     * The most characters that a notification keeps of a text.
     */
    private static final int MAX_LENGTH = 5120;
    /**
     * A context.
     */
    private final Context context;
    /**
     * Notification channel identifier.
     */
    private final String channelId;
    /**
     * Actions in the order added.
     */
    private final List<Notification.Action> actions = new ArrayList<>();
    /**
     * Content text.
     */
    private CharSequence contentText;
    /**
     * A notification whose icon, sound, stream, audio attributes, delete intent, lights and flags
     * carry over to the built one.
     */
    public final Notification notification = new Notification();
    /**
     * Content title.
     */
    public CharSequence contentTitle;
    /**
     * Priority.
     */
    public int priority;
    /**
     * Lock screen visibility.
     */
    public int visibility;
    /**
     * Category.
     */
    public String category;
    /**
     * Accent colour.
     */
    public int color;
    /**
     * Intent sent when the notice is tapped.
     */
    public PendingIntent contentIntent;

    /**
     * Constructs an object.
     *
     * @param context   A context.
     * @param channelId Notification channel identifier.
     */
    public NotificationBuilder(final Context context, final String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    /**
     * Cuts a text to the length that a notification keeps.
     *
     * @param text A text or null.
     * @return The text cut, or null.
     */
    public static CharSequence limitLength(final CharSequence text) {
        // Example: a 6000-character text keeps its first 5120; null and shorter texts come back as
        // they are.
        return (text != null && text.length() > MAX_LENGTH) ? text.subSequence(0, MAX_LENGTH) : text;
    }

    /**
     * Sets the content text.
     *
     * @param text A text.
     */
    public void setContentText(final CharSequence text) {
        contentText = limitLength(text);
    }

    /**
     * Sets or clears flags.
     *
     * @param mask  Flag bits.
     * @param value True to set, false to clear.
     */
    public void setFlag(final int mask, final boolean value) {
        // Other bits stay as they are: flags 0x2 with mask 0x10 become 0x12 when set and go back
        // to 0x2 when cleared.
        notification.flags = value ? (notification.flags | mask) : (notification.flags & ~mask);
    }

    /**
     * Adds an action.
     *
     * @param icon   Icon resource.
     * @param title  Title.
     * @param intent Intent sent when the action is tapped.
     */
    public void addAction(final int icon, final CharSequence title, final PendingIntent intent) {
        // Actions are shown in the order they are added.
        actions.add(new Notification.Action.Builder(icon, title, intent).build());
    }

    /**
     * Builds the notification.
     *
     * @return The notification.
     */
    @SuppressWarnings("deprecation")
    public Notification build() {
        // Channels exist from API 26 on.
        final Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
        // contentText stays null until setContentText is called; the small icon comes from the
        // notification field.
        builder.setContentTitle(contentTitle).setContentText(contentText).setPriority(priority).setVisibility(visibility).setCategory(category).setColor(color).setContentIntent(contentIntent).setSmallIcon(notification.icon);
        for (final Notification.Action action : actions) {
            builder.addAction(action);
        }
        // The fields below are written after build, so they replace whatever the builder put
        // there.
        final Notification result = builder.build();
        result.sound = notification.sound;
        result.audioStreamType = notification.audioStreamType;
        result.audioAttributes = notification.audioAttributes;
        result.deleteIntent = notification.deleteIntent;
        result.ledARGB = notification.ledARGB;
        result.ledOnMS = notification.ledOnMS;
        result.ledOffMS = notification.ledOffMS;
        // The flags become exactly those set through setFlag, and any flag the builder set is
        // dropped.
        result.flags = notification.flags;
        return result;
    }
}
