/*
 * Describes the match schedule page of one team in one season. The caller supplies the team id,
 * logo and display name and they are stored, so headerTitle and headerImage return them without
 * lookups, while the subtitle names the competition and season. fetch loads the schedules of this
 * single season through SchemaDataManager, and getData builds the list through a shared
 * TeamSchemaContentProvider. The three team fields are parcelled after the superclass fields in
 * constructor order.
 */
package nl.renmelix.state;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import nl.renmelix.adapters.ItemDataProvider;
import nl.renmelix.contentproviders.TeamSchemaContentProvider;
import nl.renmelix.data.CommonDataManager;
import nl.renmelix.data.CompetitionsInfo;
import nl.renmelix.data.CompsI18nData;
import nl.renmelix.data.NamesI18nData;
import nl.renmelix.data.SchemaDataManager;

public class TeamSchemaState extends SeasonState<List<ItemDataProvider>> {

    public static final int EXPIRATION_INTERVAL = 3600000;

    public String teamId;

    private String teamIdLogo;

    private String teamName;

    public TeamSchemaState(String cid, String sid, String teamId, String teamIdLogo, String teamName) {
        super(cid, sid);
        this.teamId = teamId;
        this.teamIdLogo = teamIdLogo;
        this.teamName = teamName;
    }

    private TeamSchemaState(Parcel in) {
        super(in);
        this.teamId = in.readString();
        this.teamIdLogo = in.readString();
        this.teamName = in.readString();
    }

    /**
     * Must write in the same order the Parcel constructor reads: superclass fields, then teamId,
     * teamIdLogo and teamName.
     */
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.teamId);
        dest.writeString(this.teamIdLogo);
        dest.writeString(this.teamName);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TeamSchemaState that = (TeamSchemaState) o;
        // Only sid and teamId count, so states for the same team and season are equal even with a
        // different cid, logo or name. Both fields must be non-null.
        return sid.equals(that.sid) &&
                teamId.equals(that.teamId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sid, teamId);
    }

    @Override
    public String toString() {
        return "TeamSchemaState{" +
                "cid='" + cid + '\'' +
                ", sid='" + sid + '\'' +
                ", teamId='" + teamId + '\'' +
                ", teamIdLogo='" + teamIdLogo + '\'' +
                ", teamName='" + teamName + '\'' +
                '}';
    }

    @Override
    public String headerTitle() {
        return this.teamName;
    }

    @Override
    public String headerImage() {
        return this.teamIdLogo;
    }

    @Override
    public String headerSubTitle() {
        CompetitionsInfo competitionsInfo = CommonDataManager.getInstance().competitionsInfo();
        NamesI18nData namesData = CommonDataManager.getInstance().namesI18n();
        CompsI18nData compsI18nData = CommonDataManager.getInstance().compsI18n();
        return competitionsInfo.localizedAbbrNameYearForCid(cid, sid, namesData, compsI18nData);
    }

    @Override
    public void fetch(Fragment fragment, FetchCallBack fetchCallBack) {
        // Wraps the one season id in a singleton list because fetchSchemas takes a list. TeamState
        // passes several ids.
        SchemaDataManager.getInstance().fetchSchemas(Collections.singletonList(this.sid), fetchCallBack);
    }

    @Override
    public List<ItemDataProvider> getData(Fragment fragment, Object... params) {
        return contentProvider.getData(this, params);
    }

    public int pageIndex() {
        // Always the first page.
        return 0;
    }

    /**
     * Static and shared by all instances. getData passes this state and any params to it.
     */
    public static TeamSchemaContentProvider contentProvider = new TeamSchemaContentProvider();
    public static final Parcelable.Creator<TeamSchemaState> CREATOR = new Parcelable.Creator<TeamSchemaState>() {
        public TeamSchemaState createFromParcel(Parcel in) {
            return new TeamSchemaState(in);
        }

        public TeamSchemaState[] newArray(int size) {
            return new TeamSchemaState[size];
        }
    };

}
