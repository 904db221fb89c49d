/*
 * Presents the signed-in user's profile as the state of a profile page. The header shows a
 * translated "profile" title and the profile picture, with its last-modified value as the image
 * signature. getData fetches nothing and returns the state itself, so callers read the profile
 * through getProfile. The profile goes into a Parcel as a nested Parcelable, and equality and
 * hashing depend on the profile alone.
 */
package nl.renmelix.state;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import java.util.Objects;

import nl.renmelix.data.CommonDataManager;
import nl.renmelix.data.UserManager;
import nl.renmelix.utils.LogUtils;
import nl.renmelix.wk2014_base.R;

public class UserProfileState implements PageState, FragmentState<UserProfileState> {
	private static final String TAG = LogUtils.makeLogTag(UserProfileState.class);

	private UserManager.Profile profile;

	public UserManager.Profile getProfile() {
		return profile;
	}

	@Override
	public String headerSubTitle() {
		return null;
	}

	@Override
	public String headerTitle() {
		return CommonDataManager.getInstance().i18n().translateKey("profile");
	}

	@Override
	public String headerImage() {
		// The profile may be null, and then both image getters return null rather than throwing.
		return profile == null ? null : profile.getPictureURL();
	}

	@Override
	public int headerPlaceHolder() {
		return R.drawable.dummy_user;
	}

	@Override
	public String headerImageSignature() {
		return profile == null ? null : profile.getLastModified();
	}

	@Override
	public int pageIndex() {
		return 0;
	}

	@Override
	public CharSequence pageTitle(Context context) {
		return null;
	}

	public UserProfileState(UserManager.Profile profile) {
		this.profile = profile;
	}

	/**
	 * Uses the Profile class loader so the nested Parcelable can be rebuilt, and must mirror the
	 * single writeParcelable call below.
	 */
	private UserProfileState(Parcel in) {
		profile = in.readParcelable(UserManager.Profile.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(profile, flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public UserProfileState getData(Fragment fragment, Object... data) {
		return this;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		UserProfileState state = (UserProfileState) obj;
		// Objects.equals treats two states with null profiles as equal, which matches Objects.hash
		// below.
		return Objects.equals(profile, state.profile);
	}

	@Override
	public int hashCode() {
		return Objects.hash(profile);
	}

	public static final Parcelable.Creator<UserProfileState> CREATOR = new Parcelable.Creator<UserProfileState>() {
		@Override
		public UserProfileState createFromParcel(Parcel in) {
			return new UserProfileState(in);
		}

		@Override
		public UserProfileState[] newArray(int size) {
			return new UserProfileState[size];
		}
	};
}
