/*
 * Represents the pool schema page for one competition season, identified by cid and sid. fetch
 * first loads the season's schema through SchemaDataManager. When the user has valid credentials
 * it then syncs predictions. In every branch the user's stored "matches" predictions are appended
 * to the schema data before the callback runs. getData builds the list items through the shared
 * static content provider. Header text comes from the common i18n and competitions data, and the
 * header image comes from the signed-in user's profile.
 */
package nl.renmelix.state;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.auth0.android.result.Credentials;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import nl.renmelix.adapters.ItemDataProvider;
import nl.renmelix.contentproviders.PoolSchemaContentProvider;
import nl.renmelix.data.CommonDataManager;
import nl.renmelix.data.CompetitionsInfo;
import nl.renmelix.data.CompsI18nData;
import nl.renmelix.data.NamesI18nData;
import nl.renmelix.data.PoolDataManager;
import nl.renmelix.data.SchemaDataManager;
import nl.renmelix.data.UserManager;
import nl.renmelix.utils.PoolUtils;
import nl.renmelix.wk2014_base.R;

import org.apache.commons.lang3.ArrayUtils;

public class PoolSchemaState extends SeasonState<List<ItemDataProvider>> {

    /**
     * Shared by every instance and reassignable from outside, being a public static non-final
     * field.
     */
    public static PoolSchemaContentProvider.MyPoolSchemaContentProvider contentProvider = new PoolSchemaContentProvider.MyPoolSchemaContentProvider();

    /**
     * Android rebuilds instances through this CREATOR; the Parcel constructor reads cid then sid,
     * in the order SeasonState writes them.
     */
    public static final Parcelable.Creator<PoolSchemaState> CREATOR = new Parcelable.Creator<PoolSchemaState>() {
        @Override
        public PoolSchemaState createFromParcel(Parcel in) {
            return new PoolSchemaState(in);
        }

        @Override
        public PoolSchemaState[] newArray(int size) {
            return new PoolSchemaState[size];
        }
    };

    public PoolSchemaState(String cid, String sid) {
        super(cid, sid);
    }

    // Parcelling part
    public PoolSchemaState(Parcel in) {
        super(in);
    }

    @Override
    public List<ItemDataProvider> getData(Fragment fragment, Object... args) {
        return contentProvider.getData(this, args);
    }

    /**
     * Clears cached predictions only when a user id is known and both cid and sid are set; the
     * cache is keyed by the season id with its prefix removed.
     */
    public void clearCache() {
        String userId = UserManager.getInstance().getUserId();
        if (userId != null && cid != null && sid != null) {
            PoolDataManager.getInstance().clearCacheForPredictions(PoolUtils.removePrefixSid(sid));
        }
    }

    @Override
    public void fetch(Fragment fragment, FetchCallBack callBack) {
        // Without a cid nothing is fetched and the callback gets a null error at once.
        if (cid != null) {
            // Prediction handling happens inside this callback, so the schema data is in hand
            // before predictions are added.
            SchemaDataManager.getInstance().fetchSchemas(Collections.singletonList(sid), (error, data) -> {
                final String seasonId = PoolUtils.removePrefixSid(this.sid);
                final UserManager userManager = UserManager.getInstance();
                // Predictions are synced only after a successful schema fetch with valid
                // credentials; otherwise the predictions already stored are used as they are.
                if (error == null && userManager.hasValidCredentials()) {
                    userManager.getCredentials(new UserManager.CredentialsCallback() {
                        @Override
                        public void onSuccess(Credentials credentials) {
                            // Reports the sync's own error, not the schema error; stored
                            // predictions are read after the sync finishes.
                            userManager.syncPredictions(credentials, seasonId,
                                    (error, dataJson) -> {
                                        Map<String, Map<String, String>> predictions = userManager.predictions(seasonId);
                                        Map<String, String> matches = predictions == null ? null : predictions.get("matches");
                                        callBack.onCallback(error, matches == null ? data : ArrayUtils.addAll(data, matches));
                                    });
                        }

                        @Override
                        public void onFailure(Exception exception) {
                            // Reached only when the schema error was null, so a credentials
                            // failure is reported with a null error plus the stored predictions.
                            Map<String, Map<String, String>> predictions = userManager.predictions(seasonId);
                            Map<String, String> matches = predictions == null ? null : predictions.get("matches");
                            callBack.onCallback(error, matches == null ? data : ArrayUtils.addAll(data, matches));
                        }
                    });
                } else {
                    // Same merge as the other branches: if stored predictions hold a "matches"
                    // map, ArrayUtils.addAll appends it after the schema data; with no predictions
                    // or no "matches" entry the data passes unchanged.
                    Map<String, Map<String, String>> predictions = userManager.predictions(seasonId);
                    Map<String, String> matches = predictions == null ? null : predictions.get("matches");
                    callBack.onCallback(error, matches == null ? data : ArrayUtils.addAll(data, matches));
                }
            });
        } else {
            callBack.onCallback(null);
        }
    }

    @Override
    public CharSequence pageTitle(Context context) {
        return null;
    }

    @Override
    public int pageIndex() {
        return 0;
    }

    @Override
    public String headerTitle() {
        return CommonDataManager.getInstance().i18n().translateKey("pool");
    }

    @Override
    public String headerSubTitle() {
        // Unlike SeasonState, this subtitle combines the abbreviated competition name with the
        // year, using the localized names and competition translations.
        CompetitionsInfo cinfo = CommonDataManager.getInstance().competitionsInfo();
        NamesI18nData names = CommonDataManager.getInstance().namesI18n();
        CompsI18nData trans = CommonDataManager.getInstance().compsI18n();
        return cinfo.localizedAbbrNameYearForCid(cid, sid, names, trans);
    }

    @Override
    public String headerImage() {
        // Returns null when no user profile is loaded.
        UserManager.Profile userProfile = UserManager.getInstance().getUserProfile();
        return userProfile == null ? null : userProfile.getPictureURL();
    }

    @Override
    public int headerPlaceHolder() {
        return R.drawable.dummy_user_menu;
    }

    @Override
    public String headerImageSignature() {
        UserManager.Profile userProfile = UserManager.getInstance().getUserProfile();
        return userProfile == null ? null : userProfile.getLastModified();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PoolSchemaState that = (PoolSchemaState) o;
        // Equality and hashCode both rest on cid and sid only, so two states for the same season
        // are interchangeable as keys.
        return cid.equals(that.cid) && sid.equals(that.sid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cid, sid);
    }

    @NonNull
    @Override
    public String toString() {
        return "PoolState{" +
                "cid='" + cid + '\'' +
                ", sid='" + sid + '\'' +
                '}';
    }
}
