/*
 * Specializes PoolRankingsState for the overall ranking of one schema. Pages of users come from
 * PoolDataManager.rankings and the current user's own row from userRanking, both keyed by the sid
 * after removePrefixSid. Users are matched by their "_id" field, and "me" is the id of the
 * signed-in profile.
 */
package nl.renmelix.state;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.auth0.android.result.Credentials;

import java.util.Map;

import nl.renmelix.data.CommonDataManager;
import nl.renmelix.data.PoolDataManager;
import nl.renmelix.data.UserManager;
import nl.renmelix.utils.PoolUtils;

public class UserRankingsState extends PoolRankingsState {

	public UserRankingsState(String cid, String sid) {
		super(cid, sid);
	}

	public UserRankingsState(Parcel parcel) {
		super(parcel);
	}

	@Override
	public String myId() {
		// Returns null when no user profile is available, which makes doLoadMe skip its request.
		UserManager.Profile profile = UserManager.getInstance().getUserProfile();
		return (profile == null) ? null : profile.getId();
	}

	@Override
	public String uidForUser(Map user) {
		return user == null ? null : (String)(user.get("_id"));
	}

	@Override
	public void doLoadUsers(Credentials credentials, int page, String lastId, FetchCallBack fetchCallBack) {

		// On success the result goes through didLoadUsers with the same page number, and on
		// failure only the error is passed on.
		PoolDataManager.getInstance().rankings(credentials, PoolUtils.removePrefixSid(sid), page, lastId,
				map-> didLoadUsers(map, page, fetchCallBack),
				e -> fetchCallBack.onCallback(e));
	}

	@Override
	public void doLoadMe(Credentials credentials, PoolDataManager.Success<Map> success, PoolDataManager.Failure failure) {
		PoolDataManager poolDataManager = PoolDataManager.getInstance();

		String myid = myId();
		// Without an id there is no own row: success gets null, so the first page still completes.
		if (myid != null) {
			poolDataManager.userRanking(credentials, myid, PoolUtils.removePrefixSid(sid), success, failure);
		} else {
			success.onSuccess(null);
		}
	}

	@Override
	public String headerTitle() {
		return CommonDataManager.getInstance().i18n().translateKey("overall_rank");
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

	public static final Parcelable.Creator<UserRankingsState> CREATOR = new Parcelable.Creator<UserRankingsState>() {
		@Override
		public UserRankingsState createFromParcel(Parcel in) {
			return new UserRankingsState(in);
		}

		@Override
		public UserRankingsState[] newArray(int size) {
			return new UserRankingsState[size];
		}
	};
}
