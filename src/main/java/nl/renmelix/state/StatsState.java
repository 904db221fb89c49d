/*
 * Describes one statistics page of a season: the competition id and season id from SeasonState
 * plus a stat type. fetch asks DataManager for the season's stats data with an expiry interval,
 * and getData then turns that data into list items through a shared StatsContentProvider. The stat
 * type picks the page position in STAT_TYPES and the translated header title, while the subtitle
 * names the competition and season. The Parcel holds the superclass fields first, then statType.
 */
package nl.renmelix.state;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import java.util.List;
import java.util.Objects;

import nl.renmelix.adapters.StatsItemDataProvider;
import nl.renmelix.contentproviders.StatsContentProvider;
import nl.renmelix.data.CommonDataManager;
import nl.renmelix.data.CompetitionsInfo;
import nl.renmelix.data.CompsI18nData;
import nl.renmelix.data.DataManager;
import nl.renmelix.data.I18nData;
import nl.renmelix.data.NamesI18nData;

import org.apache.commons.lang3.ArrayUtils;

public class StatsState extends SeasonState<List<StatsItemDataProvider>> {

    public StatsState(String cid, String sid, String statType) {
        super(cid, sid);
        this.statType = statType;
    }

    public static StatsContentProvider contentProvider = new StatsContentProvider();
    public static final int EXPIRATION_INTERVAL = 3600000;

    /**
     * The order here is the page order, because pageIndex returns the position of statType in this
     * array.
     */
    public static final String[] STAT_TYPES = new String[] {"goals", "assists", "yellow", "red"};

    private StatsState(Parcel in) {
        super(in);
        // Read after the superclass fields, the same place writeToParcel puts it.
        this.statType = in.readString();
    }

    public String statType;

    @Override
    public List<StatsItemDataProvider> getData(Fragment fragment, Object... params) {
        return contentProvider.getData(this, params);
    }

    public void fetch(Fragment fragment, FetchCallBack fetchCallBack) {
        DataManager dm = DataManager.getInstance();
        // The URL depends only on the season id, so every stat type of one season asks for the
        // same data.
        String urlString = dm.constructUrl("statsdata", this.sid);
        dm.fetch(urlString, EXPIRATION_INTERVAL, fetchCallBack);
    }

    public int pageIndex() {
        // For example "yellow" gives 2, and a type not in STAT_TYPES gives -1 from
        // ArrayUtils.indexOf.
        return ArrayUtils.indexOf(STAT_TYPES, statType);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(statType);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StatsState that = (StatsState) o;
        // cid, sid and statType must all be non-null for this comparison.
        return cid.equals(that.cid) &&
                sid.equals(that.sid) &&
                statType.equals(that.statType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cid, sid, statType);
    }

    @Override
    public String toString() {
        return "StatsState{" +
                "cid='" + cid + '\'' +
                ", sid='" + sid + '\'' +
                ", statType='" + statType + '\'' +
                '}';
    }

    private String translateTitle(String statType) {
        I18nData i18n = CommonDataManager.getInstance().i18n();
        String key = null;
        // Maps each stat type to its translation key, with "goals" using "topscorer" and the
        // others their own plural forms. Any other type, null included, leaves key null, so the
        // title is null and translateKey is not called.
        if ("goals".equals(statType))
            key = "topscorer";
        else if ("assists".equals(statType))
            key = "assists";
        else if ("red".equals(statType))
            key = "reds";
        else if ("yellow".equals(statType))
            key = "yellows";
        return key == null ? null : i18n.translateKey(key);
    }

    @Override
    public String headerTitle() {
        return translateTitle(statType);
    }

    @Override
    public String headerSubTitle() {
        CompetitionsInfo competitionsInfo = CommonDataManager.getInstance().competitionsInfo();
        NamesI18nData namesData = CommonDataManager.getInstance().namesI18n();
        CompsI18nData compsI18nData = CommonDataManager.getInstance().compsI18n();
        return competitionsInfo.localizedAbbrNameYearForCid(cid, sid, namesData, compsI18nData);
    }

    public static final Parcelable.Creator<StatsState> CREATOR = new Parcelable.Creator<StatsState>() {
        public StatsState createFromParcel(Parcel in) {
            return new StatsState(in);
        }

        public StatsState[] newArray(int size) {
            return new StatsState[size];
        }
    };

}
