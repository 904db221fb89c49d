package nl.renmelix.state;

import android.content.Context;
import android.os.Parcelable;

/**
 * Header and tab title source for a page; image defaults are null and placeholder 0.
 */
public interface PageState extends Parcelable {
    CharSequence pageTitle(Context context);

    default String headerImage() {
        return null;
    }

    default String headerImageSignature() {
        return null;
    }

    default int headerPlaceHolder() {
        return 0;
    }

    String headerSubTitle();

    String headerTitle();
}
