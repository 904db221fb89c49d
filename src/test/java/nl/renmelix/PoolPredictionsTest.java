/*
 * Robolectric tests that drive the app's pool tab against the local servers that
 * LocalServersRunner provides. Each test reaches PoolSchemaActivity from the launcher's bottom
 * navigation, then taps rows, number pickers and buttons. Because server work is asynchronous, the
 * tests poll with waitFor or pause with idle until results show in views or in UserManager. The
 * private helpers at the end find a schedule row by its home team label, read its scores, turn its
 * pickers and pick started screens out of the shadow activity's queue. One test rewrites a
 * schedule file in the fresh cloud folder and calls freshCloud again in finally.
 */
package nl.renmelix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Parcelable;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.auth0.android.authentication.storage.SecureCredentialsManager;
import com.auth0.android.authentication.storage.SharedPreferencesStorage;
import com.auth0.android.lock.LockActivity;
import com.auth0.android.result.Credentials;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import nl.renmelix.adapters.ItemDataProvider;
import nl.renmelix.adapters.MatchItemDataProvider;
import nl.renmelix.adapters.PoolSchemaRecycleAdapter;
import nl.renmelix.data.UserManager;
import nl.renmelix.wk2014_base.MatchRecycleActivity;
import nl.renmelix.wk2014_base.PoolInfoActivity;
import nl.renmelix.wk2014_base.PoolSchemaActivity;
import nl.renmelix.wk2014_base.R;
import nl.renmelix.wk2014_base.UserProfileActivity;

import static nl.renmelix.LocalServersRunner.idle;
import static nl.renmelix.LocalServersRunner.texts;
import static nl.renmelix.LocalServersRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The pool tab against the local pool server: signing in, entering and saving predictions,
 * switching the pool season and reading the pool rules.
 */
@RunWith(LocalServersRunner.class)
public class PoolPredictionsTest {

    @Test
    public void signingInFromThePoolTabLeadsANewUserToCreateTheProfile() throws Exception {
        PoolSchemaActivity pool = openPoolTab();

        signIn(pool, "Anna Pool");

        // next() drains started intents until it meets UserProfileActivity. The isNew flag of the
        // editable profile shows that the server held no profile yet for the freshly signed-in
        // user.
        Intent profile = next(pool, UserProfileActivity.class);
        assertTrue(((UserManager.EditableProfile) profile.getParcelableExtra("editableState")).isNew());
        assertNotNull(UserManager.getInstance().getUserId());
        // Header view 0 of the drawer is where the signed-in user's name appears.
        View header = pool.getNavigationView().getHeaderView(0);
        assertEquals("Anna Pool", ((TextView) header.findViewById(R.id.label)).getText().toString());
    }

    @Test
    public void anEmptyNameIsRefusedAndCancellingLeavesTheAppSignedOut() throws Exception {
        PoolSchemaActivity pool = openPoolTab();
        drawerButton(pool).performClick();
        // While signed out, the drawer button starts the sign-in screen instead of opening the
        // drawer. The test builds that screen from the queued intent so its form can be clicked.
        Activity screen = Robolectric.buildActivity(LockActivity.class, shadowOf(pool).getNextStartedActivity()).setup().get();

        // The buttons are reached by their child position in the form, so reordering the sign-in
        // layout breaks these clicks.
        ViewGroup form = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        form.getChildAt(1).performClick(); // "Sign in" with no name
        // An empty name is refused and the screen stays open.
        assertFalse(screen.isFinishing());
        form.getChildAt(2).performClick(); // "Close"
        // Lets the close run before the screen's finishing state is checked.
        idle(200);

        assertTrue(screen.isFinishing());
        assertFalse(UserManager.getInstance().hasValidCredentials());
        assertNull(UserManager.getInstance().getUserProfile());
        // No credentials were stored, so a second tap again leads to sign-in.
        drawerButton(pool).performClick();
        assertEquals(LockActivity.class.getName(), shadowOf(pool).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void predictionsAreSavedAndFetchedAgainAfterARestart() throws Exception {
        PoolSchemaActivity pool = openPoolTab();
        signIn(pool, "Ben Predict");

        // The first tap opens the row's pickers. idle gives the row time to rebind before pick()
        // looks up a picker inside it.
        row(pool, "Italy").performClick();
        idle(500);
        pick(pool, "Italy", R.id.numberPicker1, 2);
        pick(pool, "Italy", R.id.numberPicker2, 2);
        // A 2-2 score is a draw, so winT2 marks the second team as the one going through.
        row(pool, "Italy").findViewById(R.id.winT2).performClick();
        pool.findViewById(R.id.save_button).performClick();
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(pool.findViewById(R.id.bottom_sheet));
        // The bottom sheet hides once the save completes, so its hidden state marks the end of the
        // save.
        waitFor("the saved predictions", () -> sheet.getState() == BottomSheetBehavior.STATE_HIDDEN);

        // After the restart, the scores can only appear again if the app fetches them back from
        // the server.
        LocalServersRunner.newProcess();
        PoolSchemaActivity restarted = openPoolTab();
        waitFor("the predictions from the server", () -> "2".contentEquals(score(restarted, "Italy", R.id.stand1)));
        assertEquals("2", score(restarted, "Italy", R.id.stand2));
        TextView stand2 = row(restarted, "Italy").findViewById(R.id.stand2);
        // getCompoundDrawables returns left, top, right and bottom in that order. Index 2 is the
        // right-hand marker next to the second team's score.
        assertNotNull("the winner Spain is marked", stand2.getCompoundDrawables()[2]);
    }

    @Test
    public void aKnockoutDrawNeedsAWinnerCancelDropsEditsAndAClosedMatchOpensItsDetails() throws Exception {
        PoolSchemaActivity pool = openPoolTab();

        row(pool, "Italy").performClick();
        idle(500);
        // Closing the row again without picking leaves 0-0, a draw, which is what the knockout
        // check flags with the error icon.
        row(pool, "Italy").performClick();
        idle(500);
        assertEquals("0", score(pool, "Italy", R.id.stand1));
        row(pool, "Italy").findViewById(R.id.error_icon).performClick();
        Dialog hint = ShadowDialog.getLatestDialog();
        assertEquals("You predicted a draw in a knockout match. Choose the team that goes through.",
                ((TextView) hint.findViewById(android.R.id.message)).getText().toString());
        hint.dismiss();

        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(pool.findViewById(R.id.bottom_sheet));
        // The unsaved edit keeps the sheet open. Cancel must both drop the score back to "-" and
        // hide the sheet.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        pool.findViewById(R.id.cancel_button).performClick();
        idle(500);
        assertEquals("-", score(pool, "Italy", R.id.stand1));
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet.getState());

        RecyclerView list = pool.findViewById(android.R.id.list);
        // row() searches only the attached children, so the list is scrolled to the top to bring
        // the earlier, already played match into view.
        list.scrollToPosition(0);
        idle(200);
        row(pool, "Netherlands").performClick();
        // A closed match opens its details instead of pickers. The intent carries every match plus
        // the index of the tapped one.
        Intent details = next(pool, MatchRecycleActivity.class);
        List<MatchItemDataProvider> matches = details.getParcelableArrayListExtra("states");
        assertEquals("mid_2001", matches.get(details.getIntExtra("selectedIndex", -1)).matchId);
    }

    @Test
    public void matchesOfTwoRoundsOnOneDayAllShowUnderThatDay() throws Exception {
        // Moving this match's date from the 24th to the 27th puts two rounds on one day. The
        // list's tail must then be one date header followed by both matches.
        Path schema = LocalServersRunner.freshCloud().toPath().resolve("schemadata/sid_2001_schema/diff#latest.json");
        Files.writeString(schema, Files.readString(schema).replace("\"datum\":\"2027-03-24\"", "\"datum\":\"2027-03-27\""));
        try {
            List<Object> items = new ArrayList<>();
            for (ItemDataProvider item : LocalServersRunner.items(openPoolTab().findViewById(android.R.id.list))) {
                // Match items become their ids and other items become their class names, so the
                // header shows up as its class name.
                items.add(item instanceof MatchItemDataProvider ? ((MatchItemDataProvider) item).matchId : item.getClass().getSimpleName());
            }
            assertEquals(List.of("DateHeaderItemDataProvider", "mid_2017", "mid_2018"), items.subList(items.size() - 3, items.size()));
        } finally {
            LocalServersRunner.freshCloud();
        }
    }

    @Test
    public void anEditedRowScrolledAwayAndBackKeepsItsPickersAndItsPredictionParcels() throws Exception {
        PoolSchemaActivity pool = openPoolTab();
        row(pool, "Italy").performClick();
        idle(500);
        pick(pool, "Italy", R.id.numberPicker1, 3);
        RecyclerView list = pool.findViewById(android.R.id.list);
        list.scrollToPosition(0);
        idle(200);
        // Scrolling to the top and then far down detaches and rebinds Italy's row. The picked 3
        // must survive the rebinding.
        list.scrollBy(0, 100000);
        idle(200);
        assertEquals(3, ((NumberPicker) row(pool, "Italy").findViewById(R.id.numberPicker1)).getValue());
        pick(pool, "Italy", R.id.numberPicker2, 1);

        // Only Italy was edited, so the first updated prediction is the one just set.
        PoolSchemaRecycleAdapter.MatchPrediction edited = ((PoolSchemaRecycleAdapter) list.getAdapter()).getUpdatedPredictions().iterator().next();
        assertEquals(Integer.valueOf(1), edited.getPredictionT2());
        // throughParcel writes the prediction out through the CREATOR and reads it back. Equality
        // shows that both scores survive parcelling.
        assertEquals(edited, LocalServersRunner.throughParcel((Parcelable) edited, PoolSchemaRecycleAdapter.PredictionItemDataProvider.CREATOR));
    }

    @Test
    public void aCallTheServerRefusesShowsItsMessage() throws Exception {
        PoolSchemaActivity pool = openPoolTab();
        signIn(pool, "Cara Refused");
        // The sign-in no longer holds: the stored token carries no user
        new SecureCredentialsManager(pool, null, new SharedPreferencesStorage(pool)).saveCredentials(new Credentials("local-auth:"));

        row(pool, "Italy").performClick();
        idle(500);
        pick(pool, "Italy", R.id.numberPicker1, 1);
        pool.findViewById(R.id.save_button).performClick();

        // With a token carrying no user, the save is refused, and the server's message must reach
        // the screen.
        waitFor("the refusal", () -> texts(pool).contains("Missing or invalid access token"));
    }

    @Test
    public void theDrawerSwitchesThePoolSeason() throws Exception {
        PoolSchemaActivity pool = openPoolTab();
        signIn(pool, "Dirk Seasons");

        drawerButton(pool).performClick();
        NavigationView drawer = pool.getNavigationView();
        // Tapping the seasons view swaps the drawer menu to the seasons. The item with id 1 must
        // be visible before it is chosen.
        drawer.getHeaderView(0).findViewById(R.id.seasons_view).performClick();
        Menu menu = drawer.getMenu();
        assertTrue(menu.findItem(1).isVisible());
        menu.performIdentifierAction(1, 0);

        // A team only the other league has marks that its schedule has loaded. The toolbar
        // subtitle then shows the league and the season.
        waitFor("the league's schedule", () -> texts(pool).contains("Zwolle Harbour"));
        assertEquals("Lowland Lg  ∙  2026/2027", ((Toolbar) pool.findViewById(R.id.toolbar_actionbar)).getSubtitle().toString());
    }

    @Test
    public void thePoolRulesComeFromTheLocalHost() throws Exception {
        PoolSchemaActivity pool = openPoolTab();

        shadowOf(pool).clickMenuItem(R.id.menu_info);
        Activity info = Robolectric.buildActivity(PoolInfoActivity.class, next(pool, PoolInfoActivity.class)).setup().get();

        // The rules load asynchronously, so the test waits for one line and then checks another.
        waitFor("the rules", () -> texts(info).toString().contains("An exact score earns 3 points."));
        assertTrue(texts(info).toString().contains("The right outcome (win/draw/loss) earns 1 point."));
    }

    /** The pool tab, reached from the launcher through the bottom navigation, its schedule shown. */
    private static PoolSchemaActivity openPoolTab() throws Exception {
        // Every call starts a new launcher. Seeing "Italy" on screen is the signal that the
        // schedule has loaded, which the row lookups depend on.
        Activity launcher = LocalServersRunner.startLauncher();
        BottomNavigationView navigation = launcher.findViewById(R.id.bottom_navigation);
        navigation.setSelectedItemId(R.id.action_pool);
        PoolSchemaActivity pool = Robolectric.buildActivity(PoolSchemaActivity.class, next(launcher, PoolSchemaActivity.class)).setup().get();
        waitFor("the pool schedule", () -> texts(pool).contains("Italy"));
        return pool;
    }

    /** Signs in from the header image on the sign-in screen the app opens. */
    private static void signIn(PoolSchemaActivity pool, String name) {
        // The header image starts the sign-in screen, which LocalServersRunner.signIn then fills
        // in.
        pool.findViewById(R.id.header_image).performClick();
        LocalServersRunner.signIn(pool, name);
        // The user id is only set once the server knows the user. The extra idle lets the screens
        // it starts get queued.
        waitFor("the profile", () -> UserManager.getInstance().getUserId() != null);
        idle(500);
    }

    /** The next screen of that class the activity started. */
    private static Intent next(Activity from, Class<? extends Activity> screen) {
        // getNextStartedActivity removes each intent it returns, so unmatched intents before the
        // match are lost. An empty queue fails the test.
        for (Intent intent; (intent = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (intent.getComponent().getClassName().equals(screen.getName())) {
                return intent;
            }
        }
        throw new AssertionError(screen.getSimpleName() + " was not started");
    }

    /**
     * The drawer toggle is the toolbar's ImageButton child, taken as the first one found.
     */
    private static View drawerButton(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar_actionbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no drawer button");
    }

    /** The schedule row of the match whose home team is team1. */
    private static View row(Activity activity, String team1) {
        // Rows that are not attached to the list are not searched. The failure message lists the
        // visible texts to show what was on screen.
        RecyclerView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.label);
            if (label != null && team1.contentEquals(label.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row for " + team1 + " in " + texts(activity));
    }

    private static CharSequence score(Activity activity, String team1, int standId) {
        return ((TextView) row(activity, team1).findViewById(standId)).getText();
    }

    /** Turns a number picker of the row to value as a swipe does, telling its listener. */
    private static void pick(Activity activity, String team1, int pickerId, int value) {
        // NumberPicker.setValue does not notify its listener. The internal method with notify set
        // to true does, so the row records the prediction as it would after a swipe.
        ReflectionHelpers.callInstanceMethod(row(activity, team1).findViewById(pickerId), "setValueInternal",
                ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true));
        idle(200);
    }
}
