// Stand-in for AndroidX's AbsSavedState: read from a Parcel with a class loader, or built on a
// super state; writes the super state to a Parcel.
package P;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.AbsSavedState;

public abstract class b_2 extends AbsSavedState {
    protected b_2(Parcel source, ClassLoader loader) {
        super(source, loader);
    }

    protected b_2(Parcelable superState) {
        super(superState);
    }
}
