/*
 * Parcelable.Creator that rebuilds ParcelableItem objects through their Parcel constructor and
 * allocates arrays of the requested size.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

final class ParcelableItemCreator implements Parcelable.Creator<ParcelableItem> {
    @Override // android.os.Parcelable.Creator
    public ParcelableItem createFromParcel(Parcel source) {
        return new ParcelableItem(source);
    }

    @Override // android.os.Parcelable.Creator
    public ParcelableItem[] newArray(int size) {
        return new ParcelableItem[size];
    }
}
