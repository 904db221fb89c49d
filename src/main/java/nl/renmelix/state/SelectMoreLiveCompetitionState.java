/*
 * Describes the extra page for picking more live competitions, built on SelectState with empty
 * strings for key, parentKey and title, so only the search flag varies between instances. The
 * header shows the today label with no subtitle. getData passes only this state to the shared
 * content provider.
 */
package nl.renmelix.state;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import java.util.List;

import nl.renmelix.adapters.ItemDataProvider;
import nl.renmelix.contentproviders.SelectMoreLiveCompetitionContentProvider;
import nl.renmelix.wk2014_base.FootballApplication;
import nl.renmelix.wk2014_base.R;

public class SelectMoreLiveCompetitionState extends SelectState {

    public static final Parcelable.Creator<SelectMoreLiveCompetitionState> CREATOR = new Parcelable.Creator<SelectMoreLiveCompetitionState>() {
        @Override
        public SelectMoreLiveCompetitionState createFromParcel(Parcel in) {
            return new SelectMoreLiveCompetitionState(in);
        }

        @Override
        public SelectMoreLiveCompetitionState[] newArray(int size) {
            return new SelectMoreLiveCompetitionState[size];
        }
    };

    public static SelectMoreLiveCompetitionContentProvider contentProvider = new SelectMoreLiveCompetitionContentProvider();

    public SelectMoreLiveCompetitionState(boolean enableSearch) {
        // All three strings are empty, so only enableSearch comes from the caller.
        super("","", "", enableSearch);
    }

    public SelectMoreLiveCompetitionState(Parcel in) {
        super(in);
    }

    @Override
    public String headerTitle() {
        return FootballApplication.getApplication().getString(R.string.today_label);
    }

    @Override
    public String headerSubTitle() {
        // Replaces the inherited subtitle with none.
        return null;
    }

    @Override
    public List<ItemDataProvider> getData(Fragment fragment, Object... args) {
        return contentProvider.getData(this);
    }
}
