/*
 * Saved view state that holds three selection positions. writeToParcel appends them after the
 * superclass state, and the private parcel constructor reads them back in the same order; Android
 * uses CREATOR to rebuild the state.
 */
package com.rd.c.c;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

public class PositionSavedState extends View.BaseSavedState {
    public static final Creator<PositionSavedState> CREATOR = new Creator<PositionSavedState>() {
        public PositionSavedState createFromParcel(Parcel parcel) {
            return new PositionSavedState(parcel);
        }

        public PositionSavedState[] newArray(int size) {
            return new PositionSavedState[size];
        }
    };
    private int selectingPosition;
    private int lastSelectedPosition;
    private int selectedPosition;

    /**
     * Wraps the superclass state from onSaveInstanceState; the positions stay at 0 until they are
     * set.
     */
    public PositionSavedState(Parcelable parcelable) {
        super(parcelable);
    }

    private PositionSavedState(Parcel parcel) {
        super(parcel);
        // The read order must match writeToParcel (selected, selecting, last selected), or the
        // values are swapped on restore.
        this.selectedPosition = parcel.readInt();
        this.selectingPosition = parcel.readInt();
        this.lastSelectedPosition = parcel.readInt();
    }

    public void setLastSelectedPosition(int position) {
        this.lastSelectedPosition = position;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    public void setSelectingPosition(int position) {
        this.selectingPosition = position;
    }

    public int getLastSelectedPosition() {
        return this.lastSelectedPosition;
    }

    public int getSelectedPosition() {
        return this.selectedPosition;
    }

    public int getSelectingPosition() {
        return this.selectingPosition;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        // The superclass state goes first, because super(parcel) in the reading constructor
        // consumes it first.
        super.writeToParcel(parcel, flags);
        parcel.writeInt(this.selectedPosition);
        parcel.writeInt(this.selectingPosition);
        parcel.writeInt(this.lastSelectedPosition);
    }
}
