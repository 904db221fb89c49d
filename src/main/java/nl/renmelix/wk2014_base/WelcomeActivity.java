/*
 * Shows a pool invitation and lets the user join that pool. The pool id (pid) comes from the
 * bundle or from handleDynamicLink. The screen waits until pool data is available, loads the
 * pool's welcome details into the labels, then shows the accept button. Accepting gets
 * credentials, logging in first if needed, then joins the pool, records the membership and moves
 * on to the pool or schema screen. The pid field is shared by all these steps and is cleared once
 * a join succeeds.
 */
package nl.renmelix.wk2014_base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.view.View;
import android.widget.TextView;

import com.auth0.android.result.Credentials;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.Map;

import nl.renmelix.activity.StandardActivity;
import nl.renmelix.data.CommonDataManager;
import nl.renmelix.data.I18nData;
import nl.renmelix.data.PoolDataManager;
import nl.renmelix.data.UpdateResult;
import nl.renmelix.data.UserManager;
import nl.renmelix.utils.Callback;
import nl.renmelix.utils.LogUtils;
import nl.renmelix.utils.UIUtils;

import org.apache.commons.lang3.StringUtils;

public class WelcomeActivity extends StandardActivity {
    @SuppressWarnings("unused")
    private static final String TAG = LogUtils.makeLogTag(WelcomeActivity.class);
    /**
     * Same key is written by newIntent and onSaveInstanceState and read back in readBundle, so a
     * launch extra and restored state are handled alike.
     */
    private static final String EXTRA_POOL = "pid";

    /**
     * Pool id of the pending invitation; set to null after a successful join.
     */
    private String pid;
    // UI references.
    private MaterialButton mJoinButton;
    private TextView mChallengeTextView;
    private TextView mInvitedByTextView;
    private TextView mInvitedForTextView;

    public static Intent newIntent(Context context, String pid) {
        Intent intent = new Intent(context, WelcomeActivity.class);
        intent.putExtra(EXTRA_POOL, pid);
        return intent;
    }

    @Override
    protected void readBundle(Bundle bundle) {
        super.readBundle(bundle);
        pid = bundle.getString(EXTRA_POOL);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_POOL, pid);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent() calls return it instead of the launching one.
        setIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mChallengeTextView = findViewById(R.id.challenge_label);
        mInvitedByTextView = findViewById(R.id.invited_by_label);
        mInvitedForTextView = findViewById(R.id.invited_for_label);
        mJoinButton = findViewById(R.id.join_button);
        // Kept hidden until invitePool has loaded the pool details, so the user can only accept an
        // invitation whose pool is shown.
        mJoinButton.setVisibility(View.GONE);

        findViewById(R.id.icon_close).setOnClickListener(view -> resumeAppAndFinish(null));
        final I18nData i18n = CommonDataManager.getInstance().i18n();
        mJoinButton.setOnClickListener(view -> joinPool());
        setToolbarTitle(i18n.translateKey("invitation"));
        // A pid already read from the bundle wins; only without one is the current intent handed
        // to handleDynamicLink.
        if (StringUtils.isNotEmpty(pid)) {
            onPoolInvitation(pid);
        } else {
            handleDynamicLink(getIntent());
        }
    }

    @Override
    protected void onPoolInvitation(String pid) {
        this.pid = pid;
        // Ten retries at 300 ms each gives pool data roughly three seconds to become available.
        handlePoolInvitation(10);
    }

    /**
     * Polls for pool data. If includePool() is true the details are fetched at once. Otherwise,
     * while retries remain and versions are not yet up to date, it reposts itself with one fewer
     * retry. For example, 10 allows at most 10 reposts, about 3000 ms in total. With no retries
     * left, or with versions current but still no pool, it leaves the screen.
     */
    protected void handlePoolInvitation(int retries) {
        final CommonDataManager common = CommonDataManager.getInstance();
        if (common.includePool()) {
            this.pid = pid;
            invitePool();
        } else if (retries > 0 && !common.isVersionsUpToDate()) {
            // Retry until the pool data is available or versions are up to date
            handler.postDelayed(() -> handlePoolInvitation(retries - 1), 300L);
        } else {
            resumeAppAndFinish(null);
        }
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.activity_welcome);
    }

    private void invitePool() {
        // Progress is hidden in both the success and the error callback, so it never stays up
        // after the request ends.
        showProgress();
        PoolDataManager.getInstance().welcomePool(
                pid,
                map -> {
                    hideProgress(true);
                    I18nData i18n = CommonDataManager.getInstance().i18n();
                    mChallengeTextView.setText(i18n.translateKey("challenge_friends_description"));
                    mJoinButton.setText(i18n.translateKey("accept"));
                    mJoinButton.setVisibility(View.VISIBLE);
                    String byDescription = i18n.translateKey("invited_by");
                    // Values in the welcome map are read as Strings under the keys organizer,
                    // name, last_modified and imageurl.
                    String organizer = (String) map.get("organizer");
                    if (byDescription != null && organizer != null) {
                        // Translations use %@ as their placeholder. Turning it into %s lets Java
                        // formatting insert the organizer in bold.
                        byDescription = byDescription.replaceAll("%@", "%s");
                        Spannable styledByDescription = UIUtils.buildFormatStyleSnippet(byDescription, UIUtils.BOLD_STYLE, organizer);
                        mInvitedByTextView.setText(styledByDescription);
                    }
                    String name = (String) map.get("name");
                    // The bare pool name is shown first and is replaced by the full sentence only
                    // when the invited_for translation exists.
                    mInvitedForTextView.setText(name);
                    String forDescription = i18n.translateKey("invited_for");
                    if (forDescription != null && name != null) {
                        forDescription = forDescription.replaceAll("%@", "%s");
                        forDescription = String.format(forDescription, name);
                        mInvitedForTextView.setText(forDescription);
                    }
                    String lastModified = (String) map.get("last_modified");
                    // Falls back to the empty_pool drawable when no image can be shown.
                    setToolbarImage((String) map.get("imageurl"), lastModified, R.drawable.empty_pool);
                },
                error -> {
                    hideProgress(true);
                    setToolbarImage(R.drawable.empty_pool);
                    welcomeMessageWhenError.onCallback(error);
                });
    }

    /**
     * pool is passed on to PoolSchemaActivity. The close button, the error snackbar and failed
     * invitations pass null.
     */
    private void resumeAppAndFinish(String pool) {
        if (isActive()) {
            Intent intent = null;
            CommonDataManager common = CommonDataManager.getInstance();
            // With pool data the user goes to the pool schema. Otherwise, if this is the last
            // activity in the task, the user goes to the schema screen so the app does not just
            // close. In the remaining case it simply finishes and returns to the previous screen.
            if (common.includePool()) {
                intent = PoolSchemaActivity.newIntent(getApplicationContext(), pool);
            } else if (isTaskRoot()) {
                intent = SchemaActivity.newIntent(getApplicationContext());
            }
            if (intent != null) {
                // Clearing the task removes this activity as well, so no finish() call is needed
                // on this path.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else {
                finish();
            }
        }
    }

    /**
     * Joins the invited pool. With valid credentials it fetches them and calls joinPool.
     * Otherwise, or when fetching fails, it starts a login and re-enters this method once
     * credentials are valid. Every callback checks isActive() again because the activity may have
     * gone away meanwhile.
     */
    private void joinPool() {
        final UserManager userManager = UserManager.getInstance();
        if (isActive()) {
            if (userManager.hasValidCredentials()) {
                userManager.getCredentials(new UserManager.CredentialsCallback() {
                    @Override
                    public void onSuccess(Credentials credentials) {
                        if (isActive()) {
                            // Copied before the result callback nulls the field, so
                            // resumeAppAndFinish still receives the id of the pool just joined.
                            String pid = WelcomeActivity.this.pid;
                            PoolDataManager.getInstance().joinPool(
                                    credentials,
                                    pid,
                                    result -> {
                                        Object value = result.value();
                                        WelcomeActivity.this.pid = null;
                                        // Only a Map result is turned into a MemberPool. Any other
                                        // value still leads on to the next screen.
                                        if (value instanceof Map) {
                                            userManager.addMemberPool(new PoolDataManager.MemberPool(((Map) value)));
                                        }
                                        resumeAppAndFinish(pid);
                                    },
                                    welcomeMessageWhenError::onCallback);
                        }
                    }

                    @Override
                    public void onFailure(Exception exception) {
                        if (isActive()) {
                            // Fetching failed even though the credentials looked valid, so the
                            // user is asked to log in again.
                            userManager.login(
                                    WelcomeActivity.this,
                                    (error, creds, isNew) -> {
                                        if (error == null) {
                                            // Retrying only when credentials are now valid
                                            // prevents a login/join loop after an incomplete
                                            // login.
                                            if(userManager.hasValidCredentials()) {
                                                joinPool();
                                            }
                                        } else {
                                            welcomeMessageWhenError.onCallback(error);
                                        }
                                    },
                                    () -> {});
                        }
                    }
                });
            } else {
                userManager.login(
                        WelcomeActivity.this,
                        (error, creds, isNew) -> {
                            if (error == null) {
                                if(userManager.hasValidCredentials()) {
                                    joinPool();
                                }
                            } else {
                                welcomeMessageWhenError.onCallback(error);
                            }
                        },
                        () -> {});
            }
        }
    }

    /**
     * An UpdateResultException that carries a message is shown in a snackbar that ends the screen.
     * Every other non-null error goes to the shared showMessageWhenError handler, and null is
     * ignored.
     */
    protected Callback<Throwable> welcomeMessageWhenError = error -> {
        if (error != null) {
            if (error instanceof UpdateResult.UpdateResultException) {
                String message = error.getLocalizedMessage();
                if (message != null) {
                    // Returning here keeps the generic handler from also reporting the same error.
                    showMessageAndFinish(message);
                    return;
                }
            }
            showMessageWhenError.onCallback(error);
        }
    };

    private void showMessageAndFinish(String message) {
        final View root = findViewById(R.id.main_content);
        // Without a main_content view no message is shown and the activity stays open.
        if (root != null) {
            final Snackbar snackbar = Snackbar.make(root, message, Snackbar.LENGTH_INDEFINITE);
            // Pressing OK leaves through resumeAppAndFinish(null), because the indefinite snackbar
            // never dismisses by itself.
            snackbar.setAction(getResources().getString(android.R.string.ok), view -> resumeAppAndFinish(null));
            TextView messageView = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
            // Lets longer server messages show up to three lines instead of being cut off.
            messageView.setMaxLines(3);
            snackbar.show();
        }
    }
}
