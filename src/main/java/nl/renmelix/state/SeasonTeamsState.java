/*
 * Describes the page listing the teams of one competition season. fetch loads the schema for the
 * season's sid and hands the caller's callback straight to SchemaDataManager. After that, getData
 * asks the shared content provider for the team items, passing this state and any extra args. No
 * fields are added, so parcelling and headers come from SeasonState, and equality rests on cid and
 * sid alone.
 */
package nl.renmelix.state;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import nl.renmelix.adapters.TeamItemDataProvider;
import nl.renmelix.contentproviders.SeasonTeamsContentProvider;
import nl.renmelix.data.SchemaDataManager;

public class SeasonTeamsState extends SeasonState<List<TeamItemDataProvider>> {

    public static SeasonTeamsContentProvider contentProvider = new SeasonTeamsContentProvider();

    public SeasonTeamsState(String cid, String sid) {
        super(cid, sid);
    }

    /**
     * Reads only the inherited cid and sid, since nothing else is written.
     */
    public SeasonTeamsState(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<SeasonTeamsState> CREATOR = new Parcelable.Creator<SeasonTeamsState>() {
        @Override
        public SeasonTeamsState createFromParcel(Parcel in) {
            return new SeasonTeamsState(in);
        }

        @Override
        public SeasonTeamsState[] newArray(int size) {
            return new SeasonTeamsState[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SeasonTeamsState that = (SeasonTeamsState) o;
        // hashCode is built from the same two fields, keeping it consistent with this equality.
        return cid.equals(that.cid) && sid.equals(that.sid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cid, sid);
    }

    @Override
    public String toString() {
        return "SeasonTeamsState{" +
                "cid='" + cid + '\'' +
                ", sid='" + sid + '\'' +
                '}';
    }

    @Override
    public List<TeamItemDataProvider> getData(Fragment fragment, Object... args) {
        return contentProvider.getData(this, args);
    }

    @Override
    public void fetch(Fragment fragment, FetchCallBack callBack) {
        SchemaDataManager.getInstance().fetchSchemas(Collections.singletonList(sid), callBack);
    }

    @Override
    public int pageIndex() {
        return 0;
    }


}
