/*
 * Holds one player statistics row and moves it through a Parcel as a seven-slot string array; the
 * rank pos is written as text and parsed back as a Double.
 */
package nl.renmelix.adapters;

import android.os.Parcel;
import android.os.Parcelable;

public class StatsItemDataProvider extends ItemDataProvider implements Parcelable {
    public String cc;
    public String playerName;
    public String count;
    public Number pos;
    public String teamName;
    public String teamLogo;
    public String pid;
    public String tid;

    public StatsItemDataProvider() { }

    public static final Creator<StatsItemDataProvider> CREATOR = new Creator<StatsItemDataProvider>() {
        @Override
        public StatsItemDataProvider createFromParcel(Parcel in) {
            return new StatsItemDataProvider(in);
        }

        @Override
        public StatsItemDataProvider[] newArray(int size) {
            return new StatsItemDataProvider[size];
        }
    };

    /**
     * Reads the slots by index in the order writeToParcel writes them: player name, count, pos,
     * team name, team logo, pid, tid. Both sides must change together, and the array must stay at
     * 7 slots for readStringArray to accept it.
     */
    public StatsItemDataProvider(Parcel in) {
        String[] strings = new String[7];

        in.readStringArray(strings);
        this.playerName = strings[0];
        this.count = strings[1];
        // pos is read back as a Double, as the JSON data gives it; a missing pos stays null.
        this.pos = strings[2] == null ? null : Double.valueOf(strings[2]);
        this.teamName = strings[3];
        this.teamLogo = strings[4];
        this.pid = strings[5];
        this.tid = strings[6];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A missing pos is written as null.
        dest.writeStringArray(new String[]{this.playerName,this.count, this.pos == null ? null : this.pos.toString(),this.teamName,this.teamLogo,this.pid,this.tid});
    }

    public int describeContents() {
        return 0;
    }
}
