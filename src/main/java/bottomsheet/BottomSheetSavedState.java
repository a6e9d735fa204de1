/*
 * Saves and restores five BottomSheetBehavior settings across a state save through a Parcel. The
 * behavior constructor copies the values, writeToParcel writes them after the superclass state,
 * and the Parcel constructor reads them back in the same order. Booleans travel as the ints 1 and
 * 0. CREATOR builds instances through SavedStateCreator with index 6.
 */
package bottomsheet;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.customview.view.AbsSavedState;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import creator.SavedStateCreator;

/** A {@link AbsSavedState} implementation to save the BottomSheetBehavior state. */
public final class BottomSheetSavedState extends AbsSavedState {
  public final int peekHeight;
  public final int state;
  public final boolean fitToContents;
  public final boolean hideable;
  public final boolean skipCollapsed;

  public static final Parcelable.Creator<BottomSheetSavedState> CREATOR =
      new SavedStateCreator(6);

  public BottomSheetSavedState(Parcel source, ClassLoader loader) {
    super(source, loader);
    // Reads must follow writeToParcel's order exactly; reordering either side would swap values
    // such as peekHeight and state.
    peekHeight = source.readInt();
    state = source.readInt();
    // Any stored int other than 1 reads back as false.
    fitToContents = source.readInt() == 1;
    hideable = source.readInt() == 1;
    skipCollapsed = source.readInt() == 1;
  }

  public BottomSheetSavedState(BottomSheetBehavior<?> behavior) {
    // EMPTY_STATE means no parent view state is wrapped by this object.
    super(AbsSavedState.EMPTY_STATE);
    this.peekHeight = behavior.peekHeight;
    this.state = behavior.state;
    this.fitToContents = behavior.fitToContents;
    this.hideable = behavior.hideable;
    this.skipCollapsed = behavior.skipCollapsed;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    super.writeToParcel(out, flags);
    // The superclass state is written first, matching the super(source, loader) call that runs
    // before the field reads.
    out.writeInt(peekHeight);
    out.writeInt(state);
    out.writeInt(fitToContents ? 1 : 0);
    out.writeInt(hideable ? 1 : 0);
    out.writeInt(skipCollapsed ? 1 : 0);
  }
}
