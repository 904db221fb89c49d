/*
 * Holds one user's entry in one pool schema and loads the data shown for it. fetch runs three
 * steps in order: it loads the schema for sid, then gets credentials, then loads this user's
 * predictions, and it appends their "matches" map to the schema data before calling back. getData
 * hands this state and the fetched data to one static content provider. The fields go through a
 * Parcel in a fixed order, and equality uses only uid and sid.
 */
package nl.renmelix.state;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import com.auth0.android.result.Credentials;

import org.apache.commons.lang3.ArrayUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import nl.renmelix.adapters.ItemDataProvider;
import nl.renmelix.contentproviders.PoolSchemaContentProvider;
import nl.renmelix.data.CommonDataManager;
import nl.renmelix.data.CompetitionsInfo;
import nl.renmelix.data.CompsI18nData;
import nl.renmelix.data.NamesI18nData;
import nl.renmelix.data.PoolDataManager;
import nl.renmelix.data.SchemaDataManager;
import nl.renmelix.data.UserManager;
import nl.renmelix.utils.PoolUtils;
import nl.renmelix.wk2014_base.R;

public class UserPoolState implements PageState, FragmentState<List<ItemDataProvider>> {

	String uid = null;

	String sid = null;

	private String name = null;

	private String imageUrl = null;

	private int score = 0;

	private int rank = 0;

	private String locale = null;

	/**
	 * One provider is built in the static initializer and shared by every instance, so it must not
	 * keep per-user state.
	 */
	public static PoolSchemaContentProvider.UserPoolSchemaContentProvider contentProvider;

	static {
		contentProvider = new PoolSchemaContentProvider.UserPoolSchemaContentProvider();
	}

	public UserPoolState(String uid, String sid, String name, String imageUrl, int score, int rank, String locale) {
		super();
		this.uid = uid;
		this.sid = sid;
		this.name = name;
		this.imageUrl = imageUrl;
		this.score = score;
		this.rank = rank;
		this.locale = locale;
	}

	/**
	 * Reads four strings, two ints and then one string, in exactly the order writeToParcel writes
	 * them; if either side changes, the other must change with it.
	 */
	public UserPoolState(Parcel p) {
		this(p.readString(),
				p.readString(),
				p.readString(),
				p.readString(),
				p.readInt(),
				p.readInt(),
				p.readString());
	}

	public int getScore() {
		return score;
	}

	public int getRank() {
		return rank;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uid);
		out.writeString(sid);
		out.writeString(name);
		out.writeString(imageUrl);
		out.writeInt(score);
		out.writeInt(rank);
		out.writeString(locale);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public List<ItemDataProvider> getData(Fragment fragment, Object... data) {
		return contentProvider.getData(this, data);
	}


	@Override
	public void fetch(Fragment fragment, FetchCallBack fetchCallBack) {
		// Only this state's sid is requested, wrapped as a one-element list.
		SchemaDataManager.getInstance().fetchSchemas(Collections.singletonList(sid), (exception, data) ->
		{

			if (exception == null) {

				UserManager.getInstance().getCredentials(new UserManager.CredentialsCallback() {

					@Override
					public void onSuccess(Credentials credentials) {

						// The prediction request gets the sid after PoolUtils.removePrefixSid,
						// while the schema request above used it unchanged.
						PoolDataManager.getInstance().fetchUserPredictions(credentials, uid, PoolUtils.removePrefixSid(sid), predictions -> {

							// If there is no result or it has no "matches" entry, the schema data
							// is passed on alone; otherwise the matches map is appended after the
							// schema data.
							Map matches = predictions == null ? null : (Map) predictions.get("matches");
							fetchCallBack.onCallback(null, matches != null ? ArrayUtils.addAll(data, matches) : data);

						}, e -> {
							// When predictions fail, the callback runs twice: first with the
							// schema data and no error, then with the error alone.
							fetchCallBack.onCallback(null, data);
							fetchCallBack.onCallback(e);
						});
					}

					@Override
					public void onFailure(Exception e) {
						// Only the schema data is delivered here, and the credential exception
						// never reaches the callback.
						fetchCallBack.onCallback(null, data); // pass on partial data
					}
				});
			} else {

				// A schema failure forwards the exception together with whatever data came back.
				fetchCallBack.onCallback(exception, data);
			}
		});

	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		UserPoolState that = (UserPoolState) obj;
		// Name, image, score, rank and locale are ignored, and uid and sid must be non-null
		// because equals is called on them.
		return !(!uid.equals(that.uid) || !sid.equals(that.sid));
	}

	@Override
	public int hashCode() {
		return Objects.hash(uid, sid);
	}

	@Override
	public String toString() {
		return "UserPoolState{" +
				"uid='" + uid + '\'' +
				", sid='" + sid + '\'' +
				'}';
	}

	public static final Parcelable.Creator<UserPoolState> CREATOR = new Parcelable.Creator<UserPoolState>() {
		@Override
		public UserPoolState createFromParcel(Parcel in) {
			return new UserPoolState(in);
		}

		@Override
		public UserPoolState[] newArray(int size) {
			return new UserPoolState[size];
		}
	};

	@Override
	public int pageIndex() {
		return 0;
	}

	@Override
	public CharSequence pageTitle(Context context) {
		return null;
	}

	@Override
	public String headerSubTitle() {

		CompetitionsInfo info = CommonDataManager.getInstance().competitionsInfo();
		NamesI18nData namesI18n = CommonDataManager.getInstance().namesI18n();
		CompsI18nData compsI18n = CommonDataManager.getInstance().compsI18n();

		// The sid is mapped to its competition id, and the subtitle is that competition's
		// localized short name.
		return info.localizedAbbrNameForCid(info.cidForSid(sid), namesI18n, compsI18n);
	}

	@Override
	public String headerTitle() {
		return name;
	}

	@Override
	public String headerImage() {
		return imageUrl;
	}

	@Override
	public int headerPlaceHolder() {
		return R.drawable.dummy_user;
	}
}
