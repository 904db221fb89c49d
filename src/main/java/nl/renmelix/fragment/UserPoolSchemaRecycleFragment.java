/*
 * Shows a user's pool schedule for a UserPoolState through a PoolSchemaRecycleAdapter, which is
 * installed once the activity exists and then filled by a fetch with visible error messages. No
 * selection listener is registered, so this class does not handle row taps.
 */
package nl.renmelix.fragment;

import android.os.Bundle;

import nl.renmelix.adapters.PoolSchemaRecycleAdapter;
import nl.renmelix.state.UserPoolState;
import nl.renmelix.utils.LogUtils;

public class UserPoolSchemaRecycleFragment extends GeneralSchemaRecycleFragment<UserPoolState> {

    private static final String TAG = LogUtils.makeLogTag(UserPoolSchemaRecycleFragment.class);
        
    public static UserPoolSchemaRecycleFragment newUserPoolInstance(UserPoolState state) {
        UserPoolSchemaRecycleFragment fragment = new UserPoolSchemaRecycleFragment();
        // The state goes straight into the field, so callers must supply it through this factory.
        fragment.state = state;

        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final PoolSchemaRecycleAdapter recycleAdapter = new PoolSchemaRecycleAdapter(getActivity());

        setAdapter(recycleAdapter);
        fetch(showMessageWhenError);
    }


}
