/*
 * Screen for creating a new pool, built on the generic edit activity with an EditPoolFragment for
 * the input. newIntent packs an initial PoolState and an editable copy of the pool that carries
 * the user's locale. On save, after the input is validated, it fetches credentials and asks
 * PoolDataManager to create the pool. It then registers the returned member pool with the user,
 * uploads a chosen local image if there is one, opens the new pool's members screen and finishes.
 * Every error path stops the loading indicator.
 */
package nl.renmelix.wk2014_base;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.auth0.android.result.Credentials;
import com.google.android.material.button.MaterialButton;

import java.util.Map;

import nl.renmelix.data.CommonDataManager;
import nl.renmelix.data.PoolDataManager;
import nl.renmelix.data.UserManager;
import nl.renmelix.fragment.EditPoolFragment;
import nl.renmelix.state.PoolMembersState;
import nl.renmelix.state.PoolState;
import nl.renmelix.utils.LogUtils;

public class CreatePoolActivity extends EditActivity<PoolState, PoolDataManager.EditablePool, EditPoolFragment> {
    private static final String TAG = LogUtils.makeLogTag(CreatePoolActivity.class);

    /**
     * The state goes under the "state" extra and the editable copy under "editableState".
     */
    public static Intent newIntent(Context context, final String cid, final String sid, final PoolDataManager.Pool initialPool) {
        Intent intent = new Intent(context, CreatePoolActivity.class);
        intent.putExtra("state", new PoolState(cid, sid, initialPool));
        PoolDataManager.EditablePool editablePool = new PoolDataManager.EditablePool(initialPool, false);
        UserManager.Profile userProfile = UserManager.getInstance().getUserProfile();
        // Without a user profile, the locale is set to null.
        editablePool.setLocale(userProfile == null ? null : userProfile.getLocale());
        intent.putExtra("editableState", editablePool);

        return intent;
    }

    @Override
    protected EditPoolFragment createFragment() {
        return EditPoolFragment.newInstance();
    }

    @Override
    protected void onCreateSaveButton(MaterialButton saveButton) {
        // The save button is relabelled with the translation of the "create" key.
        saveButton.setText(CommonDataManager.getInstance().i18n().translateKey("create"));
    }

    @Override
    protected void saveClicked() {
        if (isValidInput()) {
            final PoolDataManager instance = PoolDataManager.getInstance();
            final UserManager userManager = UserManager.getInstance();

            // Loading starts before the credentials request; each result path below stops it,
            // directly or through openMemberPool.
            startLoading(false);

            userManager.getCredentials(new UserManager.CredentialsCallback() {
                @Override
                public void onSuccess(Credentials credentials) {
                    // When credentials arrive after the activity is no longer active, no pool is
                    // created.
                    if(isActive()) {
                        instance.createPool(credentials, editableState, result -> {
                                    Object value = result.value();
                                    // A Map result marks success; any other value closes the
                                    // screen without showing a message.
                                    if (value instanceof Map) {
                                    // This is the case if a pool is created successfully. Retrieve a member pool from the result
                                    // add it as a member pool
                                    PoolDataManager.MemberPool memberPool = new PoolDataManager.MemberPool((Map)value);
                                    // The member pool is registered before the image upload, so
                                    // the user keeps it even if the upload fails.
                                    userManager.addMemberPool(memberPool);

                                    final Uri uri = editableState.getLocalUri();
                                    if (uri != null) {
                                        // On success the returned image URL is stored on the pool;
                                        // on failure the pool still opens, only without the image.
                                        instance.savePoolImage(credentials, memberPool.getPid(), uri, newPoolImage -> {
                                                    final String imageUrl = newPoolImage.url();
                                                    if (imageUrl != null) {
                                                        final PoolDataManager.Pool pool = memberPool.getPool();
                                                        pool.setImageUrl(imageUrl);
                                                    }
                                                    openMemberPool(memberPool);
                                                }, t -> {
                                                    openMemberPool(memberPool);
                                                }
                                        );
                                    } else {
                                        openMemberPool(memberPool);
                                    }

                                    // Runs on both the image path and the no-image path, after the
                                    // members screen was opened or the upload was started.
                                    closeEditing();
                                } else {
                                    stopLoading(false);
                                    closeEditing();
                                    finish();
                                }
                        }, throwable -> {
                            stopLoading(false);
                            closeEditing();
                            // After a create error the message is shown and the activity is not
                            // finished, so the user stays on the form.
                            showUpdateResultMessageWhenError.onFailure(throwable);
                        });
                    }
                }

                @Override
                public void onFailure(Exception error) {
                    LogUtils.LOGE(TAG, error.getMessage(), error);
                    stopLoading(false);
                    finish();
                }
            });
        }
    }

    /**
     * The members screen opens only while this activity is active, but finish always runs, so a
     * late callback still closes this screen.
     */
    private void openMemberPool(final PoolDataManager.MemberPool newMemberPool) {
        stopLoading(false);
        if(isActive()) {
            PoolMembersActivity.show(this, new PoolMembersState(state.cid, state.sid, newMemberPool));
        }
        finish();
    }
}
