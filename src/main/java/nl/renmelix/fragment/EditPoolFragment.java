/*
 * Specializes the shared name-and-country editor for pools. Once the activity exists, a pool that
 * is still new gets the translated challenge-friends description in the support text below the
 * fields.
 */
package nl.renmelix.fragment;

import android.os.Bundle;

import nl.renmelix.data.CommonDataManager;
import nl.renmelix.data.PoolDataManager;

public class EditPoolFragment extends EditViewFragment<PoolDataManager.EditablePool> {

    public EditPoolFragment() {
    }

    public static EditPoolFragment newInstance() {
        return new EditPoolFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        PoolDataManager.EditablePool editable = getEditableState();
        if (editable != null && editable.isNew()) {
            // supportText stays null until the base onCreateView has found it in the layout, so it
            // is checked first.
            if (supportText != null) {
                supportText.setText(CommonDataManager.getInstance().i18n().translateKey("challenge_friends_description"));
            }
        }
    }
}
