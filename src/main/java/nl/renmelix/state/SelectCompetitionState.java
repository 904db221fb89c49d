/*
 * Describes a competition selection page built on SelectState, whose key, parentKey, title and
 * search flag are set through the constructor. getData hands this state to the shared selection
 * content provider and ignores the fragment and args. The header title is the competitions menu
 * label from the application's resources.
 */
package nl.renmelix.state;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import java.util.List;

import nl.renmelix.adapters.ItemDataProvider;
import nl.renmelix.contentproviders.SelectCompetitionContentProvider;
import nl.renmelix.wk2014_base.FootballApplication;
import nl.renmelix.wk2014_base.R;

public class SelectCompetitionState extends SelectState {

    public static final Parcelable.Creator<SelectCompetitionState> CREATOR = new Parcelable.Creator<SelectCompetitionState>() {
        @Override
        public SelectCompetitionState createFromParcel(Parcel in) {
            return new SelectCompetitionState(in);
        }

        @Override
        public SelectCompetitionState[] newArray(int size) {
            return new SelectCompetitionState[size];
        }
    };

    /**
     * One provider instance is shared by every state of this type.
     */
    public static SelectCompetitionContentProvider contentProvider = new SelectCompetitionContentProvider();

    public SelectCompetitionState(String parentKey, String key, String title, boolean enableSearch) {
        // SelectState takes key before parentKey, so the arguments are swapped on purpose here.
        super(key, parentKey, title, enableSearch);
    }

    /**
     * Parcel handling is left entirely to SelectState.
     */
    public SelectCompetitionState(Parcel in) {
        super(in);
    }

    @Override
    public String headerTitle() {
        return FootballApplication.getApplication().getString(R.string.competitions_menu_label);
    }

    @Override
    public List<ItemDataProvider> getData(Fragment fragment, Object... args) {
        return contentProvider.getData(this);
    }
}
