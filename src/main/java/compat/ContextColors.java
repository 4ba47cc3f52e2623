package compat;

import android.content.Context;
import android.os.Build;

/**
 * A class to read colours on every API level.
 */
public final class ContextColors {
    /**
     * Gets the value of a colour resource.
     *
     * @param context A context.
     * @param id      Colour resource identifier.
     * @return The colour.
     */
    @SuppressWarnings("deprecation")
    public static int getColor(final Context context, final int id) {
        // Context.getColor exists from API 23 on.
        if (Build.VERSION.SDK_INT >= 23) {
            return context.getColor(id);
        }
        return context.getResources().getColor(id);
    }
}
