/*
 * Identifies one standings group within a season by round key, group key and position, on top of
 * the competition and season ids passed to SeasonState. fetch loads the season's table data
 * through DataManager. getData hands this state and any fetched values to the shared
 * GroupStandingsContentProvider to build the standings rows. When parcelled, the SeasonState
 * fields come first and this class's three fields follow in a fixed order.
 */
package nl.renmelix.state;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import java.util.List;
import java.util.Objects;

import nl.renmelix.adapters.StandingsItemDataProvider;
import nl.renmelix.contentproviders.GroupStandingsContentProvider;
import nl.renmelix.data.DataManager;

public class GroupState extends SeasonState<List<StandingsItemDataProvider>> {

    public String roundKey;
    public String groupKey;
    public int index;

    public static final Parcelable.Creator<GroupState> CREATOR
            = new Parcelable.Creator<GroupState>() {
        public GroupState createFromParcel(Parcel in) {
            return new GroupState(in);
        }

        public GroupState[] newArray(int size) {
            return new GroupState[size];
        }
    };

    public GroupState(String cid, String sid, String roundKey, String groupKey, int index) {
        super(cid, sid);
        this.roundKey = roundKey;
        this.groupKey = groupKey;
        this.index = index;
    }

    /**
     * Reads roundKey, groupKey and index in exactly the order writeToParcel writes them; changing
     * one order without the other corrupts the restored state.
     */
    private GroupState(Parcel parcel) {
        super(parcel);//reading sid
        roundKey = parcel.readString();
        groupKey = parcel.readString();
        index =  parcel.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(roundKey);
        dest.writeString(groupKey);
        dest.writeInt(index);
    }

    /**
     * Equality covers all five identifying fields, matching hashCode, so states for the same group
     * key in another season or round are different.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GroupState that = (GroupState) o;
        return ((index == that.index) &&
                cid.equals(that.cid) &&
                sid.equals(that.sid) &&
                roundKey.equals(that.roundKey) &&
                groupKey.equals(that.groupKey));
    }

    @Override
    public int hashCode() {
        return Objects.hash(cid, sid, roundKey, groupKey, index);
    }

    @Override
    public String toString() {
        return "GroupState{" +
                "cid='" + cid + '\'' +
                ", sid='" + sid + '\'' +
                ", roundKey='" + roundKey + '\'' +
                ", groupKey='" + groupKey + '\'' +
                ", index=" + index +
                '}';
    }

    public static final int EXPIRATION_INTERVAL = (60 * 1000);//revalidate every 1 min.

    @Override
    public int pageIndex() {
        return 0;
    }

    @Override
    public List<StandingsItemDataProvider> getData(Fragment fragment, Object... data) {
        return contentProvider.getData(this, data);
    }

    /**
     * The URL is built from sid alone, so every GroupState of one season requests the same table
     * data; EXPIRATION_INTERVAL is passed along as its expiration.
     */
    @Override
    public void fetch(Fragment fragment, FetchCallBack callback) {
        String url = DataManager.getInstance().constructUrl("tabledata", sid);
        DataManager.getInstance().fetch(url, EXPIRATION_INTERVAL, callback);
    }

    /**
     * Static and shared by all instances, so getData for every group goes through this one
     * provider.
     */
    public static GroupStandingsContentProvider contentProvider = new GroupStandingsContentProvider();
}
