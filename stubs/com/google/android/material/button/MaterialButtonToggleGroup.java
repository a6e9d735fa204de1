// Stand-in for Material's MaterialButtonToggleGroup: a row of MaterialButtons.
package com.google.android.material.button;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Unlike Material's, this group tracks no checked buttons.
 */
public class MaterialButtonToggleGroup extends LinearLayout {
    public MaterialButtonToggleGroup(Context context) {
        super(context);
    }
}
