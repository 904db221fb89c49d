/*
 * Editing screen for a pool, launched with the page state and an editable copy of the pool that is
 * read-only unless the member owns it. Saving first obtains credentials and uploads a newly
 * cropped image when there is one. It then copies the returned image URL and modification time
 * into the state and saves changed fields. On success the edits are committed, the member's pool
 * updated through UserManager, and the activity finishes with EDIT_POOL_SAVED and a "pool" extra.
 * Owners also get a delete menu entry that asks for confirmation, deletes with fresh credentials
 * and finishes with EDIT_POOL_DELETED.
 */
package nl.renmelix.wk2014_base;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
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
import nl.renmelix.fragment.EditPoolFragment;
import nl.renmelix.state.PoolMembersState;
import nl.renmelix.utils.UIUtils;

import static nl.renmelix.utils.LogUtils.LOGE;
import static nl.renmelix.utils.LogUtils.makeLogTag;

public class EditPoolActivity extends EditActivity<PoolMembersState, PoolDataManager.EditablePool, EditPoolFragment>
{
    static final String TAG = makeLogTag(EditPoolActivity.class);

    /**
     * Result codes returned to the caller; when credentials cannot be obtained the screen finishes
     * with EDIT_ACTIVITY_NO_CRED instead.
     */
    public static final int EDIT_POOL_SAVED = 1;
    public static final int EDIT_POOL_DELETED = 2;

    public static Intent newIntent(Context context, PoolMembersState state)
    {
        final Intent intent = new Intent(context, EditPoolActivity.class);
        intent.putExtra("state", state);
        // The second argument is the read-only flag, so non-owners get a view-only state and the
        // base class hides the editing controls.
        intent.putExtra("editableState",
                new PoolDataManager.EditablePool(state.getMemberPool().getPool(), !state.isOwner()));
        return intent;
    }

    @Override
    protected EditPoolFragment createFragment()
    {
        return EditPoolFragment.newInstance();
    }

    @Override
    protected void updateToolbarTitle()
    {
        setToolbarTitle(CommonDataManager.getInstance().i18n().translateKey("pool"));
    }

    @Override
    protected void onCreateSaveButton(MaterialButton saveButton)
    {
        saveButton.setText(CommonDataManager.getInstance().i18n().translateKey("save"));
    }

    @Override
    protected void saveClicked()
    {
        // Validation runs before credentials are requested, so a too-short name never reaches the
        // save calls.
        if (isValidInput())
        {
            final PoolDataManager.MemberPool memberPool = state.getMemberPool();
            final PoolDataManager pdm = PoolDataManager.getInstance();
            UserManager.getInstance().getCredentials(new UserManager.CredentialsCallback()
            {
                @Override
                public void onSuccess(Credentials credentials)
                {
                    // Nothing below runs unless isActive returns true when the credentials
                    // callback fires.
                    if (isActive())
                    {
                        final String pid = memberPool.getPool().getPid(),
                                mid = memberPool.getMid();

                        // The image is uploaded only when it changed and the pool id is known;
                        // otherwise only the field save path runs.
                        if (editableState.isChangedImage() && pid != null)
                        {
                            startLoading(true);
                            // Loading starts here for the upload, and savePoolAndFinish is later
                            // told through imageChanged not to start it again.
                            closeEditing();
                            final Uri imageUri = editableState.getLocalUri();
                            pdm.savePoolImage(credentials, pid, imageUri,
                                    result ->
                                    {
                                        // The upload result may carry a new image URL and
                                        // last-modified value; each is copied only when present,
                                        // so the committed pool reflects the upload.
                                        final Map<String, String> value = (Map<String, String>) result.value();
                                        if (value != null)
                                        {
                                            String imageurl = value.get("imageurl");
                                            if (imageurl != null)
                                                editableState.setImageURL(imageurl);

                                            String last_modified = value.get("last_modified");
                                            if (last_modified != null)
                                                editableState.setLastModified(last_modified);
                                        }

                                        // Fields are saved only after the upload succeeds, passing
                                        // true so the screen still reports a save when no field
                                        // changed.
                                        savePoolAndFinish(credentials, pid, mid, true);
                                    },
                                    failure ->
                                    {
                                        // On upload failure the screen stays open with the error
                                        // shown, and field changes are not sent.
                                        stopLoading(false);
                                        closeEditing();
                                        showUpdateResultMessageWhenError.onFailure(failure);
                                    });
                        }
                        else
                            savePoolAndFinish(credentials, pid, mid, false);
                    }
                }

                @Override
                public void onFailure(Exception exception)
                {
                    // Failure to get credentials ends the screen with EDIT_ACTIVITY_NO_CRED.
                    LOGE(TAG, exception.getMessage(), exception);
                    finishNoCred();
                }
            });
        }
    }

    /**
     * Completes a save: changed fields go through savePool and are committed on success, while
     * unchanged fields finish at once. Example: image uploaded but fields unchanged gives a commit
     * and EDIT_POOL_SAVED without calling savePool; nothing changed finishes with no result set.
     */
    private void savePoolAndFinish(Credentials credentials, String pid, String mid, boolean imageChanged)
    {
        if (isActive())
        {
            final PoolDataManager pdm = PoolDataManager.getInstance();
            if (editableState.isChanged())
            {
                if (!imageChanged)
                    startLoading(true);
                pdm.savePool(credentials, pid, mid, editableState,
                        result ->
                        {
                            stopLoading(false);
                            final Intent resultIntent = new Intent();
                            // commit yields the pool with the edits applied; it is returned to the
                            // caller and written into the member pool stored for mid.
                            final PoolDataManager.Pool pool = editableState.commit();
                            resultIntent.putExtra("pool", pool);
                            UserManager.getInstance().updateMemberPool(mid, pool);
                            setResult(EDIT_POOL_SAVED, resultIntent);
                            finish();
                        },
                        failure ->
                        {
                            stopLoading(false);
                            // On failure the activity stays open with the error shown, so the user
                            // can retry.
                            showUpdateResultMessageWhenError.onFailure(failure);
                        });
            }
            else
            {
                stopLoading(false);
                if (imageChanged)
                {
                    final Intent resultIntent = new Intent();
                    final PoolDataManager.Pool pool = editableState.commit();
                    resultIntent.putExtra("pool", pool);
                    UserManager.getInstance().updateMemberPool(mid, pool);
                    setResult(EDIT_POOL_SAVED, resultIntent);
                }
                finish();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Only owners get the delete entry, and its title is translated at runtime rather than
        // taken from the menu resource.
        if (state != null && state.isOwner())
        {
            getMenuInflater().inflate(R.menu.menu_delete, menu);

            final MenuItem item = menu.findItem(R.id.delete);
            if (item != null)
            {
                final I18nData i18n = CommonDataManager.getInstance().i18n();
                item.setTitle(i18n.translateKey("delete"));
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.delete)
        {
            if (state != null)
            {
                final I18nData i18n = CommonDataManager.getInstance().i18n();
                final PoolDataManager.MemberPool memberPool = state.getMemberPool();
                if (state.isOwner())
                {
                    final String mid = memberPool.getMid();
                    final String pid = memberPool.getPid();
                    final AlertDialog.Builder builder = new AlertDialog.Builder(EditPoolActivity.this);
                    String poolName = memberPool.getPoolName();

                    final SpannableStringBuilder sb = new SpannableStringBuilder();
                    final String canNotUndone = i18n.translateKey("cannot_undone");
                    // The translated text uses %@ placeholders, converted to %s so the pool name
                    // can be inserted in bold; a missing name shows as ???.
                    final String confirmDelete = i18n.translateKey("confirm_delete").replaceAll("%@", "%s");
                    final Spannable confirmation =
                            UIUtils.buildFormatStyleSnippet(confirmDelete, UIUtils.BOLD_STYLE,
                                    (poolName != null ? poolName : "???"));
                    sb.append(confirmation);
                    sb.append("\n");
                    sb.append(canNotUndone);
                    final String delete = i18n.translateKey("delete");

                    builder.setTitle(getResources().getString(android.R.string.dialog_alert_title));
                    builder.setMessage(sb);

                    final UserManager um = UserManager.getInstance();

                    builder.setPositiveButton(delete, (dialog, which) ->
                    {
                        um.getCredentials(new UserManager.CredentialsCallback()
                        {
                            @Override
                            public void onSuccess(Credentials credentials)
                            {
                                if (isActive())
                                {
                                    final PoolDataManager pdm = PoolDataManager.getInstance();
                                    pdm.deletePool(credentials, pid, mid,
                                            result ->
                                            {
                                                // The member pool is removed locally only when
                                                // result.n() is positive, but the screen finishes
                                                // with EDIT_POOL_DELETED either way.
                                                if (result.n() > 0)
                                                    um.removeMemberPool(mid);

                                                final Intent resultIntent = new Intent();
                                                setResult(EDIT_POOL_DELETED, resultIntent);
                                                finish();
                                            },
                                            failure ->
                                                    showMessageWhenError.onCallback(failure));
                                    // The dialog is dismissed right after the delete request is
                                    // made, not when it completes.
                                    dialog.dismiss();
                                }
                            }

                            @Override
                            public void onFailure(Exception exception)
                            {
                                LOGE(TAG, exception.getMessage(), exception);
                                dialog.dismiss();
                                finishNoCred();
                            }
                        });
                    });
                    builder.setNegativeButton(getResources().getString(android.R.string.cancel), (dialog, which) -> dialog.dismiss());
                    final AlertDialog alert = builder.create();
                    // Touching outside does not close the dialog, so a button must be chosen.
                    alert.setCanceledOnTouchOutside(false);
                    alert.show();
                }
            }
            // The delete item is consumed even when state is null or the member is not the owner.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
