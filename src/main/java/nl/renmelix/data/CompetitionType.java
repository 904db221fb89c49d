/*
 * Competition kind that is written to a Parcel as its ordinal, and CREATOR reads it back by
 * indexing values(). Writer and reader must therefore share the same constant order, and an
 * out-of-range int throws ArrayIndexOutOfBoundsException.
 */
package nl.renmelix.data;

import android.os.Parcel;
import android.os.Parcelable;

public enum CompetitionType implements Parcelable {
    CompetitionTypeInternational,
    CompetitionTypeClub,
    CompetitionTypeUnknown;

    public int describeContents() {
        return 0;
    }
    public static final Creator<CompetitionType> CREATOR = new Creator<CompetitionType>() {
        public CompetitionType createFromParcel(Parcel in) {
            return CompetitionType.values()[in.readInt()];
        }
        public CompetitionType[] newArray(int size) {
            return new CompetitionType[size];
        }
    };
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.ordinal());
    }
}
