/*
 * Parcelable creator that rebuilds a Toaster through its Parcel constructor and allocates empty
 * Toaster arrays.
 */
package com.alvevik.tuneannouncerlib;

import android.os.Parcel;
import android.os.Parcelable;

final class ToasterCreator implements Parcelable.Creator<Toaster> {
    @Override
    public Toaster createFromParcel(Parcel source) {
        return new Toaster(source);
    }

    @Override
    public Toaster[] newArray(int size) {
        return new Toaster[size];
    }
}
