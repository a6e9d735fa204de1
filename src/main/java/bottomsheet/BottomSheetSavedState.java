package bottomsheet;

import P.b_2;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.AbsSavedState;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/** A {@link AbsSavedState} implementation to save the BottomSheetBehavior state. */
public final class BottomSheetSavedState extends b_2 {
  public final int peekHeight;
  public final int state;
  public final boolean fitToContents;
  public final boolean hideable;
  public final boolean skipCollapsed;

  public static final Parcelable.Creator<BottomSheetSavedState> CREATOR =
      new E0.b_2(6);

  /**
   * Reads must follow the exact order and int encoding used by writeToParcel.
   */
  public BottomSheetSavedState(Parcel source, ClassLoader loader) {
    super(source, loader);
    peekHeight = source.readInt();
    state = source.readInt();
    // Booleans travel as ints, where 1 is true and any other value is false.
    fitToContents = source.readInt() == 1;
    hideable = source.readInt() == 1;
    skipCollapsed = source.readInt() == 1;
  }

  public BottomSheetSavedState(BottomSheetBehavior<?> behavior) {
    // No parent view state is kept.
    super(AbsSavedState.EMPTY_STATE);
    this.peekHeight = behavior.N;
    this.state = behavior.e;
    this.fitToContents = behavior.b;
    this.hideable = behavior.I;
    this.skipCollapsed = behavior.J;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    super.writeToParcel(out, flags);
    out.writeInt(peekHeight);
    out.writeInt(state);
    out.writeInt(fitToContents ? 1 : 0);
    out.writeInt(hideable ? 1 : 0);
    out.writeInt(skipCollapsed ? 1 : 0);
  }
}
