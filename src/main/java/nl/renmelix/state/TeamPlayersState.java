/*
 * Describes the squad page of one team in one season, identified by competition id, season id,
 * team id and an index. fetch requests the squad data for that season and team from DataManager,
 * and getData builds the list through a shared TeamPlayersContentProvider. The header shows the
 * team's translated name and logo, looked up by team id in CommonDataManager, with the competition
 * and season as subtitle. Fields go into the Parcel after the superclass ones, tid then index, in
 * the same order they are read.
 */
package nl.renmelix.state;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import nl.renmelix.adapters.ItemDataProvider;
import nl.renmelix.contentproviders.TeamPlayersContentProvider;
import nl.renmelix.data.CommonDataManager;
import nl.renmelix.data.CompetitionsInfo;
import nl.renmelix.data.CompsI18nData;
import nl.renmelix.data.DataManager;
import nl.renmelix.data.NamesI18nData;
import nl.renmelix.data.TeamsInfo;

public class TeamPlayersState extends SeasonState<List<ItemDataProvider>> {

    public String tid;

    /**
     * Part of equality and the hash but not of the URL or the headers, so states that differ only
     * in index are distinct yet fetch the same data.
     */
    public int index;

    public TeamPlayersState(String cid, String sid, String tid, int index) {
        super(cid, sid);
        this.tid = tid;
        this.index = index;
    }

    private TeamPlayersState(Parcel in) {
        super(in);
        this.tid = in.readString();
        this.index = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags){
        super.writeToParcel(dest, flags);
        dest.writeString(this.tid);
        dest.writeInt(this.index);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TeamPlayersState that = (TeamPlayersState) o;
        // The int index is compared first, and cid, sid and tid must be non-null.
        return index == that.index &&
                cid.equals(that.cid) &&
                sid.equals(that.sid) &&
                tid.equals(that.tid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cid, sid, tid, index);
    }

    @Override
    public String toString() {
        return "TeamPlayersState{" +
                "cid='" + cid + '\'' +
                ", sid='" + sid + '\'' +
                ", tid='" + tid + '\'' +
                ", index=" + index +
                '}';
    }

    /**
     * 60 * 60 * 1000 equals 3600000, the same expiry value that StatsState and TeamSchemaState
     * declare.
     */
    private static final int EXPIRATION_INTERVAL = 60 * 60 * 1000;

    public static TeamPlayersContentProvider contentProvider = new TeamPlayersContentProvider();

    @Override
    public List<ItemDataProvider> getData(Fragment fragment, Object... params) {
        return contentProvider.getData(this, params);
    }

    @Override
    public void fetch(Fragment fragment, FetchCallBack fetchCallBack) {
        DataManager dm = DataManager.getInstance();
        // Both the season id and the team id go into the URL, so each team of a season gets its
        // own URL.
        String urlString = dm.constructUrl("squaddata", this.sid, this.tid);
        dm.fetch(urlString, EXPIRATION_INTERVAL, fetchCallBack);
    }

    @Override
    public String headerTitle() {
        TeamsInfo teamsInfo = CommonDataManager.getInstance().teamsInfo();
        // The team map is looked up again on every call, and headerImage does the same.
        Map<String, Object> team = teamsInfo.teamByTid(tid);
        return teamsInfo.translatedName(CommonDataManager.getInstance().namesI18n(),
                CommonDataManager.getInstance().teamsI18n(), team, tid, "");
    }

    @Override
    public String headerSubTitle() {
        CompetitionsInfo competitionsInfo = CommonDataManager.getInstance().competitionsInfo();
        NamesI18nData namesData = CommonDataManager.getInstance().namesI18n();
        CompsI18nData compsI18nData = CommonDataManager.getInstance().compsI18n();
        return competitionsInfo.localizedAbbrNameYearForCid(cid, sid, namesData, compsI18nData);
    }

    @Override
    public String headerImage() {
        TeamsInfo teamsInfo = CommonDataManager.getInstance().teamsInfo();
        Map<String, Object> team = teamsInfo.teamByTid(tid);
        return teamsInfo.teamLogo(team);
    }

    @Override
    public int pageIndex() {
        return 0;
    }

    @Override
    public CharSequence pageTitle(Context context) {
        return null;
    }

    public static final Parcelable.Creator<TeamPlayersState> CREATOR = new Parcelable.Creator<TeamPlayersState>() {
        public TeamPlayersState createFromParcel(Parcel in) {
            return new TeamPlayersState(in);
        }

        public TeamPlayersState[] newArray(int size) {
            return new TeamPlayersState[size];
        }
    };
}
