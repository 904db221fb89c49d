/*
 * Holds one team entry (rank, points, key, name, logo and squad image) and moves it through a
 * Parcel as a six-slot string array. Equality and hashing rely on teamKey only, and toString
 * returns teamName.
 */
package nl.renmelix.adapters;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public class TeamItemDataProvider extends ItemDataProvider implements Parcelable {

    public Number rank;
    public Number points;

    public String teamKey;
    public String teamName;
    public String teamLogo;
    public String squadImg;

    public static final Creator<TeamItemDataProvider> CREATOR = new Creator<TeamItemDataProvider>() {
        @Override
        public TeamItemDataProvider createFromParcel(Parcel in) {
            return new TeamItemDataProvider(in);
        }

        @Override
        public TeamItemDataProvider[] newArray(int size) {
            return new TeamItemDataProvider[size];
        }
    };

    public TeamItemDataProvider() {}

    public TeamItemDataProvider(Parcel in) {
        String[] strings = new String[6];
        in.readStringArray(strings);
        this.teamKey = strings[0];
        this.teamName = strings[1];

        this.teamLogo = strings[2];
        this.squadImg = strings[3];
        // rank and points travel as decimal text and are parsed back as Long; a null in either
        // slot stays null.
        this.rank = strings[4] == null ? null : Long.valueOf(strings[4]);
        this.points = strings[5] != null ? Long.valueOf(strings[5]) : null;
    }

    /**
     * Writes the slots in the order the Parcel constructor reads them, so both must change
     * together and stay at six slots.
     */
    public void writeToParcel(Parcel dest, int flags) {
        String[] strings = new String[6];
        strings[0] = this.teamKey;
        strings[1] = this.teamName;
        strings[2] = this.teamLogo;
        strings[3] = this.squadImg;
        strings[4] = this.rank == null ? null : this.rank.toString();
        strings[5] = this.points != null ? this.points.toString() : null;

        dest.writeStringArray(strings);
    }

    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        // Two entries are equal when their teamKey matches, whatever their rank or points. teamKey
        // must be non-null on this side, as hashCode also requires.
        return this.teamKey.equals(((TeamItemDataProvider) o).teamKey);
    }

    @Override
    public int hashCode() {
        return this.teamKey.hashCode();
    }

    @Override
    @NonNull
    public String toString() {
        // Returns the team name, so any code that shows items through toString displays the name;
        // the result is null when teamName is unset.
        return teamName;
    }
}
