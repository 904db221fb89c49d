/*
 * Wraps one PoolDataManager.Pool as the state for a pool page, on top of the season's cid and sid.
 * getData returns the state itself, so callers reach the pool through getPool. The header image
 * and its signature come straight from the pool. The pool is parcelled after the inherited season
 * fields.
 */
package nl.renmelix.state;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import java.util.Objects;

import nl.renmelix.data.CommonDataManager;
import nl.renmelix.data.PoolDataManager;
import nl.renmelix.wk2014_base.R;

public class PoolState extends SeasonState<PoolState> {

    public static final Parcelable.Creator<PoolState> CREATOR = new Parcelable.Creator<PoolState>() {
        @Override
        public PoolState createFromParcel(Parcel in) {
            return new PoolState(in);
        }

        @Override
        public PoolState[] newArray(int size) {
            return new PoolState[size];
        }
    };

    /**
     * Must be non-null for headerImage and headerImageSignature, which read it without a check.
     */
    private PoolDataManager.Pool pool;

    public PoolState(String cid, String sid, PoolDataManager.Pool pool) {
        super(cid, sid);
        this.pool = pool;
    }

    // Parcelling part
    public PoolState(Parcel in) {
        super(in);
        // Read after super(in) has consumed cid and sid, matching writeToParcel, which writes the
        // pool after the season fields; the class loader lets the pool be recreated.
        pool = in.readParcelable(PoolDataManager.Pool.class.getClassLoader());
    }

    /**
     * Write this state object to a parcel.
     *
     * @param dest  parcel to write the state object to.
     * @param flags flags for writing.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.pool, flags);
    }

    @Override
    public PoolState getData(Fragment fragment, Object... args) {
        // There is no loading step: the page's data is this state, holding the pool.
        return this;
    }

    @Override
    public CharSequence pageTitle(Context context) {
        return null;
    }

    @Override
    public int pageIndex() {
        return 0;
    }

    @Override
    public String headerTitle() {
        return CommonDataManager.getInstance().i18n().translateKey("pool");
    }

    @Override
    public String headerSubTitle() {
        // Replaces SeasonState's year and location subtitle with none.
        return null;
    }

    @Override
    public String headerImage() {
        return this.pool.getImageUrl();
    }

    @Override
    public int headerPlaceHolder() {
        return R.drawable.empty_pool;
    }

    @Override
    public String headerImageSignature() {
        return this.pool.getLastModified();
    }

    public PoolDataManager.Pool getPool() {
        return this.pool;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PoolState poolState = (PoolState) o;
        // Only the pool is compared, so states with different cid or sid but equal pools are
        // equal; hashCode uses the same single field.
        return Objects.equals(pool, poolState.pool);
    }

    @Override
    public int hashCode() {
        return Objects.hash(pool);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
