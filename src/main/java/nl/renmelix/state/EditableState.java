package nl.renmelix.state;

import android.net.Uri;
import android.os.Parcelable;

/**
 * Parcelable state behind an edit screen; commit() yields the edited result of type S once name,
 * picture and locale are set.
 */
public interface EditableState<S> extends Parcelable {
    boolean isNew();
    String getImageURL();
    void setImageURL(String url);
    Uri getLocalUri();
    void setLocalUri(Uri localUri);
    String getName();
    void setName(String name);

    String getLocale();
    void setLocale(String locale);

    String getLastModified();
    void setLastModified(String version);

    boolean isReadOnly();
    boolean isChanged();
    boolean isChangedImage();

    boolean includeLocale();

    /*
        to be called by the view after:
        ✓ name, picture, locale have properly been set
     */
    S commit();

    int getMinNameLength();
    int getMaxNameLength();
}
