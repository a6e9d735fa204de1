/*
 * Shows a non-cancelable error dialog on the activity, dismissing any dialog it is currently
 * showing and storing the new one in activity.dialog. With a retry action, the dialog offers
 * Retry, backed by a DenialClickListener that holds the action, and Exit. Without one it offers
 * only Exit. Both Exit buttons use a MainDialogClickListener, which clears activity.dialog and
 * finishes the activity.
 */
package app.ui;

import alert.DialogParams;

import android.app.Dialog;

import app.cleardevice.DenialClickListener;

import com.calrovo.treeofmind.MainActivity;

import dialogs.MaterialDialogBuilder;

public final class ErrorDialogRunnable implements Runnable {
    public final MainActivity activity;
    public final String title;
    public final String message;
    public final Runnable retryAction;

    public ErrorDialogRunnable(MainActivity activity, String title, String message, Runnable retryAction) {
        this.activity = activity;
        this.title = title;
        this.message = message;
        this.retryAction = retryAction;
    }

    @Override
    public final void run() {
        // A finishing or destroyed activity gets no dialog, and the run does nothing.
        if (!this.activity.isFinishing() && !this.activity.isDestroyed()) {
            Dialog current = this.activity.dialog;
            if (current != null && current.isShowing()) {
                this.activity.dialog.dismiss();
            }

            MaterialDialogBuilder builder = new MaterialDialogBuilder(this.activity);
            DialogParams params = builder.params;
            params.title = this.title;
            params.message = this.message;
            // The dialog is not cancelable, so the user must pick one of its buttons.
            params.cancelable = false;
            MainDialogClickListener listener;
            if (this.retryAction != null) {
                DenialClickListener retryListener =
                        new DenialClickListener(2, this.activity, this.retryAction);
                params.positiveText = "重试";
                params.positiveListener = retryListener;
                listener = new MainDialogClickListener(this.activity, 2);
                params.negativeText = "退出";
                params.negativeListener = listener;
            } else {
                listener = new MainDialogClickListener(this.activity, 0);
                params.positiveText = "退出";
                params.positiveListener = listener;
            }

            Dialog dlg = builder.createDialog();

            // Stored before show, so a later run or an Exit click can find and clear it.
            this.activity.dialog = dlg;

            dlg.show();
        }
    }
}
