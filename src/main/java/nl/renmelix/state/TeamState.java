/*
 * Describes the overview page of one team across seasons, keyed only by team id and not tied to a
 * competition or season. fetch loads the schedules of every season of the team that belongs to a
 * known competition, and getData builds the list through a shared TeamContentProvider. The header
 * title and the page title are both the team's translated name. The subtitle is a men, women or
 * youth label for national teams and the translated country otherwise. The team id is parcelled as
 * a one-element string array.
 */
package nl.renmelix.state;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import nl.renmelix.adapters.ItemDataProvider;
import nl.renmelix.contentproviders.TeamContentProvider;
import nl.renmelix.data.CommonDataManager;
import nl.renmelix.data.CompetitionsInfo;
import nl.renmelix.data.NamesI18nData;
import nl.renmelix.data.SchemaDataManager;
import nl.renmelix.data.TeamSort;
import nl.renmelix.data.TeamsInfo;
import nl.renmelix.data.TeamsSeasonsInfo;
import nl.renmelix.wk2014_base.FootballApplication;
import nl.renmelix.wk2014_base.R;

public class TeamState implements PageState, FragmentState<List<ItemDataProvider>> {

    public TeamState(String tid) {
        this.tid = tid;
    }

    /**
     * The only field of the state: it sets the team for every lookup and is the sole key of
     * equality.
     */
    private String tid;

    public String getTid() {
        return tid;
    }

    public static TeamContentProvider contentProvider = new TeamContentProvider();

    public List<ItemDataProvider> getData(Fragment fragment, Object... params) {
        return contentProvider.getData(this, params);
    }

    @Override
    public void fetch(Fragment fragment, FetchCallBack fetchCallBack) {
        // getSids returns an empty list when the team has no known seasons, and the call is still
        // made with it.
        SchemaDataManager.getInstance().fetchSchemas(getSids(this.tid), fetchCallBack);
    }

    public CharSequence pageTitle(final Context context) {
        TeamsInfo teamsInfo = CommonDataManager.getInstance().teamsInfo();
        return teamsInfo.translatedName(CommonDataManager.getInstance().namesI18n(),
                CommonDataManager.getInstance().teamsI18n(), teamsInfo.teamByTid(tid), tid, "");
    }

    public String headerSubTitle() {
        TeamsInfo teamsInfo = CommonDataManager.getInstance().teamsInfo();
        NamesI18nData namesI18nData = CommonDataManager.getInstance().namesI18n();
        Map<String, Object> team = teamsInfo.teamByTid(tid);
        // A national team gets a gender or age label as its subtitle, and a sort other than women,
        // men or youth leaves it null. Other teams show the translated name of their country code.
        if (teamsInfo.isNational(team)) {
            TeamSort sort = teamsInfo.teamSort(team);
            String title = null;
            if (sort == TeamSort.TeamSortWomen) {
                title = FootballApplication.getContext().getResources().getString(R.string.women);
            }
            if (sort == TeamSort.TeamSortMen) {
                title = FootballApplication.getContext().getResources().getString(R.string.men);
            }
            if (sort == TeamSort.TeamSortYouth) {
                title = FootballApplication.getContext().getResources().getString(R.string.youth);
            }
            return title;
        }
        return namesI18nData.translateArea(teamsInfo.countryCode(team));
    }

    public String headerTitle() {
        TeamsInfo teamsInfo = CommonDataManager.getInstance().teamsInfo();
        return teamsInfo.translatedName(CommonDataManager.getInstance().namesI18n(),
                CommonDataManager.getInstance().teamsI18n(), teamsInfo.teamByTid(tid), tid, "");
    }

    /**
     * Returns season ids of the team limited to those of known competitions.
     */
    private static List<String> getSids(String tid) {
        TeamsSeasonsInfo teamsSeasonsInfo = CommonDataManager.getInstance().teamsSeasonsInfo();
        CompetitionsInfo competitionsInfo = CommonDataManager.getInstance().competitionsInfo();
        List<String> teamSids = teamsSeasonsInfo.sidsByTid(tid);
        // All season ids of all known competitions, used as the filter for the team's seasons.
        Set<String> sids = competitionsInfo.sidsForCids(competitionsInfo.allCids());
        if (teamSids == null)
            teamSids = Collections.emptyList();
        // A copy, so the cached list from sidsByTid keeps the seasons of other competitions.
        teamSids = new ArrayList<>(teamSids);
        // Keeps the team's order and drops unknown seasons: team seasons [a, b, c] with known {a,
        // c} give [a, c].
        teamSids.retainAll(sids);
        return teamSids;
    }

    public String headerImage() {
        TeamsInfo teamsInfo = CommonDataManager.getInstance().teamsInfo();
        Map<String, Object> team = teamsInfo.teamByTid(tid);
        return teamsInfo.teamLogo(team);
    }

    private TeamState(Parcel in) {
        // Sized one to match the single-element array that writeToParcel writes. readStringArray
        // fills the given array.
        String[] strArr = new String[1];
        in.readStringArray(strArr);
        this.tid = strArr[0];
    }

    public int describeContents() {
        return 0;
    }

    public int pageIndex() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Wrapping the id in an array keeps the format that the Parcel constructor reads back.
        dest.writeStringArray(new String[] {this.tid});
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TeamState teamState = (TeamState) o;
        // Objects.equals lets two states with a null tid compare equal.
        return Objects.equals(tid, teamState.tid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tid);
    }

    @Override
    public String toString() {
        return "TeamState{" +
                "tid='" + tid + '\'' +
                '}';
    }

    public static final Parcelable.Creator<TeamState> CREATOR = new Parcelable.Creator<TeamState>() {
        public TeamState createFromParcel(Parcel in) {
            return new TeamState(in);
        }

        public TeamState[] newArray(int size) {
            return new TeamState[size];
        }
    };
}
