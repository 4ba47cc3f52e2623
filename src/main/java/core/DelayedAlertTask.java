package core;

import com.jallara.android.AlertManager;

/**
 * A task that removes a notice some time after it was shown.
 */
public class DelayedAlertTask implements Runnable {
    /**
     * Alert manager.
     */
    private final AlertManager manager;
    /**
     * Notification identifier.
     */
    private final int id;

    /**
     * Constructs an object.
     *
     * @param manager Alert manager.
     * @param id      Notification identifier.
     */
    public DelayedAlertTask(final AlertManager manager, final int id) {
        this.manager = manager;
        this.id = id;
    }

    /**
     * Removes the notice.
     */
    @Override
    public void run() {
        // Cancels whatever notice holds the id when the task runs, including one posted again
        // after it was scheduled; with none shown, nothing happens.
        manager.notificationManager.cancel(id);
    }
}
