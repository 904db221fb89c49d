/*
 * National, club or unknown team kinds, written to a Parcel as their ordinal.
 */
package nl.renmelix.data;

import android.os.Parcel;
import android.os.Parcelable;

public enum TeamType implements Parcelable {
    TeamTypeNational,
    TeamTypeClub,
    TeamTypeUnknown;

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.ordinal());
    }

    public static final Creator<TeamType> CREATOR = new Creator<TeamType>() {
        public TeamType createFromParcel(Parcel in) {
            // Indexes values() by the ordinal from writeToParcel; an int outside 0 to 2 throws
            // ArrayIndexOutOfBoundsException.
            return TeamType.values()[in.readInt()];
        }

        public TeamType[] newArray(int size) {
            return new TeamType[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
