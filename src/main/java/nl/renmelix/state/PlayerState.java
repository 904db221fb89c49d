/*
 * Identifies a player page by pid, carrying the display name used as the header title and a
 * position index. fetch requests the player data for pid through DataManager, and getData simply
 * returns the first value passed to it as a Map. Equality and hashing use pid only.
 */
package nl.renmelix.state;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import java.util.Map;
import java.util.Objects;

import nl.renmelix.contentproviders.PlayerContentProvider;
import nl.renmelix.data.DataManager;

import org.apache.commons.lang3.ArrayUtils;

public class PlayerState implements PageState, FragmentState<Map> {

    public static PlayerContentProvider contentProvider = new PlayerContentProvider();

    public String pid;
    public String name;
    public int index;

    public static final Parcelable.Creator<PlayerState> CREATOR
            = new Parcelable.Creator<PlayerState>() {
        public PlayerState createFromParcel(Parcel in) {
            return new PlayerState(in);
        }

        public PlayerState[] newArray(int size) {
            return new PlayerState[size];
        }
    };

    public PlayerState(String pid, String name, int index) {
        this.pid = pid;
        this.name = name;
        this.index = index;
    }

    /**
     * Reads the three-element string array written by writeToParcel; the array given to
     * readStringArray must have that same length. A null third element yields index 0, otherwise
     * it is parsed as a decimal integer.
     */
    private PlayerState(Parcel parcel) {
        String[] data = new String[3];
        parcel.readStringArray(data);
        pid = data[0];
        name = data[1];
        index = data[2] != null ? Integer.parseInt(data[2]) : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * index travels as its decimal string, e.g. 7 becomes "7", so all three values fit in one
     * string array.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(new String[] {pid, name, Integer.toString(index)});
    }

    /**
     * Only pid is compared, so name and index do not affect equality or hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PlayerState that = (PlayerState) o;
        return pid.equals(that.pid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(pid);
    }

    @Override
    public String toString() {
        return "PlayerState{" +
                "pid='" + pid + '\'' +
                ", name='" + name + '\'' +
                ", index=" + index +
                '}';
    }

    @Override
    public String headerSubTitle() {
        return null;
    }

    @Override
    public String headerTitle() {
        return name;
    }

    public static final int EXPIRATION_INTERVAL = 60 * 60 * 1000;//one hour

    @Override
    public int pageIndex() {
        return 0;
    }

    @Override
    public CharSequence pageTitle(Context context) {
        return null;
    }

    /**
     * Returns the first extra argument cast to Map, or null when none is given; later arguments
     * and the fragment are ignored.
     */
    @Override
    public Map getData(Fragment fragment, Object... data) {
        return ArrayUtils.isEmpty(data) ? null : (Map) data[0];
    }

    @Override
    public void fetch(Fragment fragment, FetchCallBack callback) {
        // The URL depends only on pid, so states with the same pid request the same player data,
        // with EXPIRATION_INTERVAL as its expiration.
        String url = DataManager.getInstance().constructUrl("playerdata", pid);
        DataManager.getInstance().fetch(url, EXPIRATION_INTERVAL, callback);
    }
}
