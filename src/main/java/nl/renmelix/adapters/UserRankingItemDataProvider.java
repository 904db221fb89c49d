/*
 * A ranked user entry that can be sent through a Parcel, for example in an Intent or saved state.
 * Two entries count as equal when their id matches, whatever their score or rank.
 */
package nl.renmelix.adapters;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class UserRankingItemDataProvider extends ItemDataProvider implements Parcelable {

    public String id;
    public String name;
    public String imageUrl;
    public String uid;
    public String locale;
    /**
     * score, rank and index start at -1 until a value is assigned.
     */
    public int score = -1;
    public int rank = -1;
    public int index = -1;
    public int version = 0;

    public UserRankingItemDataProvider() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, with locale last in both;
     * reordering either side shifts every later field.
     */
    public UserRankingItemDataProvider(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.imageUrl = in.readString();
        this.uid = in.readString();
        this.score = in.readInt();
        this.rank = in.readInt();
        this.index = in.readInt();
        this.version = in.readInt();
        this.locale = in.readString();
    }

    public static final Creator<UserRankingItemDataProvider> CREATOR = new Creator<UserRankingItemDataProvider>() {
        @Override
        public UserRankingItemDataProvider createFromParcel(Parcel in) {
            return new UserRankingItemDataProvider(in);
        }

        @Override
        public UserRankingItemDataProvider[] newArray(int size) {
            return new UserRankingItemDataProvider[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.imageUrl);
        dest.writeString(this.uid);
        dest.writeInt(this.score);
        dest.writeInt(this.rank);
        dest.writeInt(this.index);
        dest.writeInt(this.version);
        dest.writeString(this.locale);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserRankingItemDataProvider that = (UserRankingItemDataProvider) o;
        // Equality uses only id, and id must be non-null here or this throws NullPointerException;
        // hashCode also hashes only id, so the two stay consistent.
        return id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }


}
