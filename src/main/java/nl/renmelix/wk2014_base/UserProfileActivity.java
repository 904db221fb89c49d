/*
 * Shows and edits the signed-in user's profile: nickname, country and image. Saving first obtains
 * credentials and uploads a newly cropped image when there is one, copying the returned image URL
 * and modification time into the editable profile; it then saves the fields through UserManager,
 * which commits them to the profile, and finishes with USER_PROFILE_UPDATED. The toolbar menu logs
 * out (USER_PROFILE_LOGGED_OUT) or, after a confirmation, asks the caller to delete the account
 * (USER_PROFILE_DELETED); PoolSchemaActivity handles these results.
 */
package nl.renmelix.wk2014_base;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;

import com.auth0.android.result.Credentials;
import com.google.android.material.button.MaterialButton;

import java.util.Map;

import nl.renmelix.data.CommonDataManager;
import nl.renmelix.data.I18nData;
import nl.renmelix.data.PoolDataManager;
import nl.renmelix.data.UserManager;
import nl.renmelix.fragment.EditProfileFragment;
import nl.renmelix.state.UserProfileState;

import static nl.renmelix.utils.LogUtils.LOGE;
import static nl.renmelix.utils.LogUtils.makeLogTag;

public class UserProfileActivity extends EditActivity<UserProfileState, UserManager.EditableProfile, EditProfileFragment> {
	static final String TAG = makeLogTag(UserProfileActivity.class);

	/**
	 * Result codes read by PoolSchemaActivity.onActivityResult; when credentials cannot be obtained
	 * the screen finishes with EDIT_ACTIVITY_NO_CRED instead.
	 */
	public static final int USER_PROFILE_LOGGED_OUT = 10;
	public static final int USER_PROFILE_DELETED = 11;
	public static final int USER_PROFILE_UPDATED = 12;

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
		saveButton.setText(CommonDataManager.getInstance().i18n().translateKey(editableState.isNew() ? "create" : "save"));
	}

	@Override
	protected void saveClicked() {
		// Validation runs before credentials are requested, so a too-short nickname is never sent.
		if (isValidInput()) {
			final UserManager userManager = UserManager.getInstance();
			userManager.getCredentials(new UserManager.CredentialsCallback() {
				@Override
				public void onSuccess(Credentials credentials) {
					if (isActive()) {
						startLoading(true);
						closeEditing();
						final Uri imageUri = editableState.getLocalUri();
						if (imageUri != null) {
							PoolDataManager.getInstance().saveUserImage(credentials, userManager.getUserId(), imageUri,
									result -> {
										final Map<String, String> value = (Map<String, String>) result.value();
										if (value != null) {
											String imageurl = value.get("imageurl");
											if (imageurl != null)
												editableState.setImageURL(imageurl);

											String last_modified = value.get("last_modified");
											if (last_modified != null)
												editableState.setLastModified(last_modified);
										}
										saveUserAndFinish(credentials);
									},
									failure -> {
										stopLoading(false);
										showUpdateResultMessageWhenError.onFailure(failure);
									});
						} else {
							saveUserAndFinish(credentials);
						}
					}
				}

				@Override
				public void onFailure(Exception exception) {
					LOGE(TAG, exception.getMessage(), exception);
					finishNoCred();
				}
			});
		}
	}

	/**
	 * Changed fields (a new image counts as a change) go through UserManager.saveUser; with no
	 * change the screen just finishes.
	 */
	private void saveUserAndFinish(Credentials credentials) {
		if (isActive()) {
			if (editableState.isChanged()) {
				UserManager.getInstance().saveUser(credentials, editableState,
						result -> {
							stopLoading(false);
							setResult(USER_PROFILE_UPDATED, new Intent());
							finish();
						},
						failure -> {
							stopLoading(false);
							showUpdateResultMessageWhenError.onFailure(failure);
						});
			} else {
				stopLoading(false);
				finish();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_profile, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.logout) {
			UserManager.getInstance().logout(this, error -> {
				if (error == null) {
					setResult(USER_PROFILE_LOGGED_OUT, new Intent());
					finish();
				} else {
					showMessageWhenError.onCallback(error);
				}
			});
			return true;
		}
		if (item.getItemId() == R.id.delete) {
			// The caller deletes the account on the server and logs out once this screen confirms.
			final I18nData i18n = CommonDataManager.getInstance().i18n();
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(android.R.string.dialog_alert_title));
			builder.setMessage(getString(R.string.confirm_delete_account) + "\n" + i18n.translateKey("cannot_undone"));
			builder.setPositiveButton(i18n.translateKey("delete"), (dialog, which) -> {
				dialog.dismiss();
				setResult(USER_PROFILE_DELETED, new Intent());
				finish();
			});
			builder.setNegativeButton(getResources().getString(android.R.string.cancel), (dialog, which) -> dialog.dismiss());
			final AlertDialog alert = builder.create();
			alert.setCanceledOnTouchOutside(false);
			alert.show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
