/*
 * Describes the standings table of a season for one round key, on top of the competition and
 * season ids from SeasonState. fetch asks DataManager for the season's table data, and getData
 * turns that data into table rows through a shared TableContentProvider. The state is parcelled as
 * the superclass fields followed by roundKey. Equality covers cid, sid and roundKey.
 */
package nl.renmelix.state;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import java.util.List;
import java.util.Objects;

import nl.renmelix.adapters.TableStandingsAdapter;
import nl.renmelix.contentproviders.TableContentProvider;
import nl.renmelix.data.DataManager;

public class TableState extends SeasonState<List<TableStandingsAdapter.TableItemsDataProvider>> {

    public TableState(String cid, String sid, String roundKey) {
        super(cid, sid);
        this.roundKey = roundKey;
    }

    public static TableContentProvider contentProvider = new TableContentProvider();
    /**
     * Passed to DataManager.fetch as the expiry for table data. It is sixty times smaller than the
     * value StatsState and TeamSchemaState declare.
     */
    public static final int EXPIRATION_INTERVAL = 60000;

    private TableState(Parcel in) {
        super(in);
        this.roundKey = in.readString();
    }

    public String roundKey;

    @Override
    public List<TableStandingsAdapter.TableItemsDataProvider> getData(Fragment fragment, Object... params) {
        return contentProvider.getData(this, params);
    }

    public void fetch(Fragment fragment, FetchCallBack fetchCallBack) {
        DataManager dm = DataManager.getInstance();
        // Built from the season id alone, so the tables of different rounds in one season share
        // the same fetched data.
        String urlString = dm.constructUrl("tabledata", this.sid);
        dm.fetch(urlString, EXPIRATION_INTERVAL, fetchCallBack);
    }

    public int pageIndex() {
        // Always the first page, whatever the round key.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(roundKey);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TableState that = (TableState) o;
        return cid.equals(that.cid) &&
                sid.equals(that.sid) &&
                roundKey.equals(that.roundKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cid, sid, roundKey);
    }

    @Override
    public String toString() {
        return "StatsState{" +
                "cid='" + cid + '\'' +
                ", sid='" + sid + '\'' +
                ", roundKey='" + roundKey + '\'' +
                '}';
    }

    public static final Parcelable.Creator<TableState> CREATOR = new Parcelable.Creator<TableState>() {
        public TableState createFromParcel(Parcel in) {
            return new TableState(in);
        }

        public TableState[] newArray(int size) {
            return new TableState[size];
        }
    };
}
