package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.versionedparcelable.ParcelImpl;

/**
 * Parcelable.Creator contract: newArray must return a ParcelImpl[] of the requested length.
 */
public final class ParcelImplCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        return new ParcelImpl(parcel);
    }

    @Override
    public final Object[] newArray(int i) {
        return new ParcelImpl[i];
    }
}
