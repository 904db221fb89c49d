/*
 * Keeps the signed-in user's state in one place: Auth0 credentials held by a
 * SecureCredentialsManager, a Profile saved to preferences, and the member pools and predictions
 * fetched through PoolDataManager. login shows the Lock screen, saves the returned credentials,
 * asks Auth0 for the user info and then registers that user with the pool server, which supplies
 * the Profile that is kept. getCredentials merges overlapping requests so that one credentials
 * lookup serves every caller waiting at that moment. The sync methods refresh the cached pools and
 * predictions and tell callers whether anything changed. EditableProfile holds pending profile
 * edits until the server accepts them.
 */
package nl.renmelix.data;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.auth0.android.Auth0;
import com.auth0.android.Auth0Exception;
import com.auth0.android.authentication.AuthenticationAPIClient;
import com.auth0.android.authentication.AuthenticationException;
import com.auth0.android.authentication.storage.CredentialsManagerException;
import com.auth0.android.authentication.storage.SecureCredentialsManager;
import com.auth0.android.authentication.storage.SharedPreferencesStorage;
import com.auth0.android.callback.BaseCallback;
import com.auth0.android.lock.AuthenticationCallback;
import com.auth0.android.lock.Lock;
import com.auth0.android.lock.utils.LockException;
import com.auth0.android.provider.VoidCallback;
import com.auth0.android.provider.WebAuthProvider;
import com.auth0.android.result.Credentials;
import com.auth0.android.result.UserProfile;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;

import nl.renmelix.state.EditableState;
import nl.renmelix.utils.Callback;
import nl.renmelix.utils.LogUtils;
import nl.renmelix.wk2014_base.FootballApplication;
import nl.renmelix.wk2014_base.Preferences;

import org.apache.commons.lang3.StringUtils;

import static nl.renmelix.utils.LogUtils.LOGE;
import static nl.renmelix.utils.LogUtils.LOGI;

public class UserManager {
    private static final String TAG = LogUtils.makeLogTag(UserManager.class);
    /**
     * Lazily created single instance, returned by getInstance.
     */
    private static UserManager Instance = null;

    /**
     * Guards credentialsCallBacks, which is touched both by callers and by the credentials
     * manager's callbacks.
     */
    private final Object mLock = new Object();
    private SecureCredentialsManager credentialsManager;
    private Profile userProfile;
    private List<PoolDataManager.MemberPool> memberPools;
    /**
     * Cached predictions map; its "sid" entry records which sid it was fetched for.
     */
    private Map predictions;

    // Auth0.
    private Auth0 auth0;
    private AuthenticationAPIClient authenticationAPIClient;

    /**
     * Callers waiting for the credentials request that is in progress; the list is empty whenever
     * no request is running.
     */
    private final List<CredentialsCallback> credentialsCallBacks = new LinkedList<>();

    public interface SyncUserCallBack {
        void onCallback(Throwable error, Credentials credentials, boolean new_);
    }

    public interface SyncPoolsCallback {
        void onCallback(Throwable error, boolean success);
    }

    public interface SyncPredictionsCallback {
        void onCallback(Throwable error, boolean success);
    }

    /**
     * Returns the cache only when its "sid" entry matches, so a map cached for sid "a" gives null
     * when "b" is asked for; with a null sid the cache is returned whatever its sid.
     */
    public Map predictions(String sid) {
        return predictions == null || sid == null ? predictions : sid.equals(predictions.get("sid")) ? predictions : null;
    }

    /**
     * Drops the cache when it belongs to another sid and reports that, so the caller can signal a
     * change even if the next fetch fails.
     */
    private boolean resetPredictionsWhenNeeded(String sid){
        if (predictions != null && !sid.equals(predictions.get("sid"))) {
            predictions = null;
            return true;
        }
        return false;
    }

    /**
     * The reset runs before the fetch, so a switch of sid counts as a change on every path: on
     * success the result is also compared with the old cache, on failure only the sid switch is
     * reported, and with no server user id nothing is fetched.
     */
    public void syncPredictions(Credentials credentials, String sid, final SyncPredictionsCallback callback){
        final boolean changed = resetPredictionsWhenNeeded(sid);
        String userId = getUserId();
        if(userId != null) {
            PoolDataManager.getInstance().fetchMyPredictions(credentials, userId, sid, predictions -> {
                boolean predictionsChanged = changed || !Objects.equals(this.predictions, predictions);
                this.predictions = predictions;
                callback.onCallback(null, predictionsChanged);
            }, failure -> callback.onCallback(failure, changed));
        } else {
            callback.onCallback(null, changed);
        }
    }

    /**
     * Replaces the cached pools with the fetched list and reports whether it differs by
     * Objects.equals; a failure or a missing user id reports no change and leaves the cache as it
     * was.
     */
    public void syncPools(Credentials credentials, final SyncPoolsCallback callback){
        String userId = getUserId();
        if(userId != null) {
            PoolDataManager.getInstance().fetchPools(credentials, userId, (List<PoolDataManager.MemberPool> memberPools) -> {
                boolean poolsChanged = !Objects.equals(this.memberPools, memberPools);
                this.memberPools = memberPools;
                callback.onCallback(null, poolsChanged);
            }, failure -> callback.onCallback(failure, false));
        } else {
            callback.onCallback(null, false);
        }
    }

    /**
     * Avoids the network when a profile is already cached and no refresh is asked for; that path
     * always reports the user as not new.
     */
    public void syncUser(Credentials credentials, boolean refresh, final SyncUserCallBack callBack){
        if(userProfile == null || refresh) {
            syncUserProfile(credentials, callBack);
        } else {
            callBack.onCallback(null, credentials, false);
        }
    }

    public Profile getUserProfile(){
        return userProfile;
    }

    /**
     * This is the pool server's id, which is null for a fallback profile built from Auth0 data
     * alone, so the sync methods skip fetching in that case.
     */
    public String getUserId(){
        return userProfile == null ? null : userProfile.getId();
    }

    public void getCredentials(final CredentialsCallback callback){
        synchronized(mLock) {
            credentialsCallBacks.add(callback);
            // only the first waiting caller starts a request; the others are served by its result
            if(credentialsCallBacks.size() <= 1){
                LOGI(TAG,"CREDENTIALS GETTING");
                credentialsManager.getCredentials(new BaseCallback<Credentials, CredentialsManagerException>() {
                    @Override
                    public void onSuccess(Credentials credentials) {
                        // Every waiting callback is notified and removed, so the list ends up
                        // empty and the next getCredentials call starts a new request; a null
                        // result is reported to each as a NullPointerException failure.
                        synchronized(mLock) {
                            ListIterator<CredentialsCallback> callBackIterator = credentialsCallBacks.listIterator();
                            while (callBackIterator.hasNext()) {
                                LOGI(TAG, "CREDENTIALS FINISHED SUCCESS");
                                if (credentials != null) {
                                    callBackIterator.next().onSuccess(credentials);
                                } else {
                                    callBackIterator.next().onFailure(new NullPointerException());
                                }
                                callBackIterator.remove();
                            }
                        }
                    }
                    @Override
                    public void onFailure(CredentialsManagerException error) {
                        // The same error goes to all callers that were waiting.
                        synchronized(mLock) {
                            ListIterator<CredentialsCallback> callBackIterator = credentialsCallBacks.listIterator();
                            while (callBackIterator.hasNext()) {
                                LOGI(TAG, "CREDENTIALS FINISHED ERROR");
                                callBackIterator.next().onFailure(error);
                                callBackIterator.remove();
                            }
                        }
                    }
                });
                LOGI(TAG,"CREDENTIALS WAITING");
            }
        }
    }

    public boolean hasValidCredentials(){
        return credentialsManager.hasValidCredentials();
    }

    /**
     * Removes the stored credentials, the saved profile and all in-memory caches, so getUserId
     * returns null afterwards.
     */
    public void clearUser() {
        credentialsManager.clearCredentials();
        if(userProfile != null) {
            userProfile.clear();
        }
        userProfile = null;
        memberPools = null;
        predictions = null;

        // Reads the stored profile back after clearing and logs its picture URL only if one is
        // still there.
        final Profile profile = Profile.read();
        if(profile != null){
            LOGI(TAG, profile.getPictureURL());
        }
    }

    /**
     * Sends the Auth0 name, nickname and picture to the pool server. A Map result becomes the new
     * Profile, with the server's _id as id and the Auth0 id as authid, and is saved; picture is
     * taken only when it is a String. Any other result keeps the current profile, or when there is
     * none builds an unsaved one from Auth0 data with a null server id. The result's isNew flag is
     * passed on.
     */
    private void syncUserProfile(final Credentials credentials, UserProfile auth0Profile, final SyncUserCallBack callBack){
        // create userprofile
        PoolDataManager.getInstance().syncUser(credentials, auth0Profile.getName(), auth0Profile.getNickname(), auth0Profile.getPictureURL(), null, result -> {
            boolean new_ = result.isNew();
            Object value = result.value();
            String authId = auth0Profile.getId();
            if( value instanceof Map){
                Map user = (Map) value;
                String id = (String) user.get("_id");
                String picture = (user.get("picture") instanceof String ? (String)user.get("picture") : null);
                String name = (String) user.get("name");
                String nickname = (String) user.get("nickname");
                String locale = (String) user.get("locale");
                String lastModified = (String)user.get("last_modified");
                userProfile = new Profile(id, authId, name, nickname, picture, locale, lastModified);
                userProfile.save();
            } else if(userProfile == null){
                // fall back
                userProfile = new Profile(null, auth0Profile.getId(), auth0Profile.getName(), auth0Profile.getNickname(), auth0Profile.getPictureURL(), null, null);
            }
            callBack.onCallback(null, credentials, new_);
        }, failure -> {
            // A server failure leaves the profile untouched and reports the user as not new.
            callBack.onCallback(failure, credentials, false);
        });
    }

    /**
     * First step of the profile sync: without an access token it fails at once; otherwise it
     * fetches the Auth0 user info and hands it to the server step above.
     */
    private void syncUserProfile(final Credentials credentials, final SyncUserCallBack callBack){
        String accessToken = credentials.getAccessToken();
        if (accessToken == null) {
            callBack.onCallback(new Auth0Exception("no access token"), credentials, false);
        } else {
            authenticationAPIClient.userInfo(accessToken)
                    .start(new BaseCallback<UserProfile, AuthenticationException>() {
                        @Override
                        public void onSuccess(UserProfile auth0UserProfile) {
                            syncUserProfile(credentials, auth0UserProfile, callBack);
                        }

                        @Override
                        public void onFailure(AuthenticationException error) {
                            callBack.onCallback(error, credentials, false);
                        }
                    });
        }
    }

    public void saveUser(Credentials credentials, final EditableProfile profile, final PoolDataManager.Success<UpdateResult> callback, PoolDataManager.Failure failure){
        // userProfile must be non-null here. The edits are committed to the local profile, and
        // stored, only after the server accepts them, so a failed save leaves the local copy unchanged.
        PoolDataManager.getInstance().saveUser(credentials, userProfile.getId(), profile.getName(), profile.getLocale(), result -> {
            userProfile = profile.commit();
            userProfile.save();
            callback.onSuccess(result);
        }, failure);
    }

    /**
     * Builds and starts the Lock login screen. The scope includes offline_access, which asks for a
     * refresh token so the credentials manager can renew expired credentials.
     */
    public void login(final Activity activity, final SyncUserCallBack callback, final OnCanceled onCanceled){
        Lock lock = Lock.newBuilder(auth0, new AuthenticationCallback() {
            @Override
            public void onAuthentication(Credentials credentials) {
                // Saving is tried twice; only a second failure is reported, and then the profile
                // sync is skipped because later credential lookups would find nothing stored.
                try {
                    credentialsManager.saveCredentials(credentials);
                } catch (CredentialsManagerException e){
                    try {
                        credentialsManager.saveCredentials(credentials);
                    } catch (CredentialsManagerException ex) {
                        callback.onCallback(ex, credentials, false);
                        return;
                    }
                }
                syncUserProfile(credentials, callback);
            }

            @Override
            public void onCanceled() {
                onCanceled.onCanceled();
            }

            @Override
            public void onError(LockException error) {
                LOGE(TAG, error.getMessage());
                // Lock errors carry no credentials, so null is passed.
                callback.onCallback(error, null, false);
            }
        })
                .withScheme("demo")
                .withScope("openid profile email offline_access")
                .withAudience("https://audience.example")
                // Enable the closable option
                .closable(true)
                // Hide the title on the main login screen
                .hideMainScreenTitle(true)
                // Disable Terms & Conditions screen
                .setShowTerms(false)
                .build(activity);
        // Only opens the login activity; the outcome arrives later through the callback built
        // above.
        activity.startActivity(lock.newIntent(activity));
    }

    public List<PoolDataManager.MemberPool> getMemberPools() {
        return memberPools;
    }

    /**
     * Creates the list on first use, so adding works even before any pool sync; PoolDataManager's
     * pool cache is cleared on every add.
     */
    public void addMemberPool(PoolDataManager.MemberPool memberPool) {
        if(memberPools == null){
            memberPools = new ArrayList<>();
        }
        clearCacheForPools();
        memberPools.add(memberPool);
    }

    private void clearCacheForPools() {
        PoolDataManager.getInstance().clearCacheForPools();
    }

    /**
     * Matches on mid and gives -1 when there is no list or no match.
     */
    private int indexOfMemberPool(String mid){
        if(memberPools != null) {
            for (int i = 0; i < memberPools.size(); i++) {
                if (Objects.equals(mid, memberPools.get(i).getMid())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the first pool whose pid matches, or null.
     */
    public PoolDataManager.MemberPool findMemberPoolWithPid(String pid){
        if(memberPools != null) {
            for (int i = 0; i < memberPools.size(); i++) {
                PoolDataManager.MemberPool memberPool = memberPools.get(i);
                if (Objects.equals(pid, memberPool.getPid())) {
                    return memberPool;
                }
            }
        }
        return null;
    }

    /**
     * Nothing happens, and no cache is cleared, when the mid is not found.
     */
    public void removeMemberPool(String mid) {
        int index = indexOfMemberPool(mid);
        if(index >= 0){
            memberPools.remove(index);
            clearCacheForPools();
        }
    }

    /**
     * Only the first pool with a matching mid is updated, and the cache is cleared only when one
     * matched.
     */
    public void updateMemberPool(String mid, PoolDataManager.Pool pool) {
        if(memberPools != null){
            for (PoolDataManager.MemberPool memberPool : memberPools) {
                if ( Objects.equals(mid, memberPool.getMid())) {
                    memberPool.setPool(pool);
                    clearCacheForPools();
                    return;
                }
            }
        }
    }

    public interface OnCanceled {
        void onCanceled();
    }

    public interface CredentialsCallback {
        void onSuccess(Credentials credentials);
        void onFailure(Exception error);
    }

    public void clearCredentials() {
        credentialsManager.clearCredentials();
    }

    /**
     * Ends the web session in the browser only; the stored credentials and cached user are left
     * alone, which clearUser or clearCredentials handle.
     */
    public void logout(final Activity activity, final Callback<Throwable> callback) {
        WebAuthProvider
                .logout(auth0)
                .withScheme("demo")
                .start(activity, new VoidCallback() {
                    @Override
                    public void onSuccess(Void payload) {
                        callback.onCallback(null);
                    }
                    @Override
                    public void onFailure(Auth0Exception error) {
                        callback.onCallback(error);
                    }
                });
    }

    /**
     * Auth0 is set up from the context; the credentials manager uses the API client to renew
     * tokens and SharedPreferences for storage. The saved profile is read back so getUserId works
     * before any sync.
     */
    private UserManager() {
        final Context context = FootballApplication.getContext();

        // setup auth0 connection
        auth0 = new Auth0(context);
        auth0.setOIDCConformant(true);
        authenticationAPIClient = new AuthenticationAPIClient(auth0);
        credentialsManager = new SecureCredentialsManager(context, this.authenticationAPIClient, new SharedPreferencesStorage(context));
        userProfile = Profile.read();
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized UserManager getInstance() {
            if (Instance == null)
                Instance = new UserManager();
        return Instance;
    }

    /**
     * Working copy of a Profile's editable fields; the wrapped profile changes only when commit is
     * called. Its name is the profile's nickname, not its name field.
     */
    public static class EditableProfile implements Parcelable, EditableState<Profile> {
        private Profile profile;
        private String nickname;
        private String pictureURL;
        private String locale;
        private String lastModified;
        private Uri localUri;
        private boolean readOnly;
        private boolean isNew;

        /**
         * Copies the current values from profile, which must not be null.
         */
        public EditableProfile(Profile profile, boolean readOnly, boolean isNew){
            this.profile = profile;
            this.nickname = profile.nickname;
            this.locale = profile.locale;
            this.lastModified = profile.lastModified;
            this.pictureURL = profile.pictureURL;
            this.readOnly = readOnly;
            this.isNew = isNew;
        }

        @Override
        public Profile commit(){
            profile.nickname = nickname;
            profile.locale = locale;
            profile.pictureURL = pictureURL;
            profile.lastModified = lastModified;
            return profile;
        }

        @Override
        public boolean isReadOnly(){
            return readOnly;
        }

        @Override
        public boolean isChanged(){
            return !(Objects.equals(StringUtils.defaultString(nickname), StringUtils.defaultString(profile.nickname))
                    && Objects.equals(StringUtils.defaultString(locale), StringUtils.defaultString(profile.locale))
                    && Objects.equals(StringUtils.defaultString(pictureURL), StringUtils.defaultString(profile.pictureURL))
                    && localUri == null);
        }

        @Override
        public boolean isChangedImage() {
            return !(Objects.equals(StringUtils.defaultString(pictureURL), StringUtils.defaultString(profile.pictureURL))
                    && localUri == null);
        }

        @Override
        public boolean isNew() {
            return isNew;
        }

        @Override
        public String getName(){
            return nickname;
        }

        @Override
        public int getMaxNameLength(){
            return CommonDataManager.getInstance().maxUserNameLength();
        }

        @Override
        public int getMinNameLength(){
            return CommonDataManager.getInstance().minUserNameLength();
        }

        @Override
        public void setName(String name) {
            nickname = StringUtils.strip(name);
        }

        @Override
        public String getImageURL(){
            return pictureURL;
        }

        @Override
        public void setImageURL(String uri) {
            pictureURL = uri;
        }

        @Override
        public Uri getLocalUri(){
            return localUri;
        }

        @Override
        public void setLocalUri(Uri uri) {
            localUri = uri;
        }

        @Override
        public String getLocale(){
            return locale;
        }

        @Override
        public void setLocale(String locale) {
            this.locale = locale;
        }

        @Override
        public boolean includeLocale(){
            return true;
        }

        @Override
        public String getLastModified(){
            return lastModified;
        }

        @Override
        public void setLastModified(String lastModified) {
            this.lastModified = lastModified;
        }

        /**
         * Must read in exactly the order writeToParcel writes: profile, four strings, the local
         * URI as a string, then both booleans as "true"/"false" strings.
         */
        private EditableProfile(Parcel parcel) {
            this.profile = parcel.readParcelable(Profile.class.getClassLoader());
            nickname = parcel.readString();
            pictureURL = parcel.readString();
            locale = parcel.readString();
            lastModified = parcel.readString();
            String uri = parcel.readString();
            localUri = uri == null ? null : Uri.parse(uri);
            readOnly = Boolean.valueOf(parcel.readString());
            isNew = Boolean.valueOf(parcel.readString());
        }

        public static final Creator<EditableProfile> CREATOR = new Creator<EditableProfile>() {
            @Override
            public EditableProfile createFromParcel(Parcel in) {
                return new EditableProfile(in);
            }

            @Override
            public EditableProfile[] newArray(int size) {
                return new EditableProfile[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(profile, flags);
            dest.writeString(nickname);
            dest.writeString(pictureURL);
            dest.writeString(locale);
            dest.writeString(lastModified);
            // A null Uri is written as a null string and read back as null.
            dest.writeString(localUri == null ? null : localUri.toString());
            dest.writeString(Boolean.toString(readOnly));
            dest.writeString(Boolean.toString(isNew));
        }
    }

    /**
     * The user as known to the pool server plus the Auth0 id; a single copy is kept in preferences
     * under PREFS_USER_PROFILE, so save replaces any earlier one.
     */
    public static class Profile implements android.os.Parcelable {
        static final String PREFS_USER_PROFILE = "USER_PROFILE";

        private String authid;
        private String id;
        private String name;
        private String nickname;
        private String pictureURL;
        private String locale;
        private String lastModified;

        Profile(String id, String authid, String name, String nickname, String pictureURL, String locale, String lastModified) {
            this.id = id;
            this.authid = authid;
            this.name = name;
            this.nickname = nickname;
            this.pictureURL = pictureURL;
            this.locale = locale;
            this.lastModified = lastModified;
        }

        public String getId(){
            return id;
        }

        public String getAuthid(){
            return authid;
        }

        public String getNickname(){
            return nickname;
        }

        public String getPictureURL(){
            return pictureURL;
        }

        public String getName(){
            return name;
        }

        public String getLocale(){
            return locale;
        }

        public String getLastModified(){
            return lastModified;
        }

        /**
         * Field order must match writeToParcel.
         */
        private Profile(Parcel parcel) {
            id = parcel.readString();
            authid = parcel.readString();
            name = parcel.readString();
            nickname = parcel.readString();
            pictureURL = parcel.readString();
            locale = parcel.readString();
            lastModified = parcel.readString();
        }

        public static final Parcelable.Creator<Profile> CREATOR = new Parcelable.Creator<Profile>() {
            @Override
            public Profile createFromParcel(Parcel in) {
                return new Profile(in);
            }

            @Override
            public Profile[] newArray(int size) {
                return new Profile[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(authid);
            dest.writeString(name);
            dest.writeString(nickname);
            dest.writeString(pictureURL);
            dest.writeString(locale);
            dest.writeString(lastModified);
        }

        public void save(){
            Preferences.saveObject(FootballApplication.getContext(), PREFS_USER_PROFILE, this);
        }

        private Profile(){ }

        public void clear(){
            Preferences.removeObject(FootballApplication.getContext(), PREFS_USER_PROFILE);
        }

        /**
         * Callers handle a null result, for example when no profile has been saved.
         */
        public static Profile read(){
            return Preferences.readObject(FootballApplication.getContext(), PREFS_USER_PROFILE, Profile.class);
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) return true;
            if (object == null || getClass() != object.getClass()) return false;
            Profile profile = (Profile) object;
            return  (Objects.equals(id, profile.id)
                  && Objects.equals(authid, profile.authid)
                  && Objects.equals(name, profile.name)
                  && Objects.equals(lastModified, profile.lastModified)
                  && Objects.equals(nickname, profile.nickname));
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, authid, name, nickname);
        }
    }
}
