/*
 * Holds one row of a standings table, either a header or a team line. It moves through a Parcel as
 * a fixed 15-slot string array followed by the row type. The numeric rank pos is written as text
 * and parsed back as a Double; every other value stays a string. Equality and hashing use only
 * teamId, cid, sid and groupKey, so rows with the same keys but different results count as the
 * same team.
 */
package nl.renmelix.adapters;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class StandingsItemDataProvider extends ItemDataProvider implements Parcelable {
    public String sid;
    public Number pos;
    public String teamName;
    public String teamId;
    public String teamIdLogo;
    public String played;
    public String lost;
    public String win;
    public String draw;
    public String voor;
    public String tegen;
    public String saldo;
    public String points;
    public String cid;
    public String groupKey;

    /**
     * type holds StandingsAdapter.TYPE_HEADER or TYPE_CELL, which decides both the row's layout
     * and which holder binds it.
     */
    public StandingsItemDataProvider(Integer type) {
        super(type);
    }

    public static final Creator<StandingsItemDataProvider> CREATOR = new Creator<StandingsItemDataProvider>() {
        @Override
        public StandingsItemDataProvider createFromParcel(Parcel in) {
            return new StandingsItemDataProvider(in);
        }

        @Override
        public StandingsItemDataProvider[] newArray(int size) {
            return new StandingsItemDataProvider[size];
        }
    };

    /**
     * Fields are read by index in the same order writeToParcel writes them, then the row type;
     * both sides must change together.
     */
    public StandingsItemDataProvider(Parcel in) {
        // The size must match the array that writeToParcel writes, because Parcel.readStringArray
        // throws a RuntimeException when the lengths differ.
        String[] strings = new String[15];

        in.readStringArray(strings);
        // pos is read back as a Double, as the JSON data gives it, e.g. "1.0"; a missing pos stays
        // null.
        this.pos = strings[0] == null ? null : Double.valueOf(strings[0]);
        this.teamName = strings[1];
        this.teamId = strings[2];
        this.teamIdLogo = strings[3];
        this.played = strings[4];
        this.win = strings[5];
        this.draw = strings[6];
        this.lost = strings[7];

        this.voor = strings[8];
        this.tegen = strings[9];
        this.saldo = strings[10];
        this.points = strings[11];
        this.cid = strings[12];
        this.sid = strings[13];
        this.groupKey = strings[14];
        // The type is read after the array because writeToParcel writes it last.
        this.type = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A header row has no pos, which is written as null.
        dest.writeStringArray(new String[]{
                this.pos == null ? null : this.pos.toString(),
                this.teamName,
                this.teamId,
                this.teamIdLogo,
                this.played,
                this.win,
                this.draw,
                this.lost,
                this.voor,
                this.tegen,
                this.saldo,
                this.points,
                this.cid,
                this.sid,
                this.groupKey
        });
        dest.writeInt(this.type);
    }

    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StandingsItemDataProvider provider = (StandingsItemDataProvider) o;
        // teamId, cid and sid are compared by calling equals on this object's values, so they must
        // be non-null here; only groupKey may be null on either side.
        return this.teamId.equals(provider.teamId)
                && this.cid.equals(provider.cid) &&
                this.sid.equals(provider.sid) &&
                Objects.equals(this.groupKey, provider.groupKey);
    }

    @Override
    public int hashCode() {
        // Built from the same four keys as equals, so rows that compare equal always hash alike.
        return Objects.hash(teamId, cid, sid, groupKey);
    }
}
