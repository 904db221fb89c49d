/*
 * Shows the members' ranking of one pool in a PoolMembersRecycleFragment, with the pool's name and
 * image in the header. Its bottom app bar invites friends with a link to the pool, opens the pool's
 * details (EditPoolActivity, editable for the owner) and lets a member leave the pool.
 */
package nl.renmelix.wk2014_base;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;

import com.auth0.android.result.Credentials;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;

import nl.renmelix.activity.StandardFragmentActivity;
import nl.renmelix.data.CommonDataManager;
import nl.renmelix.data.PoolDataManager;
import nl.renmelix.data.UserManager;
import nl.renmelix.fragment.PoolMembersRecycleFragment;
import nl.renmelix.state.PoolMembersState;
import nl.renmelix.utils.Callback;
import nl.renmelix.utils.LogUtils;
import nl.renmelix.utils.UIUtils;

public class PoolMembersActivity extends StandardFragmentActivity<PoolMembersState, PoolMembersRecycleFragment> {
	private static final String TAG = LogUtils.makeLogTag(PoolMembersActivity.class);

	/**
	 * Request code for EditPoolActivity; its results are EDIT_POOL_SAVED, EDIT_POOL_DELETED and
	 * EDIT_ACTIVITY_NO_CRED.
	 */
	private static final int EDIT_POOL_REQUEST = 1;

	public static void show(final Activity activity, final PoolMembersState state) {
		final Intent i = new Intent(activity, PoolMembersActivity.class);
		i.putExtra("state", state);
		activity.startActivity(i);
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.activity_fragment_bottom_app_bar);
	}

	@Override
	protected PoolMembersRecycleFragment createFragment() {
		return PoolMembersRecycleFragment.newInstance(state);
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		final BottomAppBar bottomAppBar = getBottomAppBar();
		bottomAppBar.replaceMenu(R.menu.menu_pool_members);
		// The owner cannot leave the pool; he deletes it in its details instead.
		bottomAppBar.getMenu().findItem(R.id.leave_pool).setVisible(!state.isOwner());
		bottomAppBar.setOnMenuItemClickListener(this::onBottomMenuItemClicked);
	}

	private boolean onBottomMenuItemClicked(final MenuItem item) {
		final int id = item.getItemId();
		if (id == R.id.invite) {
			invite();
		} else if (id == R.id.pool_details) {
			startActivityForResult(EditPoolActivity.newIntent(this, state), EDIT_POOL_REQUEST);
		} else if (id == R.id.leave_pool) {
			leavePool();
		} else {
			return false;
		}
		return true;
	}

	@Override
	public void doRefresh(final Callback<Throwable> callback) {
		notifyRefetch(callback);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == EDIT_POOL_REQUEST) {
			if (resultCode == EditPoolActivity.EDIT_POOL_SAVED && data != null) {
				final PoolDataManager.Pool pool = data.getParcelableExtra("pool");
				if (pool != null) {
					state.getMemberPool().setPool(pool);
					updateHeader();
				}
			} else if (resultCode == EditPoolActivity.EDIT_POOL_DELETED) {
				finish();
			} else if (resultCode == EditActivity.EDIT_ACTIVITY_NO_CRED) {
				// The details screen could not get credentials: sign in again, then reload.
				UserManager.getInstance().login(this, (error, credentials, isNew) -> {
					if (error == null) {
						notifyRefetch(showMessageWhenError);
					} else {
						showMessageWhenError.onCallback(error);
					}
				}, () -> {});
			}
		}
	}

	/**
	 * Shares a link that carries the pool id as query "pid", built as a dynamic link with the share
	 * settings of the app's config; with share_short the link service shortens it over the network.
	 */
	private void invite() {
		final CommonDataManager common = CommonDataManager.getInstance();
		final Uri link = Uri.parse(common.shareUrl()).buildUpon()
				.appendQueryParameter("pid", state.getMemberPool().getPid()).build();
		final DynamicLink.Builder builder = FirebaseDynamicLinks.getInstance().createDynamicLink()
				.setLink(link)
				.setDomainUriPrefix(common.shareDomainURIPrefix())
				.setAndroidParameters(new DynamicLink.AndroidParameters.Builder(common.shareAndroidApp())
						.setMinimumVersion(Integer.parseInt(common.shareAndroidMinVersion())).build())
				.setNavigationInfoParameters(new DynamicLink.NavigationInfoParameters.Builder()
						.setForcedRedirectEnabled(common.forcedRedirectEnabled()).build());
		if (common.shareShort()) {
			builder.buildShortDynamicLink()
					.addOnSuccessListener(this, shortLink -> shareLink(shortLink.getShortLink()))
					.addOnFailureListener(this, showMessageWhenError::onCallback);
		} else {
			shareLink(builder.buildDynamicLink().getUri());
		}
	}

	private void shareLink(final Uri uri) {
		final Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, state.getMemberPool().getPoolName());
		send.putExtra(Intent.EXTRA_TEXT, CommonDataManager.getInstance().i18n().translateKey("challenge_friends_description") + "\n" + uri);
		startActivity(Intent.createChooser(send, getString(R.string.invite_label)));
	}

	/**
	 * Asks for confirmation, then removes the user's membership on the server and closes the
	 * screen.
	 */
	private void leavePool() {
		final PoolDataManager.MemberPool memberPool = state.getMemberPool();
		final String poolName = memberPool.getPoolName();
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(android.R.string.dialog_alert_title));
		builder.setMessage(UIUtils.buildFormatStyleSnippet(getString(R.string.confirm_leave_pool), UIUtils.BOLD_STYLE,
				poolName == null ? "???" : poolName));
		builder.setPositiveButton(getString(R.string.leave_pool_label), (dialog, which) ->
				UserManager.getInstance().getCredentials(new UserManager.CredentialsCallback() {
					@Override
					public void onSuccess(final Credentials credentials) {
						if (isActive()) {
							PoolDataManager.getInstance().removeMeFromPool(credentials, memberPool.getPid(), memberPool.getMid(),
									result -> {
										UserManager.getInstance().removeMemberPool(memberPool.getMid());
										finish();
									},
									showMessageWhenError::onCallback);
						}
					}

					@Override
					public void onFailure(final Exception error) {
						LogUtils.LOGE(TAG, error.getMessage(), error);
						showMessageWhenError.onCallback(error);
					}
				}));
		builder.setNegativeButton(getResources().getString(android.R.string.cancel), (dialog, which) -> dialog.dismiss());
		builder.create().show();
	}
}
