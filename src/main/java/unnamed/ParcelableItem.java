package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Payload that can travel in a Parcel (for example in an Intent extra): its text is written
 * and read back as one string.
 */
public class ParcelableItem implements Payload, Parcelable {
    public static final Parcelable.Creator<ParcelableItem> CREATOR = new ParcelableItemCreator();

    private final String text;

    public ParcelableItem(String text) {
        this.text = text;
    }

    ParcelableItem(Parcel source) {
        this.text = source.readString();
    }

    public String getText() {
        return text;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
    }
}
