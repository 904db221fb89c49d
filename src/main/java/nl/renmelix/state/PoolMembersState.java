/*
 * Ranks the members of one pool, described by a MemberPool, for a season, and fills the page
 * header from the pool's name and image. PoolRankingsState.fetch calls doLoadUsers and doLoadMe.
 * These ask PoolDataManager for the pool's active members and for this member's own ranking,
 * passing the season id with its prefix removed. Unlike the base default, a current-user row is
 * created even when no ranking comes back.
 */
package nl.renmelix.state;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.auth0.android.result.Credentials;

import java.util.Map;
import java.util.Objects;

import nl.renmelix.data.PoolDataManager;
import nl.renmelix.utils.PoolUtils;
import nl.renmelix.wk2014_base.R;

public class PoolMembersState extends PoolRankingsState {
    private PoolDataManager.MemberPool memberPool;

    public PoolMembersState(String cid, String sid, PoolDataManager.MemberPool pool) {
        super(cid, sid);
        memberPool = pool;
    }

    public static final Parcelable.Creator<PoolMembersState> CREATOR
            = new Parcelable.Creator<PoolMembersState>() {
        public PoolMembersState createFromParcel(Parcel in) {
            return new PoolMembersState(in);
        }

        public PoolMembersState[] newArray(int size) {
            return new PoolMembersState[size];
        }
    };

    /**
     * Reads the SeasonState fields first and then the pool, in the order writeToParcel writes
     * them.
     */
    private PoolMembersState(Parcel parcel) {
        super(parcel);//reading sid
        memberPool = parcel.readParcelable(PoolDataManager.MemberPool.class.getClassLoader());
    }

    public PoolDataManager.MemberPool getMemberPool() {
        return memberPool;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(memberPool, flags);
    }

    /**
     * Only the pool is compared, not cid or sid, and hashCode agrees with that.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PoolMembersState that = (PoolMembersState) o;
        return Objects.equals(memberPool, that.memberPool);
    }

    @Override
    public int hashCode() {
        return Objects.hash(memberPool);
    }

    /**
     * The pool's member id becomes the id of the current-user row built by setMe.
     */
    @Override
    public String myId() {
        return memberPool.getMid();
    }

    @Override
    public String uidForUser(Map user) {
        return user == null ? null : (String) user.get("uid");
    }

    /**
     * A null pool counts as not owned instead of failing.
     */
    public boolean isOwner() {
        PoolDataManager.MemberPool pool = memberPool;
        return pool != null && pool.isOwner();
    }

    @Override
    public boolean setMeWhenNoRanking() {
        return true;
    }

    /**
     * Successful replies go through didLoadUsers, which picks the users to deliver and sets
     * hasNext; failures reach the callback as just the error.
     */
    @Override
    public void doLoadUsers(Credentials credentials, int index, String lastId, FetchCallBack fetchCallBack) {
        PoolDataManager.getInstance().activePoolMembers(credentials,
                memberPool.getPid(),
                PoolUtils.removePrefixSid(sid),
                index,
                lastId,
                (map) -> {
                    didLoadUsers(map, index, fetchCallBack);
                },
                (e) -> {
                    fetchCallBack.onCallback(e);
                });
    }

    /**
     * Looks up the ranking of this pool's member id for the season; success and failure go
     * straight to the handlers given by fetch.
     */
    @Override
    public void doLoadMe(Credentials credentials, PoolDataManager.Success<Map> success, PoolDataManager.Failure failure) {
        PoolDataManager.getInstance().memberRanking(credentials,
                memberPool.getMid(),
                PoolUtils.removePrefixSid(sid),
                success,
                failure);
    }

    @Override
    public String headerTitle() {
        return memberPool.getPoolName();
    }

    @Override
    public String headerImage() {
        return memberPool.getPoolImageUrl();
    }

    @Override
    public String headerImageSignature() {
        return memberPool.getPoolLastModified();
    }

    @Override
    public int headerPlaceHolder() {
        return R.drawable.empty_pool;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int pageIndex() {
        return 0;
    }

    @Override
    public CharSequence pageTitle(Context context) {
        return null;
    }
}
