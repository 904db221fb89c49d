/*
 * Shows a league table for a TableState through a TableStandingsAdapter. It sets standings texts
 * for the empty state, installs the adapter once the activity exists and fetches with visible
 * error messages. When the orientation becomes landscape or portrait, it detaches and re-attaches
 * itself through the FragmentManager. Errors from that step are only logged, and this fragment
 * handles no row selection.
 */
package nl.renmelix.fragment;

import android.content.res.Configuration;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import nl.renmelix.adapters.TableStandingsAdapter;
import nl.renmelix.state.TableState;
import nl.renmelix.utils.LogUtils;
import nl.renmelix.wk2014_base.R;

public class StandingsRecycleFragment extends NewStandardRecycleFragment<TableState, TableStandingsAdapter.TableItemsDataProvider> {

    private static final String TAG = LogUtils.makeLogTag(StandingsRecycleFragment.class);

    public static StandingsRecycleFragment newInstance(TableState state) {
        StandingsRecycleFragment fragment = new StandingsRecycleFragment();
        // The state goes straight into the field, so callers must supply it through this factory.
        fragment.state = state;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the same empty-state texts as the group standings list, set before the view is
        // created.
        emptyTitleResId = R.string.empty_message_standings;
        emptyDescriptionResId = R.string.empty_message_standings_detail;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only landscape and portrait trigger the re-attach. Other orientation values leave the
        // fragment as it is.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            try {
                // Re-attach the fragment so its views are rebuilt for the new orientation
                final FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager != null) {
                    final FragmentTransaction fragTransaction = fragmentManager.beginTransaction();
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        // Turned off only on API 26 (O) and later.
                        fragTransaction.setReorderingAllowed(false);
                    }
                    // Rebuilds the view for the new orientation and keeps the same fragment
                    // instance. Detach and attach go in two transactions, as in one they cancel out.
                    fragTransaction.detach(this).commit();
                    fragmentManager.beginTransaction().attach(this).commit();
                }
            } catch (Exception e) {
                // Failures in either transaction are logged and not rethrown, so the configuration
                // change still completes.
                LogUtils.LOGE(TAG, e.getMessage(), e);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // No selection listener is registered on this adapter, so this fragment does not react to
        // row taps.
        setAdapter(new TableStandingsAdapter(getActivity()));
        // Errors from this first fetch are shown to the user.
        fetch(showMessageWhenError);
    }

}
