/*
 * Base screen for editing an editable state object alongside the page state. It keeps that object
 * across recreation under the "editableState" key. It wires a bottom sheet with save and cancel
 * buttons, and a floating button that starts header image editing. Image editing runs as a chain:
 * the picker result arrives in onActivityResult, may detour through a storage permission request
 * in onRequestPermissionsResult, then the cropper starts, and its output URI is stored on the
 * state, the header refreshed and the bottom sheet expanded. Subclasses supply the save button
 * text and the save action, and report problems through isValidInput, setErrorMessage and the
 * failure callback.
 */
package nl.renmelix.wk2014_base;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import nl.renmelix.activity.StandardFragmentActivity;
import nl.renmelix.data.PoolDataManager;
import nl.renmelix.data.UpdateResult;
import nl.renmelix.fragment.EditViewFragment;
import nl.renmelix.state.EditableState;
import nl.renmelix.state.PageState;

import org.apache.commons.lang3.StringUtils;

public abstract class EditActivity<S extends PageState, E extends EditableState, F extends EditViewFragment<E>> extends StandardFragmentActivity<S, F> implements EditViewFragment.EditableActivity<E>
{
    /**
     * Result code set by finishNoCred, so the caller can tell the screen closed because
     * credentials could not be obtained.
     */
    public static final int EDIT_ACTIVITY_NO_CRED = 99;

    /**
     * Width and height in pixels requested for the cropped image in showCropActivity.
     */
    public static final int DEFAULT_IMAGE_SIZE = 300;

    /**
     * Source image from the picker, kept in a field because the permission path continues in
     * onRequestPermissionsResult before the crop can start.
     */
    private Uri mCropImageUri;

    private BottomSheetBehavior mBottomSheetBehavior;
    private View mBottomSheet;
    private MaterialButton mSaveButton;
    private MaterialButton mCancelButton;
    private FloatingActionButton mFloatingActionButton;

    /**
     * The object being edited; when null, isEditable is false, so no click handlers are attached
     * and the floating button is hidden.
     */
    E editableState;

    @Override
    protected void setContentLayout()
    {
        setContentView(R.layout.activity_edit);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Same key that readBundle reads back, so unsaved edits and a cropped image survive
        // activity recreation.
        outState.putParcelable("editableState", editableState);
    }

    protected void readBundle(Bundle bundle)
    {
        super.readBundle(bundle);
        // Matches the key used by onSaveInstanceState and by the extra written in
        // EditPoolActivity.newIntent.
        editableState = bundle.getParcelable("editableState");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        mBottomSheet = findViewById(R.id.bottom_sheet);
        mBottomSheetBehavior = BottomSheetBehavior.from(mBottomSheet);
        mBottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback()
        {
            // Any drag is snapped back to expanded, so the user cannot swipe the editing controls
            // away; only endEditing hides the sheet.
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState)
            {
                // keep the sheet expanded; it cannot be dragged away
                if (newState == BottomSheetBehavior.STATE_DRAGGING)
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset)
            {

            }
        });

        // The save button is optional in the layout; subclasses configure its text only when it
        // exists.
        mSaveButton = findViewById(R.id.save_button);
        if (mSaveButton != null)
            onCreateSaveButton(mSaveButton);

        mCancelButton = findViewById(R.id.cancel_button);
        mFloatingActionButton = findViewById(R.id.floating_edit_action_button);
        // For a read-only or missing state no handlers are set and the image button is hidden, so
        // neither saving nor the picker can be reached.
        if (isEditable())
        {
            mCancelButton.setOnClickListener(v -> cancelClicked());
            mSaveButton.setOnClickListener(v -> saveClicked());
            if (mFloatingActionButton != null)
            {
                mFloatingActionButton.setOnClickListener(v -> editImageClicked());
                mFloatingActionButton.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (mFloatingActionButton != null)
                mFloatingActionButton.setVisibility(View.GONE);
        }
    }

    protected void cancelClicked()
    {
        finish();
    }

    protected void editImageClicked()
    {
        // Opens the cropping library's image chooser; its result comes back to onActivityResult
        // with PICK_IMAGE_CHOOSER_REQUEST_CODE.
        if (isEditable())
            CropImage.startPickImageActivity(this);
    }

    @Override
    protected void onHeaderImageClicked()
    {
        // With no header image, a tap goes straight to the picker; otherwise the base behaviour
        // applies.
        if (getToolbarImageUri() == null)
            editImageClicked();
        else
            super.onHeaderImageClicked();
    }

    @Override
    protected void updateToolbarImage()
    {
        // A cropped local image that is not yet saved takes precedence over whatever the base
        // class would show, with the page state's placeholder while it loads.
        final Uri imageUri = editableState != null ? editableState.getLocalUri() : null;
        if (imageUri != null)
            setToolbarImage(imageUri, state.headerPlaceHolder());
        else
            super.updateToolbarImage();
    }

    abstract protected void onCreateSaveButton(MaterialButton saveButton);

    abstract protected void saveClicked();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == Activity.RESULT_OK)
        {
            mCropImageUri = CropImage.getPickImageResultUri(this, data);

            // For API >= 23 we need to check specifically that we have permissions to read external storage.
            if (CropImage.isReadExternalStoragePermissionsRequired(this, mCropImageUri))
            {
                // request permissions and handle the result in onRequestPermissionsResult()
                requestPermissions(new String[]
                        {Manifest.permission.READ_EXTERNAL_STORAGE}, CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE);
            }
            else
            {
                // no permissions required or already granted, can start crop image activity
                showCropActivity();
            }
        }
        // The two request codes differ, so at most one of these branches runs per call.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE)
        {
            final CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK)
            {
                Uri resultUri = result.getUri();
                // Storing the crop output on the state lets updateToolbarImage show it, and
                // startEditing then expands the sheet so the user can save or cancel.
                editableState.setLocalUri(resultUri);
                updateHeader();
                startEditing();
            }
            else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE)
            {
                showMessageWhenError.onCallback(result.getError());
            }
        }
    }

    protected void showCropActivity()
    {
        // Produces a fixed 1:1 JPEG crop resized to DEFAULT_IMAGE_SIZE on each side, with rotation
        // allowed, flipping and guidelines off, and the platform OK label on the crop button.
        CropImage.activity(mCropImageUri).setCropShape(CropImageView.CropShape.RECTANGLE).
                setAspectRatio(1, 1).
                setFixAspectRatio(true).
                setOutputCompressFormat(Bitmap.CompressFormat.JPEG).
                setOutputCompressQuality(50).
                setAllowFlipping(false).
                setAllowRotation(true).
                setOutputCompressQuality(80).
                setCropMenuCropButtonTitle(getResources().getString(android.R.string.ok)).
                setActivityMenuIconColor(getColor(android.R.color.white)).
                setRequestedSize(DEFAULT_IMAGE_SIZE, DEFAULT_IMAGE_SIZE).
                setGuidelines(CropImageView.Guidelines.OFF).
                start(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE)
        {
            // Cropping needs a kept source URI and a grant for the single requested permission; an
            // empty grant array counts as a denial and shows the toast.
            if (mCropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                showCropActivity();
            else
                Toast.makeText(this, R.string.crop_image_activity_no_permissions, Toast.LENGTH_LONG).show();
        }
        // For the camera permission code the picker is reopened whatever the grant result.
        if (requestCode == CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE)
            CropImage.startPickImageActivity(this);
    }

    @Override
    public E getEditableState()
    {
        return editableState;
    }

    protected boolean isEditable()
    {
        // Both a null state and a read-only flag disable editing; EditPoolActivity sets read-only
        // for non-owners.
        return editableState != null && !editableState.isReadOnly();
    }

    @Override
    public void startEditing()
    {
        // Expansion is posted through the base class handler with a 400 ms delay, and is skipped
        // if the sheet is already expanded or editing is not allowed.
        if (isEditable() && mBottomSheetBehavior != null && mBottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED)
            handler.postDelayed(() -> mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED), 400);
    }

    @Override
    public void endEditing()
    {
        // The sheet hides only when neither fields nor image changed, so pending edits keep save
        // and cancel on screen.
        if (mBottomSheetBehavior != null && !editableState.isChanged() && !editableState.isChangedImage())
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    protected boolean setErrorMessage(String msg)
    {
        final Fragment fragment = getFragment();
        // Returns whether the message reached an EditViewFragment, letting callers fall back to
        // another display when it did not.
        if (fragment instanceof EditViewFragment)
        {
            ((EditViewFragment) fragment).setErrorMessage(msg);
            return true;
        }
        return false;
    }

    protected void closeEditing()
    {
        final Fragment fragment = getFragment();
        if (fragment instanceof EditViewFragment)
            ((EditViewFragment) fragment).closeEditing();
    }

    protected boolean isValidInput()
    {
        // Example: with a minimum of 3, the name "  ab " strips to "ab" with length 2, so the
        // error is set and false returned; a null name always passes.
        final int len = editableState.getMinNameLength();
        final String name = editableState.getName();
        if (name != null && StringUtils.strip(name).length() < len)
        {
            setErrorMessage(String.format(getString(R.string.com_auth0_lock_password_strength_chars_length), len));
            return false;
        }
        return true;
    }

    protected void finishNoCred()
    {
        // An empty intent is passed so the caller receives EDIT_ACTIVITY_NO_CRED with non-null
        // data.
        setResult(EDIT_ACTIVITY_NO_CRED, new Intent());
        finish();
    }

    /**
     * Shows an UpdateResultException message inline in the fragment; any other exception, a null
     * message or no EditViewFragment falls back to the base class showMessageWhenError, and a null
     * exception is ignored.
     */
    protected PoolDataManager.Failure showUpdateResultMessageWhenError = excp ->
    {
        if (excp != null)
        {
            if (excp instanceof UpdateResult.UpdateResultException)
            {
                final String msg = excp.getLocalizedMessage();
                if (msg != null && setErrorMessage(msg))
                    return;
            }
            this.showMessageWhenError.onCallback(excp);
        }
    };
}
