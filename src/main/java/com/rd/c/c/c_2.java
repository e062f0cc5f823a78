package com.rd.c.c;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

public class c_2 extends View.BaseSavedState {
    public static final Creator<c_2> CREATOR = new Creator<c_2>() {
        public c_2 createFromParcel(Parcel parcel) {
            return new c_2(parcel);
        }

        public c_2[] newArray(int size) {
            return new c_2[size];
        }
    };
    private int b;
    private int c;
    private int a;

    public c_2(Parcelable parcelable) {
        super(parcelable);
    }

    private c_2(Parcel parcel) {
        super(parcel);
        this.a = parcel.readInt();
        this.b = parcel.readInt();
        this.c = parcel.readInt();
    }

    public void a(int i) {
        this.c = i;
    }

    public void b(int i) {
        this.a = i;
    }

    public void c(int i) {
        this.b = i;
    }

    public int n() {
        return this.c;
    }

    public int o() {
        return this.a;
    }

    public int p() {
        return this.b;
    }

    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeInt(this.a);
        parcel.writeInt(this.b);
        parcel.writeInt(this.c);
    }
}
