/*
 * Base for states tied to one competition season, storing the competition id cid and season id
 * sid. It parcels both fields and supplies default header texts from the common competitions data.
 * Subclasses that add fields must call this class's writeToParcel and Parcel constructor first,
 * then handle their own fields in the same order.
 */
package nl.renmelix.state;

import android.content.Context;
import android.os.Parcel;

import androidx.fragment.app.Fragment;

import nl.renmelix.data.CommonDataManager;
import nl.renmelix.data.CompetitionsInfo;
import nl.renmelix.data.CompsI18nData;
import nl.renmelix.data.NamesI18nData;

public abstract class SeasonState<T> implements PageState, FragmentState<T> {
    public String cid;
    public String sid;

    public SeasonState(String cid, String sid) {
        this.cid = cid;
        this.sid = sid;
    }

    //Parcelling part
    protected SeasonState(Parcel in) {
        // Order must match writeToParcel: cid first, then sid.
        this.cid = in.readString();
        this.sid = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public CharSequence pageTitle(Context context) {
        return null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cid);
        dest.writeString(sid);
    }

    @Override
    public String headerSubTitle() {
        CompetitionsInfo cinfo = CommonDataManager.getInstance().competitionsInfo();
        NamesI18nData names = CommonDataManager.getInstance().namesI18n();
        return cinfo.getYearLocation(cid, sid, names);
    }

    @Override
    public String headerTitle() {
        CompetitionsInfo cinfo = CommonDataManager.getInstance().competitionsInfo();
        NamesI18nData names = CommonDataManager.getInstance().namesI18n();
        CompsI18nData trans = CommonDataManager.getInstance().compsI18n();
        return cinfo.localizedAbbrNameForCid(cid, names, trans);
    }

    protected boolean isFragmentUIActive(Fragment fragment) {
        // True only for a non-null fragment that is added and neither detached nor being removed.
        return fragment != null && fragment.isAdded() && !fragment.isDetached() && !fragment.isRemoving();
    }
}
