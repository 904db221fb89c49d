/*
 * Adds owner-only swipe-to-delete of pool members to the rankings list it inherits. onSetAdapter
 * attaches an ItemTouchHelper when the state says the user owns the pool. A finished swipe reaches
 * onItemDelete, which checks the row, asks for confirmation, gets credentials from UserManager and
 * then asks PoolDataManager to remove the member. On success the row leaves the adapter, while
 * cancelling, backing out or a failed step calls notifyItemChanged so the row slides back into
 * place.
 */
package nl.renmelix.fragment;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.auth0.android.result.Credentials;

import java.util.Objects;

import nl.renmelix.adapters.AbstractRecycleAdapter;
import nl.renmelix.adapters.MemberRankingsRecycleAdapter;
import nl.renmelix.adapters.UserRankingItemDataProvider;
import nl.renmelix.data.CommonDataManager;
import nl.renmelix.data.PoolDataManager;
import nl.renmelix.data.UserManager;
import nl.renmelix.state.PoolMembersState;
import nl.renmelix.utils.LogUtils;
import nl.renmelix.utils.UIUtils;

public class PoolMembersRecycleFragment extends PoolRankingsRecycleFragment<PoolMembersState>
        implements AbstractRecycleAdapter.SwipeToDeleteCallback.OnDeleteListener {

    static final String TAG = LogUtils.makeLogTag(PoolMembersRecycleFragment.class);

    /**
     * The state is assigned straight to the field of the new fragment.
     */
    public static PoolMembersRecycleFragment newInstance(PoolMembersState state) {
        PoolMembersRecycleFragment ret = new PoolMembersRecycleFragment();
        ret.state = state;
        return ret;
    }

    @Override
    protected void onSetAdapter(AbstractRecycleAdapter<UserRankingItemDataProvider, ? extends AbstractRecycleAdapter.ViewHolder> adapter, RecyclerView recyclerView) {
        super.onSetAdapter( adapter, recyclerView );

        // Without the helper, rows cannot be swiped, so non-owners never reach onItemDelete
        // through a swipe.
        if (state != null && state.isOwner()) {
            // This fragment is passed as the delete listener, and canDelete limits swiping to
            // member rows so other view types stay put.
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new AbstractRecycleAdapter.SwipeToDeleteCallback(getActivity(), this) {

                @Override
                public boolean canDelete(RecyclerView.ViewHolder viewHolder) {
                    int type = viewHolder.getItemViewType();
                    return type == MemberRankingsRecycleAdapter.TYPE_USER_RANKING;   // only member rows can be swiped away
                }

            });
            itemTouchHelper.attachToRecyclerView(recyclerView);
        }
    }

    @Override
    public void onItemDelete(final int position) {
        final PoolDataManager.MemberPool memberPool = state.getMemberPool();
        final Context context = getContext();
        if (context == null || memberPool == null) {
            return;
        }

        // The position is that of the swiped row, and the same number is used later to remove or
        // redraw that row.
        final UserRankingItemDataProvider member = mAdapter.getItem( position );
        if (member == null) {
            return;
        }
        final String creator = memberPool.getMid();
        final String pid = memberPool.getPid();
        final String mid = member.id;
        final String uid = member.uid;
        // The pool's own mid is never removed, so swiping that row only slides it back. A missing
        // pid, mid or uid also aborts before any dialog is shown.
        if (pid == null || mid == null || uid == null || Objects.equals(creator, mid)) {
            mAdapter.notifyItemChanged(position);
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final String poolName = memberPool.getPoolName();
        final String memberName = member.name;
        final String deleteButton = CommonDataManager.getInstance().i18n().translateKey("delete");
        final String dialogMessage = CommonDataManager.getInstance().i18n().translateKey("confirm_delete_from");
        if (dialogMessage != null) {
            // Translated strings use "%@" placeholders, which are turned into "%s" for Java
            // formatting. For example, "Delete %@ from %@?" becomes "Delete %s from %s?" and is
            // filled with the member name and then the pool name in UIUtils.BOLD_STYLE, with "???"
            // for a missing name.
            final CharSequence msg = UIUtils.buildFormatStyleSnippet(dialogMessage.replaceAll("%@", "%s"),
                    UIUtils.BOLD_STYLE, memberName==null?"???":memberName, poolName==null?"???":poolName);
            builder.setMessage(msg);
        }
        else {
            // Without the confirmation text, the dialog falls back to the translated delete label
            // as its message.
            builder.setMessage(deleteButton);
        }
        builder.setTitle(context.getResources().getString(android.R.string.dialog_alert_title));
        // Removal needs the user's credentials, so they are fetched first and the remove request
        // runs inside their callback.
        builder.setPositiveButton(deleteButton, (dialogInterface, i) -> UserManager.getInstance().getCredentials(new UserManager.CredentialsCallback(){
            @Override
            public void onSuccess(final Credentials credentials) {
                // The request is only made while the fragment's UI is still active, since its
                // callbacks touch the adapter.
                if (isFragmentUIActive()) {
                    PoolDataManager.getInstance().removeMemberUser(credentials, pid, mid, uid,
                            (result)-> {
                                // Success removes the row from the adapter and closes the dialog.
                                mAdapter.remove(position, true);
                                dialogInterface.dismiss();
                            },
                            (error)-> {
                                // A failed removal slides the row back, closes the dialog and
                                // shows the error.
                                mAdapter.notifyItemChanged(position);
                                dialogInterface.dismiss();
                                showMessageWhenError.onCallback(error);
                            });
                }
            }

            @Override
            public void onFailure(Exception error) {
                // If no credentials can be obtained, the row slides back and the error is shown.
                mAdapter.notifyItemChanged(position);
                showMessageWhenError.onCallback(error);
            }
        }));
        builder.setNegativeButton(context.getResources().getString(android.R.string.cancel),
                (dialogInterface, i) -> {
                    // Cancel slides the row back before closing the dialog.
                    mAdapter.notifyItemChanged(position);
                    dialogInterface.dismiss();
                });
        // The back key cancels the dialog without the cancel button, so the row slides back here
        // too.
        builder.setOnCancelListener(dialogInterface -> mAdapter.notifyItemChanged(position));
        final AlertDialog dialog = builder.create();
        // Tapping outside is disabled.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

    }
}
