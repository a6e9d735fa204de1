// Stand-in for Material's MaterialAlertDialogBuilder: builds a framework AlertDialog from params.
package dialogs;

import alert.DialogParams;

import android.app.AlertDialog;
import android.content.Context;

public final class MaterialDialogBuilder {
    public final Context context;
    public final DialogParams params = new DialogParams();

    public MaterialDialogBuilder(Context context) {
        this.context = context;
    }

    public AlertDialog createDialog() {
        // The framework AlertDialog is built here without Material's shaped background, insets or
        // theme overlay.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(params.title)
                .setCancelable(params.cancelable);
        if (params.singleChoice) {
            builder.setSingleChoiceItems(params.items, params.checkedItem, params.itemsListener);
        } else if (params.items != null) {
            builder.setItems(params.items, params.itemsListener);
        } else {
            builder.setMessage(params.message);
        }
        if (params.positiveText != null) {
            builder.setPositiveButton(params.positiveText, params.positiveListener);
        }
        if (params.negativeText != null) {
            builder.setNegativeButton(params.negativeText, params.negativeListener);
        }
        return builder.create();
    }
}
