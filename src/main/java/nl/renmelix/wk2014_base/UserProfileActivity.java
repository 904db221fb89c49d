/*
 * Shows and edits the signed-in user's profile: nickname, country and image.
 */
package nl.renmelix.wk2014_base;

import android.app.Activity;
import android.content.Intent;

import com.google.android.material.button.MaterialButton;

import nl.renmelix.data.UserManager;
import nl.renmelix.fragment.EditProfileFragment;
import nl.renmelix.state.UserProfileState;

public class UserProfileActivity extends EditActivity<UserProfileState, UserManager.EditableProfile, EditProfileFragment> {

	public static void show(final Activity activity, final boolean readOnly, final boolean isNew) {
		activity.startActivity(newIntent(activity, UserManager.getInstance().getUserProfile(), readOnly, isNew));
	}

	public static Intent newIntent(final Activity activity, final UserManager.Profile profile, final boolean readOnly, final boolean isNew) {
		final Intent i = new Intent(activity, UserProfileActivity.class);
		i.putExtra("state", new UserProfileState(profile));
		i.putExtra("editableState", new UserManager.EditableProfile(profile, readOnly, isNew));
		return i;
	}

	@Override
	protected EditProfileFragment createFragment() {
		return EditProfileFragment.newInstance();
	}

	@Override
	protected void onCreateSaveButton(final MaterialButton saveButton) {
	}

	@Override
	protected void saveClicked() {
	}
}
