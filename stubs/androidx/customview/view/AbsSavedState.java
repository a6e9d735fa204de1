// Stand-in for AndroidX's AbsSavedState: read from a Parcel with a class loader, or built on a
// super state; writes the super state to a Parcel.
package androidx.customview.view;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class AbsSavedState extends android.view.AbsSavedState {
    protected AbsSavedState(Parcel source, ClassLoader loader) {
        super(source, loader);
    }

    protected AbsSavedState(Parcelable superState) {
        super(superState);
    }
}
