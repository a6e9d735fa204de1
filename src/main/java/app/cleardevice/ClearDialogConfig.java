package app.cleardevice;

import app.ui.MainDelayedTask;

public final class ClearDialogConfig {

    /**
     * The label is trimmed before use. A null or blank value hides the picker's title rows.
     */
    public String label;

    public MainDelayedTask action;
}
