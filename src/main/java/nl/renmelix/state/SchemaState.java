/*
 * Holds the state of one session page in a season's schema. It combines cid and sid from
 * SeasonState with the selected round, the selected session and the page's position. createStates
 * turns loaded SchemaData into one state per session of a round. selectedIndex finds which of
 * those pages to show first. fetch loads the season's schema and passes the caller's callback
 * through, after which getData gets this page's items from the shared content provider and logs
 * how many there were.
 */
package nl.renmelix.state;

import static nl.renmelix.utils.LogUtils.LOGE;
import static nl.renmelix.utils.LogUtils.LOGI;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import nl.renmelix.adapters.ItemDataProvider;
import nl.renmelix.contentproviders.SchemaContentProvider;
import nl.renmelix.data.CommonDataManager;
import nl.renmelix.data.SchemaData;
import nl.renmelix.data.SchemaDataManager;
import nl.renmelix.utils.LogUtils;

public class SchemaState extends SeasonState<List<ItemDataProvider>> {
    private static final String TAG = LogUtils.makeLogTag(SchemaState.class);

    public static SchemaContentProvider contentProvider = new SchemaContentProvider();

    public static final Parcelable.Creator<SchemaState> CREATOR = new Parcelable.Creator<SchemaState>() {
        @Override
        public SchemaState createFromParcel(Parcel in) {
            return new SchemaState(in);
        }

        @Override
        public SchemaState[] newArray(int size) {
            return new SchemaState[size];
        }
    };

    /**
     * Null in the placeholder state made when a round has no sessions; selectedSession is null in
     * that same case.
     */
    public String selectedRound;

    public String selectedSession;

    /**
     * Position of this page among the round's sessions; it is parcelled and printed but left out
     * of equals and hashCode, so states differing only here are equal.
     */
    private int index;

    public SchemaState(String cid, String sid) {
        super(cid, sid);
    }

    public SchemaState(String cid,
                       String sid,
                       String selectedRound,
                       String selectedSession,
                       int index) {
        this(cid, sid);
        this.selectedRound = selectedRound;
        this.selectedSession = selectedSession;
        this.index = index;
    }

    @Override
    public List<ItemDataProvider> getData(Fragment fragment, Object... args) {
        // The result must be non-null, since its size is logged right after.
        List<ItemDataProvider> result = contentProvider.getData(this, args);
        LOGI(TAG, "FETCHING found data for " + this + " total = " + result.size());
        return result;
    }

    @Override
    public void fetch(Fragment fragment, FetchCallBack callBack) {
        SchemaDataManager.getInstance().fetchSchemas(Collections.singletonList(sid), callBack);
    }

    @Override
    public CharSequence pageTitle(Context context) {
        // Translates the session key into its localized name for the page title.
        return CommonDataManager.getInstance().i18n().localizedSessionName(selectedSession);
    }

    @Override
    public int pageIndex() {
        return index;
    }

    // Parcelling part
    private SchemaState(Parcel in) {
        // Reads in the order writeToParcel writes: the inherited cid and sid, then round, session
        // and index.
        super(in);
        this.selectedRound = in.readString();
        this.selectedSession = in.readString();
        this.index = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(selectedRound);
        dest.writeString(selectedSession);
        dest.writeInt(index);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SchemaState that = (SchemaState) o;
        return Objects.equals(cid, that.cid)
                && Objects.equals(sid, that.sid)
                && Objects.equals(selectedRound, that.selectedRound)
                && Objects.equals(selectedSession, that.selectedSession);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cid, sid, selectedRound, selectedSession);
    }

    @NonNull
    @Override
    public String toString() {
        return "SchemaState{" +
                "selectedRound='" + selectedRound + '\'' +
                ", selectedSession='" + selectedSession + '\'' +
                ", index=" + index +
                ", cid='" + cid + '\'' +
                ", sid='" + sid + '\'' +
                '}';
    }

    public static List<SchemaState> createStates(SchemaData data, String inRound) {
        String round = inRound;
        // With no round given, the active round is used, or the first round key when none is
        // active; if the schema has no rounds, round stays null.
        if (round == null) {
            List<String> rounds = data.roundKeys();
            if (rounds.size() > 0) {
                String activeKey = data.activeRoundKey();
                round = activeKey != null ? activeKey : rounds.get(0);
            }
        }

        List<String> sessions = data.sortedSessionKeys(round);
        List<SchemaState> states = new ArrayList<>();
        String cid = data.getCid();
        String sid = data.getSid();
        if (sessions != null && !sessions.isEmpty()) {
            // Each session becomes one state whose index is its position in the sorted list, e.g.
            // sessions [a, b, c] give indices 0, 1 and 2.
            for (int i = 0; i < sessions.size(); i++) {
                states.add(new SchemaState(cid, sid, round, sessions.get(i), i));
            }
        } else {
            // Empty SchemaState instance, so "empty" view is shown
            states.add(new SchemaState(cid, sid, null, null, 0));
        }
        return states;
    }

    public static int selectedIndex(SchemaData data, String round) {
        // Defaults to the first page when the round has no sessions or no active session.
        int index = 0;
        List<String> sessions = data.sortedSessionKeys(round);
        if (sessions.size() > 0) {
            String activeSessionKey = data.activeSessionKey(round);
            if (activeSessionKey != null) {
                // For sorted sessions [s1, s2, s3] with active s2 this gives 1; an active key not
                // in the list gives -1, which is logged and returned as is.
                index = sessions.indexOf(activeSessionKey);
                if (index == -1) {
                    /**
                     * Report missing active session
                     */
                    LOGE(TAG, "Selected session not found in round: " + round + " : " + activeSessionKey);
                }
            }
        }
        return index;
    }
}
