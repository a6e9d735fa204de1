/*
 * Sets a progress value, captured when the task is built, on a ProgressDialog when the task runs.
 */
package tasks;

import android.app.ProgressDialog;

/** Kind 4 moves the download progress dialog to the given percentage. */
public final class ProgressUpdateRunnable implements Runnable {
    public final ProgressDialog dialog;
    public final int progress;
    public final int kind;

    public ProgressUpdateRunnable(ProgressDialog dialog, int progress, int kind) {
        this.dialog = dialog;
        this.progress = progress;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // The value is fixed at construction, so each progress step needs its own instance.
        dialog.setProgress(progress);
    }
}
