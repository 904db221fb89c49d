/*
 * Holds the state of a selection list page: a key, the key of its parent, a title and a search
 * flag. Both constructors and writeToParcel use one field order, so a subclass CREATOR reading a
 * Parcel gets back the values that were written. Subclasses supply headerTitle and the data. This
 * class gives the title as subtitle, page index zero and no page title.
 */
package nl.renmelix.state;

import android.content.Context;
import android.os.Parcel;

import java.util.List;
import java.util.Objects;

import nl.renmelix.adapters.ItemDataProvider;

public abstract class SelectState implements PageState, FragmentState<List<ItemDataProvider>> {
    public String key;
    public String parentKey;
    public String title;
    public boolean enableSearch;

    public SelectState(String key,
                        String parentKey,
                        String title,
                        boolean enableSearch) {
        this.key = key;
        this.parentKey = parentKey;
        this.title = title;
        this.enableSearch = enableSearch;
    }

    public SelectState(Parcel in) {
        this.key = in.readString();
        this.parentKey = in.readString();
        this.title = in.readString();
        // The flag travels as the string "true" or "false". Boolean.parseBoolean turns anything
        // else, null included, into false.
        this.enableSearch = Boolean.parseBoolean(in.readString());
    }

    @Override
    public String headerSubTitle() {
        return title;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.key);
        dest.writeString(this.parentKey);
        dest.writeString(this.title);
        dest.writeString(Boolean.toString(this.enableSearch));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SelectState that = (SelectState) o;
        // Only key and parentKey decide equality and the hash, so states that differ only in title
        // or search flag are equal. key must be non-null here, while parentKey may be null.
        return key.equals(that.key) &&
                Objects.equals(parentKey, that.parentKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, parentKey);
    }

    @Override
    public String toString() {
        return "SelectState{" +
                "key='" + key + '\'' +
                ", parentKey='" + parentKey + '\'' +
                ", title='" + title + '\'' +
                ", enableSearch=" + enableSearch +
                '}';
    }

    public int describeContents() {
        return 0;
    }

    public int pageIndex() {
        return 0;
    }

    public CharSequence pageTitle(Context context) {
        return null;
    }
}
