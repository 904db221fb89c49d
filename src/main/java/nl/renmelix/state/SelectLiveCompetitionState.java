/*
 * Describes the selection page for live competitions, built on SelectState like the plain
 * competition selection and sharing its header label. Its getData checks the hosting activity.
 * When that activity is a SelectLiveCompetitionActivity, the ids of the live competitions already
 * selected there are passed to the content provider along with this state.
 */
package nl.renmelix.state;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import java.util.List;

import nl.renmelix.adapters.ItemDataProvider;
import nl.renmelix.contentproviders.SelectLiveCompetitionContentProvider;
import nl.renmelix.wk2014_base.FootballApplication;
import nl.renmelix.wk2014_base.R;
import nl.renmelix.wk2014_base.SelectLiveCompetitionActivity;

public class SelectLiveCompetitionState extends SelectState {

    public static final Parcelable.Creator<SelectLiveCompetitionState> CREATOR = new Parcelable.Creator<SelectLiveCompetitionState>() {
        @Override
        public SelectLiveCompetitionState createFromParcel(Parcel in) {
            return new SelectLiveCompetitionState(in);
        }

        @Override
        public SelectLiveCompetitionState[] newArray(int size) {
            return new SelectLiveCompetitionState[size];
        }
    };

    public static SelectLiveCompetitionContentProvider contentProvider = new SelectLiveCompetitionContentProvider();

    public SelectLiveCompetitionState(String parentKey, String key, String title, boolean enableSearch) {
        // SelectState takes key before parentKey; the order is swapped to match it.
        super(key, parentKey, title, enableSearch);
    }

    public SelectLiveCompetitionState(Parcel in) {
        super(in);
    }

    @Override
    public String headerTitle() {
        return FootballApplication.getApplication().getString(R.string.competitions_menu_label);
    }

    @Override
    public List<ItemDataProvider> getData(Fragment fragment, Object... args) {
        // The fragment must be non-null; if it has no activity, or a different activity hosts it,
        // the check fails and the provider gets this state alone.
        if (fragment.getActivity() instanceof SelectLiveCompetitionActivity) {
            SelectLiveCompetitionActivity comsActivity = (SelectLiveCompetitionActivity) fragment.getActivity();
            // The selected ids go as the single element of the args array; the args given to
            // getData are not forwarded.
            return contentProvider.getData(this, new Object[]{comsActivity.getSelectedLiveCids()});
        } else {
            return contentProvider.getData(this);
        }
    }
}
