/*
 * Holds one match's row data: teams, scores, prediction and status. It is used both as an adapter
 * item and as page state. Parceling flattens the fields into a 27-slot string array and rebuilds
 * them from the same slots, while equality and hash use only matchId. For its page it supplies
 * header titles, gets list data from a shared MatchContentProvider, and fetches match data through
 * DataManager with a 15-second expiration, skipping transient items.
 */
package nl.renmelix.adapters;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.Date;
import java.util.List;
import java.util.Map;

import nl.renmelix.contentproviders.MatchContentProvider;
import nl.renmelix.data.CommonDataManager;
import nl.renmelix.data.DataManager;
import nl.renmelix.state.FetchCallBack;
import nl.renmelix.state.FragmentState;
import nl.renmelix.state.PageState;

import org.apache.commons.lang3.StringUtils;

public class MatchItemDataProvider extends ItemDataProvider implements PageState, FragmentState<List<ItemDataProvider>> {
    /**
     * 1000 ms times 15, that is 15 seconds, passed to DataManager.fetch as the expiration
     * interval.
     */
    public static final int EXPIRATION_INTERVAL = 1000 * 15;

    /**
     * Static and shared by every instance; getData delegates to it.
     */
    public static MatchContentProvider contentProvider = new MatchContentProvider();
    public static final Parcelable.Creator<MatchItemDataProvider> CREATOR = new Parcelable.Creator<MatchItemDataProvider>() {
        @Override
        public MatchItemDataProvider createFromParcel(Parcel in) {
            return new MatchItemDataProvider(in);
        }

        @Override
        public MatchItemDataProvider[] newArray(int size) {
            return new MatchItemDataProvider[size];
        }
    };
    public String matchId;
    public String t1_id;
    public String t2_id;
    public String t1_name;
    public String t2_name;
    public String t1_logo;
    public String t2_logo;
    public String t1_score;
    public String t2_score;
    public Integer pred_t1_score;
    public Integer pred_t2_score;
    public String minuteInfo;
    public String ws;
    public String headerDetail;
    public boolean lineup;
    public boolean live;
    public String cid;
    public String sid;
    public Date dateTime;
    public String win;
    public String status;
    public String pred_win;
    public Integer pred_score;
    public Integer index;
    public boolean table;
    public Map matchInfo;
    public boolean isTransient;

    public MatchItemDataProvider() {
    }

    public MatchItemDataProvider(Parcel in) {
        // readStringArray needs an array of the written length, so both sides use 27 slots. Adding
        // a field means changing the sizes and indices in both methods together.
        String[] fields = new String[27];
        in.readStringArray(fields);
        matchId = fields[0];
        t1_id = fields[1];
        t2_id = fields[2];
        t1_name = fields[3];
        t2_name = fields[4];
        t1_logo = fields[5];
        t2_logo = fields[6];
        t1_score = fields[7];
        t2_score = fields[8];
        // Numbers travel as text, and a null slot gives null for boxed fields, while a null
        // boolean slot parses as false.
        pred_t1_score = fields[9] == null ? null : Integer.valueOf(fields[9]);
        pred_t2_score = fields[10] == null ? null : Integer.valueOf(fields[10]);
        minuteInfo = fields[11];
        ws = fields[12];
        headerDetail = fields[13];
        live = Boolean.parseBoolean(fields[14]);
        lineup = Boolean.parseBoolean(fields[15]);
        cid = fields[16];
        sid = fields[17];
        dateTime = fields[18] == null ? null : new Date(Long.parseLong(fields[18]));
        win = fields[19];
        status = fields[20];
        pred_win = fields[21];
        pred_score = fields[22] == null ? null : Integer.valueOf(fields[22]);
        index = fields[23] == null ? null : Integer.valueOf(fields[23]);
        table = Boolean.parseBoolean(fields[24]);
        isTransient = Boolean.parseBoolean(fields[25]);
        // A JsonParseException is logged and leaves matchInfo null. A null map is written as the
        // JSON text null, which reads back as null.
        try {
            Gson gson = new Gson();
            matchInfo = gson.fromJson(fields[26], Map.class);
        } catch (JsonParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Gson gson = new Gson();
        String[] fields = new String[27];
        fields[0] = matchId;
        fields[1] = t1_id;
        fields[2] = t2_id;
        fields[3] = t1_name;
        fields[4] = t2_name;
        fields[5] = t1_logo;
        fields[6] = t2_logo;
        fields[7] = t1_score;
        fields[8] = t2_score;
        fields[9] = pred_t1_score == null ? null : Integer.toString(pred_t1_score);
        fields[10] = pred_t2_score == null ? null : Integer.toString(pred_t2_score);
        fields[11] = minuteInfo;
        fields[12] = ws;
        fields[13] = headerDetail;
        fields[14] = Boolean.toString(live);
        fields[15] = Boolean.toString(lineup);
        fields[16] = cid;
        fields[17] = sid;
        fields[18] = dateTime == null ? null : Long.toString(dateTime.getTime());
        fields[19] = win;
        fields[20] = status;
        fields[21] = pred_win;
        fields[22] = pred_score == null ? null : Integer.toString(pred_score);
        fields[23] = index == null ? null : Integer.toString(index);
        fields[24] = Boolean.toString(table);
        fields[25] = Boolean.toString(isTransient);
        fields[26] = gson.toJson(matchInfo);
        dest.writeStringArray(fields);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MatchItemDataProvider that = (MatchItemDataProvider) o;

        // Two items for the same match compare equal even when their scores differ, which decides
        // what the adapter's indexOf and remove find.
        return matchId != null ? matchId.equals(that.matchId) : that.matchId == null;

    }

    @Override
    public int hashCode() {
        return matchId != null ? matchId.hashCode() : 0;
    }

    @Override
    public int pageIndex() {
        // index is unboxed here, so it must be set before paging asks for it.
        return index;
    }

    public CharSequence pageTitle(Context context) {
        return null;
    }

    @Override
    public String headerSubTitle() {
        return headerDetail;
    }

    @Override
    public String headerTitle() {
        // The title is the competition's localized abbreviated name, looked up by cid through the
        // CommonDataManager singleton.
        return CommonDataManager.getInstance().competitionsInfo().localizedAbbrNameForCid(cid, CommonDataManager.getInstance().namesI18n(), CommonDataManager.getInstance().compsI18n());
    }

    @Override
    public List<ItemDataProvider> getData(Fragment fragment, Object... pars) {
        return contentProvider.getData(this, pars);
    }

    @Override
    public void fetch(Fragment fragment, FetchCallBack mFetchCallBack) {
        // transient items are not fetched
        if (isTransient) {
            // The callback still gets a result right away, null, so a caller waiting on it
            // proceeds.
            mFetchCallBack.onCallback(null);
            return;
        }
        String fetchQ = "matchdata";
        DataManager dataManager = DataManager.getInstance();
        // The URL is built from the "matchdata" query plus sid and matchId.
        String url = dataManager.constructUrl(fetchQ, sid, matchId);
        long expirationInterval = EXPIRATION_INTERVAL;
        dataManager.fetch(url, expirationInterval, mFetchCallBack);
    }

    /**
     * set the prediction part of this match item
     * map values have to be in following format:
     * <p>
     * "t1": score1 (number)
     * "t2": score2 (number)
     * "score": score (number)
     * "win": win (string)
     */
    public void setPrediction(Map<String, Object> pred_map) {
        // A null map leaves the prediction untouched, and a missing key sets that field to null.
        // Values are cast to Number and truncated to int, so 2.0 becomes 2, while a non-number
        // value throws ClassCastException.
        if (pred_map == null) return;
        Number t1 = (Number) pred_map.get("t1");
        Number t2 = (Number) pred_map.get("t2");
        Number score = (Number) pred_map.get("score");

        pred_t1_score = t1 == null ? null : t1.intValue();
        pred_t2_score = t2 == null ? null : t2.intValue();
        pred_score = score == null ? null : score.intValue();
        pred_win = (String) pred_map.get("win");
    }

    public String normalizedScore1() {
        // A null or empty score, or a dash with surrounding spaces, gives "": " - " becomes "" and
        // "3" stays "3".
        return StringUtils.isEmpty(t1_score) || "-".equals(t1_score.trim()) ? "" : t1_score;
    }

    public String normalizedScore2() {
        return StringUtils.isEmpty(t2_score) || "-".equals(t2_score.trim()) ? "" : t2_score;
    }

    @Override
    public String toString() {
        // The adapter's ItemFilter matches against this text, so filtering these items searches
        // these ids and the index.
        return "MatchItemDataProvider{" +
                "matchId='" + matchId + '\'' +
                ", cid='" + cid + '\'' +
                ", sid='" + sid + '\'' +
                ", index=" + index +
                '}';
    }
}
