/*
 * Holds one player's text details as a list item and makes it Parcelable so Android can pass it
 * between components; the thirteen fields travel as one string array, and equality rests on pid
 * alone.
 */
package nl.renmelix.adapters;

import android.os.Parcel;
import android.os.Parcelable;

public class PlayerItemDataProvider extends ItemDataProvider implements Parcelable {
    public String pid;
    public String playerFullName;
    public String playerName;
    public String clubName;
    public String birthDate;
    public String birthCountry;
    public String birthPlace;
    public String position;
    public String height;
    public String career;
    public String tid;
    public String playerType;
    public String img;

    public PlayerItemDataProvider() {
    }

    public static final Creator<PlayerItemDataProvider> CREATOR = new Creator<PlayerItemDataProvider>() {
        @Override
        public PlayerItemDataProvider createFromParcel(Parcel in) {
            return new PlayerItemDataProvider(in);
        }

        @Override
        public PlayerItemDataProvider[] newArray(int size) {
            return new PlayerItemDataProvider[size];
        }
    };

    public PlayerItemDataProvider(Parcel in) {
        super();
        // Slot positions must match the order used in writeToParcel, and the lengths must agree,
        // so reading a parcel written with a different count fails.
        String[] data = new String[13];
        in.readStringArray(data);
        pid = data[0];
        playerFullName = data[1];
        playerName = data[2];
        clubName = data[3];
        birthDate = data[4];
        birthCountry = data[5];
        birthPlace = data[6];
        position = data[7];
        height = data[8];
        career = data[9];
        tid = data[10];
        playerType = data[11];
        img = data[12];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(new String[]{pid, playerFullName, playerName, clubName, birthDate, birthCountry, birthPlace, position, height, career, tid, playerType, img});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PlayerItemDataProvider that = (PlayerItemDataProvider) o;

        // Two players are equal when their pids are equal, whatever the other fields hold; pid
        // must be non-null here and in hashCode, which uses the same field to stay consistent with
        // equals.
        return pid.equals(that.pid);
    }

    @Override
    public int hashCode() {
        return pid.hashCode();
    }
}
