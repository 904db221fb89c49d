/*
 * Four team categories, written to a Parcel as their ordinal.
 */
package nl.renmelix.data;

import android.os.Parcel;
import android.os.Parcelable;

public enum TeamSort implements Parcelable {
    TeamSortDefault,
    TeamSortMen,
    TeamSortWomen,
    TeamSortYouth;

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.ordinal());
    }

    public static final Creator<TeamSort> CREATOR = new Creator<TeamSort>() {
        public TeamSort createFromParcel(Parcel in) {
            // Indexes values() by the ordinal from writeToParcel; an int outside 0 to 3 throws
            // ArrayIndexOutOfBoundsException.
            return TeamSort.values()[in.readInt()];
        }

        public TeamSort[] newArray(int size) {
            return new TeamSort[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
