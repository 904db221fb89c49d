/*
 * Drives the pool rankings, a member's predictions and the user profile screen against the local
 * pool server. player creates a server user through the sync endpoint and posts its predictions
 * for consecutive match ids from 2001, so each test builds the ranking it needs before signing in
 * on the pool tab. Screens are then opened by clicking their views with the runner's open helper.
 * Assertions read adapter items and fragment state directly. drawn captures the text the
 * RecyclerView paints, its footer included, by intercepting Canvas.drawText. The profile tests
 * cover saving, refusing a short nickname, logging out, signing in again and deleting the account,
 * and they confirm the deletion through the server's HTTP status codes.
 */
package nl.renmelix;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.auth0.android.authentication.storage.SecureCredentialsManager;
import com.auth0.android.authentication.storage.SharedPreferencesStorage;
import com.auth0.android.result.Credentials;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.renmelix.adapters.MemberRankingsRecycleAdapter;
import nl.renmelix.adapters.UserRankingItemDataProvider;
import nl.renmelix.data.UserManager;
import nl.renmelix.fragment.PoolRankingsRecycleFragment;
import nl.renmelix.state.UserRankingsState;
import nl.renmelix.wk2014_base.PoolSchemaActivity;
import nl.renmelix.wk2014_base.R;
import nl.renmelix.wk2014_base.UserPoolSchemaActivity;
import nl.renmelix.wk2014_base.UserProfileActivity;
import nl.renmelix.wk2014_base.UserRankingsActivity;

import static nl.renmelix.LocalServersRunner.open;
import static nl.renmelix.LocalServersRunner.pickAndCropImage;
import static nl.renmelix.LocalServersRunner.poolServer;
import static nl.renmelix.LocalServersRunner.postToPoolServer;
import static nl.renmelix.LocalServersRunner.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode renders views with real drawing, which drawn relies on to see the text the
 * list paints.
 */
@RunWith(LocalServersRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RankingsProfileTest {

    /** The finished games of the pool season (sid_2001), mid_2001 on: predicting these scores all points. */
    private static final String[] RESULTS = {"1-1", "3-1", "1-2", "1-1", "2-2", "1-1", "1-3", "1-2", "2-2", "2-1", "1-2", "2-3", "1-2", "1-1", "2-0", "1-1"};

    @Test
    public void overallRankingPagesKeepsMyRankAndRefreshes() throws Exception {
        // Twenty-two players each predict the 1-1 draw of mid_2001 exactly, so all of them score;
        // with 20 rows per page this pushes the zero-point player below the first page.
        for (int i = 1; i <= 22; i++) {
            player(String.format("rk-%02d", i), "1-1");
        }
        // 0-5 for a 1-1 draw gets neither the score nor the outcome right, so rk-me scores
        // nothing.
        player("rk-me", "0-5");
        PoolSchemaActivity pool = signedInOnPoolTab("rk-me");

        UserRankingsActivity rankings = open(pool.findViewById(R.id.rankings_button), pool, UserRankingsActivity.class);
        PoolRankingsRecycleFragment<?> fragment = fragment(rankings);
        MemberRankingsRecycleAdapter adapter = (MemberRankingsRecycleAdapter) fragment.getAdapter();
        // A page holds 20 rows; the first page counts as loaded once exactly 20 are there.
        LocalServersRunner.waitFor("the first page", () -> adapter.getItemCount() == 20);
        assertTrue(LocalServersRunner.texts(rankings).containsAll(List.of("Overall ranking", "1.", adapter.getItem(0).name)));
        // My 0 points put me past the first page: my own rank is kept at the bottom.
        UserRankingItemDataProvider me = fragment.state.me;
        // The rank is zero-based, since the list shows rank + 1 with a dot. With 22 scoring
        // players ahead, rk-me's rank is at least 22.
        assertTrue(me.rank >= 22);
        assertEquals("rk-me", me.name);
        // -1 means my row is not among the loaded items, so the state's me entry feeds the footer
        // instead.
        assertEquals(-1, adapter.getIndexMe());

        RecyclerView list = fragment.getView().findViewById(android.R.id.list);
        // While my row is off the loaded pages, the footer shows my rank; for example, rank 22 is
        // drawn as "23.".
        assertTrue(drawn(list).contains((me.rank + 1) + "."));
        // Each very large scroll reaches the end of the list and asks for the next page. The wait
        // on the item count keeps the loop from scrolling again before that page arrives, and
        // hasNext fails the test if the pages run out before my row appears.
        while (adapter.getIndexMe() < 0) {
            assertTrue(fragment.state.hasNext());
            int count = adapter.getItemCount();
            list.scrollBy(0, 100000);
            LocalServersRunner.waitFor("the next page", () -> adapter.getItemCount() > count);
        }
        UserRankingItemDataProvider mine = adapter.getItem(adapter.getIndexMe());
        assertEquals(me.rank, mine.rank);
        // Once my row is loaded, the index kept in the state matches its adapter position.
        assertEquals(me.index, adapter.getIndexMe());

        // rk-00 predicts every result exactly, for 48 points, and should take first place.
        player("rk-00", RESULTS);
        // The refresh reloads from the first page; the callback fails the test on any error it
        // reports.
        rankings.onRefresh(true, error -> assertNull(error));
        LocalServersRunner.waitFor("the refreshed first page", () -> "rk-00".equals(adapter.getItem(0).name));
        // The refresh drops the pages loaded by scrolling and leaves a single page of 20 rows.
        assertEquals(20, adapter.getItemCount());
        assertEquals(48, adapter.getItem(0).score);
        // rk-00 went ahead of me: the footer shows my new rank.
        assertEquals(me.rank + 1, fragment.state.me.rank);
        assertTrue(drawn(list).contains((me.rank + 2) + "."));
    }

    @Test
    public void aRankingRowShowsThatMembersPredictions() throws Exception {
        // pm-other predicts 1-1 for mid_2001 and 2-0 for mid_2002; pm-me predicts nothing.
        player("pm-other", "1-1", "2-0");
        player("pm-me");
        PoolSchemaActivity pool = signedInOnPoolTab("pm-me");
        UserRankingsActivity rankings = open(pool.findViewById(R.id.rankings_button), pool, UserRankingsActivity.class);
        PoolRankingsRecycleFragment<?> fragment = fragment(rankings);
        RecyclerView list = fragment.getView().findViewById(android.R.id.list);
        // A one-element array lets the lambda write the found position; it stays -1 until the row
        // is loaded.
        int[] row = {-1};
        // Each poll scans every loaded item, so a match appearing on a later poll is still found.
        LocalServersRunner.waitFor("pm-other's row", () -> {
            for (int i = 0; i < fragment.getAdapter().getItemCount(); i++) {
                if ("pm-other".equals(fragment.getAdapter().getItem(i).name)) {
                    row[0] = i;
                }
            }
            return row[0] >= 0;
        });
        UserRankingItemDataProvider other = fragment.getAdapter().getItem(row[0]);
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so the
        // test scrolls the row into view and idles to let the layout run.
        list.scrollToPosition(row[0]);
        LocalServersRunner.idle(100);

        // Clicking the member's row opens that member's predictions.
        UserPoolSchemaActivity predictions = open(list.findViewHolderForAdapterPosition(row[0]).itemView, rankings, UserPoolSchemaActivity.class);
        // The games arrive from the server; "FINAL" shows once they are listed.
        LocalServersRunner.waitFor("the predictions", () -> LocalServersRunner.texts(predictions).contains("FINAL"));
        RecyclerView games = predictions.getSupportFragmentManager().findFragmentById(R.id.activity_fragment).getView().findViewById(android.R.id.list);
        // Scrolls back to the top so the header and the first games are laid out before their
        // texts are read.
        games.scrollToPosition(0);
        LocalServersRunner.idle(100);
        List<String> texts = LocalServersRunner.texts(predictions);
        // The header reads name, then competition, one-based rank and points. The 4 points sum the
        // two games checked below.
        assertEquals(List.of("pm-other", "Nations Cup · " + (other.rank + 1) + ". · 4 points"), texts.subList(0, 2));
        // Predicted 1-1 for the 1-1 draw (3 points) and 2-0 for the 3-1 win (1 point)
        assertTrue(texts.toString(), Collections.indexOfSubList(texts, List.of("Netherlands", "1", "1", "Germany", "1", "-", "1", "FT", "points", "3")) >= 0);
        // indexOfSubList needs these texts contiguous and in this order: home team, predicted
        // goals, away team, the result split around "-", the status, and the points label with its
        // value.
        assertTrue(texts.toString(), Collections.indexOfSubList(texts, List.of("Belgium", "2", "0", "Denmark", "3", "-", "1", "FT", "points", "1")) >= 0);
    }

    @Test
    public void aFirstSignInCreatesTheProfileWithNicknameCountryAndImage() throws Exception {
        PoolSchemaActivity pool = signedInOnPoolTab("pf-new");
        // A first sign-in starts the profile screen without any click, so the test takes it from
        // the activities the pool screen started.
        UserProfileActivity profile = started(pool, UserProfileActivity.class);
        assertTrue(LocalServersRunner.texts(profile).contains("pf-new"));

        ((EditText) profile.findViewById(R.id.edit_name)).setText("Pf Renamed");
        ((EditText) profile.findViewById(R.id.edit_country)).setText("Germany");
        // Picks and crops an image, so the save also uploads a picture.
        pickAndCropImage(profile);
        profile.findViewById(R.id.save_button).performClick();
        // The screen finishes only after the save completes; polling isFinishing waits for that.
        LocalServersRunner.waitFor("the save", profile::isFinishing);

        assertEquals(UserProfileActivity.USER_PROFILE_UPDATED, shadowOf(profile).getResultCode());
        // The profile is read after a new process, so the values below must have been stored, not
        // just held in memory.
        LocalServersRunner.newProcess();
        UserManager.Profile saved = UserManager.getInstance().getUserProfile();
        assertEquals("Pf Renamed", saved.getNickname());
        // The country is entered as a name and saved as its two-letter code: "Germany" becomes
        // "DE".
        assertEquals("DE", saved.getLocale());
        // The picture URL is built from the user's id under the local server's user image path.
        assertEquals("https://127.0.0.1:8444/images/user/" + saved.getId() + ".jpeg", saved.getPictureURL());
    }

    @Test
    public void aTooShortNicknameIsRefused() throws Exception {
        PoolSchemaActivity pool = signedInOnPoolTab("pf-short");
        started(pool, UserProfileActivity.class); // the first sign-in's profile screen, left alone
        // The profile opened from the header image is the one edited; the screen started by the
        // first sign-in stays untouched.
        UserProfileActivity profile = open(pool.findViewById(R.id.header_image), pool, UserProfileActivity.class);
        ((EditText) profile.findViewById(R.id.edit_name)).setText(" ab ");
        // " ab " is four characters with its spaces, yet it is refused, so the check counts it
        // without the spaces as two, under the minimum of three.
        profile.findViewById(R.id.save_button).performClick();
        // Idling gives any save time to run, so the unchanged nickname checked below shows that
        // nothing was sent.
        LocalServersRunner.idle(500);

        assertEquals("At least 3 characters", String.valueOf(((TextInputLayout) profile.findViewById(R.id.edit_name_layout)).getError()));
        assertFalse(profile.isFinishing());
        // The stored nickname is still the one from sign-in.
        assertEquals("pf-short", UserManager.getInstance().getUserProfile().getNickname());
    }

    @Test
    public void theProfileLogsOutAndDeletesTheAccount() throws Exception {
        // The prediction gives the user a ranking entry, which the status checks below fetch.
        player("ld-user", "1-1");
        PoolSchemaActivity pool = signedInOnPoolTab("ld-user");
        // The id is kept to check that signing in again returns the same account and to address
        // its ranking after deletion.
        String uid = UserManager.getInstance().getUserId();
        UserProfileActivity profile = open(pool.findViewById(R.id.header_image), pool, UserProfileActivity.class);
        shadowOf(profile).clickMenuItem(R.id.logout);
        LocalServersRunner.waitFor("the log-out", profile::isFinishing);
        // Robolectric does not deliver activity results by itself; receiveResult hands the
        // profile's result to the pool screen as onActivityResult would.
        shadowOf(pool).receiveResult(profile.getIntent(), shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
        assertFalse(UserManager.getInstance().hasValidCredentials());
        assertNull(UserManager.getInstance().getUserId());

        // Clicking rankings while signed out brings up the sign-in again.
        pool.findViewById(R.id.rankings_button).performClick();
        LocalServersRunner.signIn(pool, "ld-user");
        LocalServersRunner.waitFor("the sign-in", () -> uid.equals(UserManager.getInstance().getUserId()));
        profile = open(pool.findViewById(R.id.header_image), pool, UserProfileActivity.class);
        shadowOf(profile).clickMenuItem(R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LocalServersRunner.waitFor("the confirmation", profile::isFinishing);
        // Between the confirmation and the pool screen receiving the result, the user's ranking
        // still exists: 200.
        assertEquals(200, get("ld-user", "/pool/user/ranking/2001/" + uid));
        shadowOf(pool).receiveResult(profile.getIntent(), shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
        // The deletion completes only after the result reaches the pool screen; the server then
        // answers 404 for the ranking.
        LocalServersRunner.waitFor("the deletion", () -> !UserManager.getInstance().hasValidCredentials());
        assertEquals(404, get("ld-user", "/pool/user/ranking/2001/" + uid));
    }

    @Test
    public void theRankingLoadsForASignedInUserWithoutProfile() throws Exception {
        // A stored sign-in whose profile was never synced: myId() is null on the ranking's own start.
        player("np-user", "1-1");
        Context context = RuntimeEnvironment.getApplication();
        // Stores credentials directly in the Auth0 storage, skipping the app's sign-in, so no
        // profile is ever fetched.
        new SecureCredentialsManager(context, null, new SharedPreferencesStorage(context)).saveCredentials(new Credentials("local-auth:np-user"));
        // Opens the ranking for cid_200 and sid_2001 directly from its state extra, without
        // passing through the pool tab.
        Intent intent = new Intent(context, UserRankingsActivity.class).putExtra("state", new UserRankingsState("cid_200", "sid_2001"));
        UserRankingsActivity rankings = Robolectric.buildActivity(UserRankingsActivity.class, intent).setup().get();
        PoolRankingsRecycleFragment<?> fragment = fragment(rankings);

        LocalServersRunner.waitFor("the first page", () -> fragment.getAdapter().getItemCount() > 0);
        // Without a user id the state has no own entry, yet the page still loads.
        assertNull(fragment.state.me);
    }

    /**
     * Each screen hosts its list fragment in the activity_fragment container.
     */
    private static PoolRankingsRecycleFragment<?> fragment(UserRankingsActivity rankings) {
        return (PoolRankingsRecycleFragment<?>) rankings.getSupportFragmentManager().findFragmentById(R.id.activity_fragment);
    }

    /** The texts the list draws, its footer with my rank among them. */
    private static List<String> drawn(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        // The Canvas subclass records every drawText call while other drawing goes to a bitmap of
        // the list's size. The list must already be laid out, since createBitmap rejects a zero
        // width or height.
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
                // Only the start to end slice is drawn, so only that part is recorded.
                texts.add(text.subSequence(start, end).toString());
            }
        });
        return texts;
    }

    /**
     * Returns the HTTP status of a GET made as the named user.
     */
    private static int get(String name, String path) throws IOException {
        return poolServer(name, path).getResponseCode();
    }

    private static void post(String name, String path, String json) throws IOException {
        postToPoolServer(name, path, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static PoolSchemaActivity signedInOnPoolTab(String name) throws Exception {
        return LocalServersRunner.signedInOnPoolTab(name, R.id.rankings_button);
    }

    /** A pool server user with the given predictions for the pool season's games, mid_2001 on. */
    private static void player(String name, String... scores) throws IOException {
        // The JSON is built by string concatenation, so names must not contain quotes or
        // backslashes.
        post(name, "/api/update/sync/user", "{\"name\":\"" + name + "\",\"nickname\":\"" + name + "\"}");
        StringBuilder matches = new StringBuilder();
        for (int i = 0; i < scores.length; i++) {
            // Each "a-b" score is split into its two goal counts and posted for match id 2001 + i;
            // for example, the third score goes to "2003".
            String[] goals = scores[i].split("-");
            matches.append(i == 0 ? "" : ",").append(String.format("{\"match_id\":\"%d\",\"t1\":%s,\"t2\":%s}", 2001 + i, goals[0], goals[1]));
        }
        // Competition 200 and season 2001 are the ids the pool season uses elsewhere as cid_200
        // and sid_2001.
        post(name, "/api/update/predictions/update", "{\"competition_id\":\"200\",\"season_id\":\"2001\",\"matches\":[" + matches + "]}");
    }
}
