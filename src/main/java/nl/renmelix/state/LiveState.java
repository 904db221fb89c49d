/*
 * Describes one page of live matches for an area string; createStates builds these pages in order
 * from a list of areas. pageTitle turns the area into a localized title with a subtitle. getData
 * delegates to the shared LiveContentProvider, and fetch has nothing to load, so it reports
 * completion at once. Only area and index are parcelled, and only area takes part in equality.
 */
package nl.renmelix.state;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

import nl.renmelix.adapters.ItemDataProvider;
import nl.renmelix.contentproviders.LiveContentProvider;
import nl.renmelix.data.CommonDataManager;
import nl.renmelix.data.CompetitionsInfo;
import nl.renmelix.data.CompsI18nData;
import nl.renmelix.data.NamesI18nData;
import nl.renmelix.utils.LogUtils;
import nl.renmelix.utils.UIUtils;
import nl.renmelix.wk2014_base.FootballApplication;
import nl.renmelix.wk2014_base.R;

public class LiveState implements PageState, FragmentState<List<ItemDataProvider>> {

    public String area;

    public int index;

    private static final String TAG = LogUtils.makeLogTag(LiveState.class);

    public static LiveContentProvider contentProvider = new LiveContentProvider();

    public static final Parcelable.Creator<LiveState> CREATOR
            = new Parcelable.Creator<LiveState>() {
        public LiveState createFromParcel(Parcel in) {
            return new LiveState(in);
        }

        public LiveState[] newArray(int size) {
            return new LiveState[size];
        }
    };

    /**
     * Each state's index is its position in the list, e.g. areas [a, b, c] give indices 0, 1, 2,
     * which pageIndex later returns; an empty list yields an empty result.
     */
    public static List<LiveState> createStates(List<String> areas) {
        List<LiveState> states = new ArrayList<>();
        for (int i = 0; i < areas.size(); ++i) {
            states.add(new LiveState(areas.get(i), i));
        }
        return states;
    }

    private LiveState(String area, int index) {
        this.area = area;
        this.index = index;
    }

    /**
     * Reads area then index, the same order writeToParcel uses.
     */
    private LiveState(Parcel parcel) {
        area = parcel.readString();
        index = parcel.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(area);
        dest.writeInt(index);
    }

    /**
     * Ignores index, so two states for the same area at different positions compare equal;
     * hashCode uses the same single field.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LiveState that = (LiveState) o;
        return area.equals(that.area);
    }

    @Override
    public int hashCode() {
        return Objects.hash(area);
    }

    @Override
    public String toString() {
        return "LiveState{" +
                "area='" + area + '\'' +
                '}';
    }

    @Override
    public int pageIndex() {
        return index;
    }

    @Override
    public String headerSubTitle() {
        return null;
    }

    @Override
    public String headerTitle() {
        return emptyTitle();
    }

    /**
     * Needs no instance; the label is read through the application-wide context rather than a
     * caller's.
     */
    public static String emptyTitle() {
        return FootballApplication.getContext().getResources().getString(R.string.live);
    }

    /**
     * Chooses the title by area prefix. A "cid_" area uses the competition's abbreviated name and
     * subtitle. A "live" area uses the matches label with today's weekday and date as subtitle.
     * Any other area uses its translated name with no subtitle. The two prefixes cannot both
     * match. If anything in the lookup throws, the error is logged and the raw area string is
     * returned as the title.
     */
    @Override
    public CharSequence pageTitle(Context context) {
        String title;
        String subTitle;
        NamesI18nData namesI18nData = CommonDataManager.getInstance().namesI18n();
        CompsI18nData compsI18nData = CommonDataManager.getInstance().compsI18n();
        CompetitionsInfo compsInfo = CommonDataManager.getInstance().competitionsInfo();
        Resources resources = context.getResources();
        try {
            boolean isCompetition = area.startsWith("cid_");
            boolean isLatest = area.startsWith("live");
            if (isCompetition) {
                title = compsInfo.localizedAbbrNameForCid(area, namesI18nData, compsI18nData);
                subTitle = compsInfo.getLocalizedSubtitleForCid(area, namesI18nData);
            } else {
                title = isLatest ? resources.getString(R.string.matches_label) : namesI18nData.translateArea(area);
                subTitle = null;
            }
            // For a "live" area the formatted current date replaces subTitle; otherwise subTitle
            // is used as computed above.
            return UIUtils.createTitleWithSubTitle(title,
                    isLatest ? DateUtils.formatDateTime(context, Calendar.getInstance().getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY)
                            : subTitle,
                    context.getColor(R.color.textColorSub));
        }
        catch (Exception e) {
            LogUtils.LOGE(TAG, e.getMessage(), e);
        }
        return area;
    }

    /**
     * The fragment and passed data are ignored; the provider always gets this state and an empty
     * argument array.
     */
    @Override
    public List<ItemDataProvider> getData(Fragment fragment, Object... data) {
        return contentProvider.getData(this, new Object[0]);
    }

    /**
     * Nothing needs fetching, so the callback is told at once with no error and no fetched values.
     */
    @Override
    public void fetch(Fragment fragment, FetchCallBack callback) {
        callback.onCallback(null);
    }
}
