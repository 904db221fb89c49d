/*
 * Shared base for paged user-ranking pages. fetch first obtains credentials and then loads a page
 * of users through the subclass's doLoadUsers; for the first page it also loads the current user's
 * own ranking through doLoadMe. didLoadUsers interprets each server reply and sets hasNext for
 * pagination, and setMe builds the highlighted current-user row kept in me. getData passes this
 * state and the fetched values to the shared TableRankingsContentProvider. Only the SeasonState
 * fields are parcelled, so hasNext and me start empty after a restore.
 */
package nl.renmelix.state;

import android.os.Parcel;

import androidx.fragment.app.Fragment;

import com.auth0.android.result.Credentials;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import nl.renmelix.adapters.MemberRankingsRecycleAdapter;
import nl.renmelix.adapters.UserRankingItemDataProvider;
import nl.renmelix.contentproviders.Pagination;
import nl.renmelix.contentproviders.TableRankingsContentProvider;
import nl.renmelix.data.PoolDataManager;
import nl.renmelix.data.UserManager;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class PoolRankingsState extends SeasonState<List<UserRankingItemDataProvider>> implements Pagination {
    /**
     * Set by didLoadUsers from each reply's has_next flag and reported by hasNext for pagination.
     */
    private boolean  hasNext;
    /**
     * Current user's row; stays null until setMe fills it, and later calls replace it but never
     * clear it.
     */
    public UserRankingItemDataProvider me;

    PoolRankingsState(String cid, String sid) {
        super(cid, sid);
    }

    public PoolRankingsState(Parcel parcel) {
        super(parcel);//reading sid
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    @Override
    public String headerSubTitle() {
        return null;
    }

    public abstract String myId();
    public abstract String uidForUser(Map user);
    /**
     * Subclasses return true to get a current-user row even when no ranking map is available.
     */
    public boolean setMeWhenNoRanking() {
        return false;
    }

    @Override
    public boolean hasNext() {
        return hasNext;
    }

    /**
     * Does nothing without a user profile. Missing score, rank or index in the map become -1 and a
     * missing version becomes 0; e.g. {score: 12} gives score 12, rank -1, index -1, version 0.
     * The identity fields are filled and me is replaced only when a map was given or
     * setMeWhenNoRanking is true.
     */
    public void setMe(Map<String, Object> rankMap) {
        UserRankingItemDataProvider aMe = new UserRankingItemDataProvider();

        UserManager userManager = UserManager.getInstance();
        UserManager.Profile userProfile = userManager.getUserProfile();

        if (userProfile != null) {
            if (rankMap != null) {
                //have valid server result
                Number number = (Number) rankMap.get("score");
                aMe.score = (number == null ? -1 : number.intValue());
                number = (Number) rankMap.get("rank");
                aMe.rank = (number == null ?  -1 : number.intValue());
                number = (Number) rankMap.get("index");
                aMe.index = (number != null ? number.intValue() : -1);
                number = (Number) rankMap.get("v");
                aMe.version = (number == null ? 0 : number.intValue());
            }

            if (rankMap != null || setMeWhenNoRanking()) {//set me if non empty or also to empty if required
                aMe.id = myId();
                aMe.uid = userManager.getUserId();
                aMe.locale = userProfile.getLocale();
                aMe.name = userProfile.getNickname();
                aMe.imageUrl = userProfile.getPictureURL();
                aMe.type = MemberRankingsRecycleAdapter.TYPE_USER_RANKING_ME;
                this.me = aMe;
            }
        }
    }

    @Override
    public List<UserRankingItemDataProvider> getData(Fragment fragment, Object... data) {
        return contentProvider.getData(this, data);
    }

    public static TableRankingsContentProvider<PoolRankingsState> contentProvider = new TableRankingsContentProvider<>();

    /**
     * callback.args supplies the page request: element 0 is the start index as a Number and
     * element 1 the last id as a String, defaulting to 0 and null. If the fragment is no longer
     * active when credentials arrive, the callback is not called.
     */
    @Override
    public void fetch(Fragment fragment, FetchCallBack callback) {
        UserManager.getInstance().getCredentials(new UserManager.CredentialsCallback() {
            @Override
            public void onSuccess(Credentials credentials) {
                if (isFragmentUIActive(fragment)) {

                    Object[] objects = callback.args();
                    int index = ArrayUtils.isEmpty(objects) ? 0 : ((Number) objects[0]).intValue();
                    String lastId = (ArrayUtils.isEmpty(objects) || objects.length <= 1) ? null : (String) objects[1];

                    // For the first page the users load first and the callback runs only after the
                    // own-ranking lookup ends. result is the users call's varargs array, so
                    // forwarding it passes on the users, more-page flag and message unchanged.
                    if (index == 0) {
                        //load users first, then me
                        doLoadUsers(credentials, 0, null, (e, result) -> {
                            // If the fragment became inactive while users were loading, the own
                            // ranking is not requested and the callback is not called.
                            if (isFragmentUIActive(fragment)) {
                                // A failed own-ranking lookup still reports the users outcome;
                                // setMe(null) then adds a no-ranking row only in subclasses that
                                // ask for it.
                                doLoadMe(credentials,
                                        (rankMap) -> {
                                            setMe(rankMap);
                                            callback.onCallback(e, result);
                                        },
                                        (e2) -> {
                                            //even if error we report back user as if no
                                            //ranking yet
                                            setMe(null);
                                            callback.onCallback(e, result);
                                        });
                            }
                        });
                    } else {
                        // Later pages skip the own ranking and hand the caller's callback straight
                        // to doLoadUsers.
                        doLoadUsers(credentials, index, lastId, callback);
                    }
                }
            }

            @Override
            public void onFailure(Exception exception) {
                callback.onCallback(exception);
            }
        });
    }

    /**
     * Returns the index field of the first user, or 0 for a null or empty list or a first user
     * without an index.
     */
    private int firstIndex(List<Map> data) {
        int index = 0;
        if (data != null && data.size() != 0) {
            Number number = (Number) data.get(0).get("index");
            if (number != null) {
                index = number.intValue();
            }
        }
        return (index);
    }

    /**
     * Reports a null error plus users, morePage and the message, using an empty string if the
     * message is absent. A null reply gives a callback with no data. Any thrown exception, such as
     * from casting an unexpected value, goes to the callback as the error.
     */
    void didLoadUsers(Map<String, Object> data, int index, FetchCallBack callback) {
        try {
            if (data != null) {
                List users = null;

                Boolean noIndex = (Boolean) data.get("noindex");
                boolean hasNoIndex = (noIndex == null ? false : noIndex);
                Boolean hnext = (Boolean) data.get("has_next");
                hasNext = (hnext == null ? true : hnext);
                int first = firstIndex((List) data.get("users"));
                boolean morePage = false;

                // Unless the reply sets noindex, a requested index beyond the first returned
                // user's index delivers no users and keeps hasNext from has_next, with true as the
                // default; e.g. index 40 with a first user index of 20 gives an empty list.
                // Otherwise the users are delivered, hasNext defaults to false, and morePage is
                // true only for index 0.
                if (!hasNoIndex && index > first) {
                    users = Collections.emptyList();
                    morePage = false;
                } else {
                    users = (List) data.get("users");
                    users = users == null ? Collections.emptyList() : users;//coerce this if null

                    Boolean hnext0 = (Boolean) data.get("has_next");
                    hasNext = (hnext0 == null ? false : hnext0);
                    morePage = index == 0;
                }
                callback.onCallback(null, users, morePage, StringUtils.defaultString((String) data.get("message")));
            } else {
                callback.onCallback(null);
            }
        } catch (Throwable throwable) {
            callback.onCallback(throwable);
        }
    }

    /**
     * fetch calls this only for the first page, after the users have loaded; either handler leads
     * to setMe and the final callback.
     */
    public abstract void doLoadMe(Credentials credentials,
                             PoolDataManager.Success<Map> success,
                             PoolDataManager.Failure failure);

    /**
     * fetch calls this with index 0 and a null lastId for the first page, and with the caller's
     * values for later pages.
     */
    public abstract void doLoadUsers(Credentials credentials,
                                     int index,
                                     String lastId,
                                     FetchCallBack fetchCallBack);
}
