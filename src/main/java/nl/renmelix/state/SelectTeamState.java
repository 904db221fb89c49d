/*
 * Selection page state for teams that takes its header title from a string resource and hands list
 * building to one SelectTeamContentProvider shared by all instances.
 */
package nl.renmelix.state;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import java.util.List;

import nl.renmelix.adapters.ItemDataProvider;
import nl.renmelix.contentproviders.SelectTeamContentProvider;
import nl.renmelix.wk2014_base.FootballApplication;
import nl.renmelix.wk2014_base.R;

public class SelectTeamState extends SelectState {

    /**
     * Takes parentKey before key, the reverse of the superclass constructor's order, and swaps
     * them back when passing them on.
     */
    public SelectTeamState(String parentKey, String key, String title, boolean enableSearch) {
        super(key, parentKey, title, enableSearch);
    }

    public static SelectTeamContentProvider contentProvider = new SelectTeamContentProvider();

    public SelectTeamState(Parcel in) {
        super(in);
    }

    @Override
    public String headerTitle() {
        return FootballApplication.getApplication().getString(R.string.teams_menu_label);
    }

    @Override
    public List<ItemDataProvider> getData(Fragment fragment, Object... params) {
        // The extra params are ignored; the provider gets only this state.
        return contentProvider.getData(this);
    }

    public static final Parcelable.Creator<SelectTeamState> CREATOR = new Parcelable.Creator<SelectTeamState>() {
        public SelectTeamState createFromParcel(Parcel in) {
            return new SelectTeamState(in);
        }

        public SelectTeamState[] newArray(int size) {
            return new SelectTeamState[size];
        }
    };

}
