/*
 * Binds the shared name-and-country editor to the user's editable profile and adds no behaviour of
 * its own.
 */
package nl.renmelix.fragment;

import nl.renmelix.data.UserManager;

public class EditProfileFragment extends EditViewFragment<UserManager.EditableProfile> {

    public EditProfileFragment() {
    }

    public static EditProfileFragment newInstance() {
        return new EditProfileFragment();
    }
}
