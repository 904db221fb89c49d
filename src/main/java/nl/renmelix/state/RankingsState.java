/*
 * Describes the ranking page for either the men's or the women's list, chosen by one flag. The
 * flag picks the header subtitle, decides equality and is the only value parcelled. getData hands
 * this state to the shared rankings content provider to get the team items. Header strings are
 * loaded through the application context's resources rather than the context passed to pageTitle.
 */
package nl.renmelix.state;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.List;
import java.util.Objects;

import nl.renmelix.adapters.TeamItemDataProvider;
import nl.renmelix.contentproviders.FifaRankingsContentProvider;
import nl.renmelix.utils.LogUtils;
import nl.renmelix.wk2014_base.FootballApplication;
import nl.renmelix.wk2014_base.R;

public class RankingsState implements PageState, FragmentState<List<TeamItemDataProvider>> {
    private static final String TAG = LogUtils.makeLogTag(RankingsState.class);

    public static final Parcelable.Creator<RankingsState> CREATOR = new Parcelable.Creator<RankingsState>() {
        @Override
        public RankingsState createFromParcel(Parcel in) {
            return new RankingsState(in);
        }

        @Override
        public RankingsState[] newArray(int size) {
            return new RankingsState[size];
        }
    };

    public static FifaRankingsContentProvider contentProvider = new FifaRankingsContentProvider();

    /**
     * True selects the women's ranking and false the men's; it is the whole identity of the state.
     */
    public boolean women;

    public RankingsState(boolean women) {
        this.women = women;
    }

    // Parcelling part
    private RankingsState(Parcel in) {
        // The array needs exactly one slot to match the one-element array written by
        // writeToParcel.
        String[] data = new String[1];
        in.readStringArray(data);
        // Any value other than a case-insensitive "true", null included, leaves the flag false;
        // for example "true" gives the women's ranking.
        this.women = data[0] != null && Boolean.parseBoolean(data[0]);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flag goes out as the text "true" or "false" in a one-element string array.
        dest.writeStringArray(new String[]{Boolean.toString(this.women)});
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RankingsState that = (RankingsState) o;
        return women == that.women;
    }

    @Override
    public int hashCode() {
        return Objects.hash(women);
    }

    @NonNull
    @Override
    public String toString() {
        return "RankingsState{" +
                "women=" + women +
                '}';
    }

    @Override
    public int pageIndex() {
        return 0;
    }

    @Override
    public String headerSubTitle() {
        Resources resources = FootballApplication.getContext().getResources();
        return women
                ? resources.getString(R.string.women)
                : resources.getString(R.string.men);
    }

    @Override
    public CharSequence pageTitle(Context context) {
        return null;
    }

    @Override
    public String headerTitle() {
        Resources resources = FootballApplication.getContext().getResources();
        return resources.getString(R.string.fifa_ranking_label);
    }

    @Override
    public List<TeamItemDataProvider> getData(Fragment fragment, Object... args) {
        // Ignores the fragment and args; only this state is passed on.
        return contentProvider.getData(this);
    }
}
