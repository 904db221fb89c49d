/*
 * Builds a form with a name field and a country field whose drop-down offers sorted country names,
 * and writes every change straight into the editable state supplied by the hosting activity. The
 * fragment never keeps that state: each access asks the activity again through EditableActivity
 * and gets null when the activity is missing, finishing or destroyed. Focus changes on either
 * field are passed to the activity as the start and end of editing, and the start is dropped when
 * the state is read-only or absent. onCreateView must run before onActivityCreated, which fills
 * the fields from the state and enables them only when editing is allowed.
 */
package nl.renmelix.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Arrays;

import nl.renmelix.data.CommonDataManager;
import nl.renmelix.data.I18nData;
import nl.renmelix.data.NamesI18nData;
import nl.renmelix.state.EditableState;
import nl.renmelix.wk2014_base.R;

import org.apache.commons.lang3.StringUtils;

/**
 * The fragment for editing information.
 * It contains the data which is common to any of the different types of editable entries and it
 * notifies the activity containing it when editing starts and ends.
 */
public abstract class EditViewFragment<E extends EditableState> extends StandardFragment {

    /**
     * Root of the inflated layout; closeEditing does nothing until onCreateView has set it.
     */
    private View view;
    private TextInputLayout editNameLayout;
    private TextInputEditText editName;
    private TextInputLayout editCountryLayout;
    private AutoCompleteTextView editCountry;
    /**
     * Package-private so subclasses such as the pool editor can fill in extra text; null until
     * onCreateView runs.
     */
    TextView supportText;


    /**
     * Contract the hosting activity must implement for the fragment to read state or report
     * editing; without it every state lookup returns null and focus events reach no one.
     */
    public interface EditableActivity<E extends EditableState> {
        E getEditableState();
        void startEditing();
        void endEditing();
    }

    public EditViewFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void closeEditing() {
        if (view != null) {
            hideKeyboardFrom(view.getContext(), view);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without a parent, so the container does not supply layout parameters for the
        // root view.
        view = inflater.inflate(R.layout.fragment_edit_view, null);

        View viewDetails = view.findViewById(R.id.edit_view_details);

        // Touching the background or the details area hides the keyboard and clears focus on the
        // touched view; returning true consumes the touch event.
        view.setOnTouchListener((v, event) -> {
            hideKeyboardFrom(view.getContext(), v);

            return true;
        });
        viewDetails.setOnTouchListener((v, event) -> {
            hideKeyboardFrom(view.getContext(), v);
            return true;
        });
        editName = view.findViewById(R.id.edit_name);
        editNameLayout = view.findViewById(R.id.edit_name_layout);

        editCountry = view.findViewById(R.id.edit_country);
        editCountryLayout = view.findViewById(R.id.edit_country_layout);
        // The array is sorted in place because the validator below runs a binary search over this
        // same array; an unsorted array would make isValid give wrong answers.
        final String[] countries = NamesI18nData.allCountryNames();

        Arrays.sort(countries);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(view.getContext(), R.layout.dropdown_menu_popup_item, countries);
        editCountry.setAdapter(adapter);
        // replaces an unknown country name with the country of the current locale
        editCountry.setValidator(new AutoCompleteTextView.Validator() {
            @Override
            public boolean isValid(CharSequence text) {
                // Requires an exact, case-sensitive match with a listed name; any other text is
                // handed to fixText during validation.
                return Arrays.binarySearch(countries, text.toString()) >= 0;
            }

            @Override
            public CharSequence fixText(CharSequence invalidText) {
                // Without a state this returns null instead of a name; otherwise the state's
                // locale is translated to a country name, and a null translation becomes an empty
                // string.
                E editableState = getEditableState();
                if (editableState == null) {
                    return null;
                }
                String fixedCountryName = NamesI18nData.translateCountryCode(editableState.getLocale());
                return StringUtils.defaultString(fixedCountryName);
            }
        });

        // Losing focus validates the country text before ending the edit; any other focus change,
        // which here means gaining focus, starts editing.
        editCountry.setOnFocusChangeListener((v, hasFocus) -> {
            if (v.getId() == R.id.edit_country && !hasFocus) {
                AutoCompleteTextView editText = (AutoCompleteTextView) v;
                editText.performValidation();

                endEditing();
            }
            else {
                startEditing();
            }
        });

        // wire up the name to the edit state object
        editName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editableText)
            {
                // Every text change writes the whole current text into the state and clears any
                // error shown on the name layout.
                E editableState = getEditableState();
                if (editableState != null) {
                    editableState.setName(editableText.toString());
                }
                editNameLayout.setError(null);
            }
        });
        editName.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                startEditing();
            }
            else {
                endEditing();
            }
        });
        // A maximum of zero or less leaves the name field without a length filter; otherwise the
        // single length filter replaces any filters the field already had.
        int maxNameLength = getEditableState().getMaxNameLength();
        if (maxNameLength > 0) {
            InputFilter filter = new InputFilter.LengthFilter(maxNameLength);
            editName.setFilters(new InputFilter[]{ filter });
        }

        // wire up the country to the edit state object
        editCountry.addTextChangedListener(new TextWatcher() {
                                               @Override
                                               public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                               }

                                               @Override
                                               public void onTextChanged(CharSequence s, int start, int before, int count) {
                                               }

                                               @Override
                                               public void afterTextChanged(Editable editableText) {
                                                   // Only text that maps to a known country code
                                                   // updates the state's locale, so partial input while
                                                   // typing leaves the previous locale in place.
                                                   String countryCode = NamesI18nData.getCountryCode(editableText.toString());
                                                   if (countryCode != null) {
                                                       E editableState = getEditableState();
                                                       if (editableState != null) {
                                                           editableState.setLocale(countryCode);
                                                       }
                                                   }
                                               }
                                           }
        );

        supportText = view.findViewById(R.id.support_text);
        return view;
    }

    public void setErrorMessage(String error) {
        // Must not be called before onCreateView, because the layout field is assigned there.
        editNameLayout.setError(error);
    }

    private static void hideKeyboardFrom(Context context, View view) {
        // Uses the given view's window token, so the keyboard is hidden for the window that view
        // belongs to, and then focus is removed from that view.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        view.clearFocus();
    }

    private boolean isEditable() {
        E editableState = getEditableState();
        // A null state counts as not editable, so the fields are disabled and startEditing does
        // not notify the activity.
        return editableState != null && !editableState.isReadOnly();
    }

    private void startEditing() {
        // The name error is cleared on every start, even when the state is read-only and the
        // activity is not told.
        editNameLayout.setError(null);
        if (isEditable()) {
            FragmentActivity activity = getActivity();
            if (activity instanceof EditViewFragment.EditableActivity) {
                // Calls are skipped while the activity is finishing or destroyed, the same
                // condition getEditableState uses.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    ((EditableActivity) activity).startEditing();
                }
            }
        }
    }

    private void endEditing() {
        FragmentActivity activity = getActivity();
        if (activity instanceof EditViewFragment.EditableActivity) {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                ((EditableActivity) activity).endEditing();
            }
        }
    }

    E getEditableState() {
        FragmentActivity activity = getActivity();
        if (activity instanceof EditableActivity) {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                // The cast is unchecked: the activity's state type is assumed to match this
                // fragment's type parameter.
                return (E) ((EditableActivity) activity).getEditableState();
            }
        }
        return null;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        E editableState = getEditableState();

        if (editableState != null) {
            // The country row is hidden entirely when the state has no locale, and the country
            // field is then left unfilled.
            editCountryLayout.setVisibility(editableState.includeLocale() ? View.VISIBLE : View.GONE);
            editName.setText(editableState.getName());
            I18nData i18n = CommonDataManager.getInstance().i18n();
            if (editableState.includeLocale()) {
                String countryName = NamesI18nData.translateCountryCode(editableState.getLocale());
                editCountry.setText(countryName);
            }
            boolean editable = isEditable();
            editName.setEnabled(editable);
            editCountry.setEnabled(editable);
            // An editable form asks the user to enter a name; a read-only one only labels the
            // field.
            editNameLayout.setHint(i18n.translateKey(editable ? "enter_name" : "name"));
            editCountryLayout.setHint(i18n.translateKey("country"));
        }
        // Runs even when no state exists, so the activity is told that editing has ended after
        // every setup.
        endEditing();
    }
}
