/*
 * Robolectric tests for managing pools: creating, editing and deleting a pool, member rankings
 * with paging, removing and leaving members, and invitations. Each test first builds server state
 * directly over HTTP: a user is synced, pools are created and joined. It then drives the app's
 * screens and checks both the views and the pool server's own answers. The app helpers sign in,
 * open a pool from the drawer, tap bottom app bar items, swipe rows and build invitation intents,
 * while the pool server helpers post JSON or multipart bodies through LocalServersRunner. Each
 * test uses its own user names.
 */
package nl.renmelix;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.dynamiclinks.internal.DynamicLinkData;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nl.renmelix.adapters.MemberRankingsRecycleAdapter;
import nl.renmelix.data.UserManager;
import nl.renmelix.fragment.PoolMembersRecycleFragment;
import nl.renmelix.state.UserPoolState;
import nl.renmelix.wk2014_base.CreatePoolActivity;
import nl.renmelix.wk2014_base.EditPoolActivity;
import nl.renmelix.wk2014_base.PoolMembersActivity;
import nl.renmelix.wk2014_base.PoolSchemaActivity;
import nl.renmelix.wk2014_base.R;
import nl.renmelix.wk2014_base.SchemaActivity;
import nl.renmelix.wk2014_base.UserPoolSchemaActivity;
import nl.renmelix.wk2014_base.UserProfileActivity;
import nl.renmelix.wk2014_base.WelcomeActivity;

import static nl.renmelix.LocalServersRunner.POOL_SERVER;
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
 * Native graphics make Bitmap decoding and JPEG compression work on real pixels. The tests depend
 * on this for the uploaded image's size and for the 10 by 10 JPEG they post.
 */
@RunWith(LocalServersRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PoolsTest {
    
    @Test
    public void createPoolWithACroppedImageOpensItsMembers() throws Exception {
        PoolSchemaActivity pool = signedInOnPoolTab("pl-create");
        CreatePoolActivity create = open(pool.findViewById(R.id.create_pool_button), pool, CreatePoolActivity.class);
        ((EditText) create.findViewById(R.id.edit_name)).setText("Create Club");
        // Picks and crops an image for the new pool.
        pickAndCropImage(create);
        create.findViewById(R.id.save_button).performClick();

        // Saving starts the pool's members screen and finishes the create screen.
        PoolMembersActivity members = started(create, PoolMembersActivity.class);
        assertTrue(create.isFinishing());
        String image = members.getToolbarImageUri();
        // The toolbar image must point at the pool server's image path. It is then fetched over
        // HTTP to check that the crop came out at 300 by 300.
        assertTrue(image, image.startsWith(POOL_SERVER + "/images/pool/"));
        Bitmap uploaded = BitmapFactory.decodeStream(new URL(image).openStream());
        assertEquals(300, uploaded.getWidth());
        assertEquals(300, uploaded.getHeight());
        waitForRows(members, 1);
        List<String> texts = LocalServersRunner.texts(members);
        assertTrue(texts.toString(), texts.contains("Create Club"));
        // The "(you)" suffix marks the signed-in user's own row.
        assertTrue(texts.toString(), texts.contains("pl-create (you)"));
    }

    @Test
    public void aNameTooShortIsRefusedAndOneTooLongIsCut() throws Exception {
        PoolSchemaActivity pool = signedInOnPoolTab("pl-short");
        CreatePoolActivity create = open(pool.findViewById(R.id.create_pool_button), pool, CreatePoolActivity.class);
        EditText name = create.findViewById(R.id.edit_name);
        // The padded text is 4 characters but only 2 letters. The refusal shows that the spaces
        // are not counted toward the 3-character minimum.
        name.setText(" ab ");
        create.findViewById(R.id.save_button).performClick();
        LocalServersRunner.idle(500);

        assertEquals("At least 3 characters", String.valueOf(((TextInputLayout) create.findViewById(R.id.edit_name_layout)).getError()));
        // A refused name starts no screen and leaves the create screen open.
        assertNull(shadowOf(create).getNextStartedActivity());
        assertFalse(create.isFinishing());

        name.setText("x".repeat(50));
        // 50 characters typed, 40 kept: the field cuts input at 40.
        assertEquals(40, name.getText().length());
    }

    @Test
    public void membersFromTheDrawerShowTheRankingPageByPageWithMyRow() throws Exception {
        String pid = newPool("pl-rank-owner", "Paging Pool");
        // The owner, 22 joiners and the signed-in user make 24 members. That is more than the
        // first page of 20 rows holds.
        for (int i = 1; i <= 22; i++) {
            join(String.format("pl-rank-%02d", i), pid);
        }
        join("pl-rank-me", pid);
        PoolSchemaActivity pool = signedInOnPoolTab("pl-rank-me");

        PoolMembersActivity members = fromDrawer(pool, 0);
        PoolMembersRecycleFragment fragment = waitForRows(members, 20);
        List<String> texts = LocalServersRunner.texts(members);
        assertTrue(texts.toString(), texts.contains("Paging Pool"));
        assertTrue(texts.toString(), texts.contains("pl-rank-01"));
        // The fragment's state names the signed-in user as "me".
        assertEquals("pl-rank-me", fragment.state.me.name);
        BottomAppBar bar = members.findViewById(R.id.bottom_app_bar);
        // A plain member sees both invite and leave.
        assertTrue(bar.getMenu().findItem(R.id.invite).isVisible());
        assertTrue(bar.getMenu().findItem(R.id.leave_pool).isVisible());

        // Scrolling far past the end makes the list load the next page, which brings the count to
        // all 24.
        list(members).scrollBy(0, 100000);
        waitForRows(members, 24);
        MemberRankingsRecycleAdapter adapter = (MemberRankingsRecycleAdapter) fragment.getAdapter();
        // Index 22 holds the user's own row, marked by type 1. The owner follows last at 23.
        assertEquals(22, adapter.getIndexMe());
        assertEquals(1, (int) adapter.getItem(22).type);
        assertEquals("pl-rank-owner", adapter.getItem(23).name);
    }

    @Test
    public void theOwnerRemovesASwipedMemberAfterConfirmingAndAMemberLeaves() throws Exception {
        String mine = newPool("pl-rm-me", "Remove Pool");
        join("pl-rm-ann", mine);
        join("pl-rm-bob", mine);
        String theirs = newPool("pl-rm-owner", "Leave Pool");
        join("pl-rm-me", theirs);
        PoolSchemaActivity pool = signedInOnPoolTab("pl-rm-me");

        PoolMembersActivity members = fromDrawer(pool, 0);
        PoolMembersRecycleFragment fragment = waitForRows(members, 3);
        // The owner is not offered leaving their own pool.
        assertFalse(((BottomAppBar) members.findViewById(R.id.bottom_app_bar)).getMenu().findItem(R.id.leave_pool).isVisible());
        // Row 0 is pl-rm-ann. After the removal below, pl-rm-bob moves up to 0.
        swipeAway(list(members), 0);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancelling keeps all three members and must slide the swiped row back to its place.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        LocalServersRunner.idle(500);
        assertEquals(3, fragment.getAdapter().getItemCount());
        assertEquals(0f, list(members).findViewHolderForAdapterPosition(0).itemView.getTranslationX(), 0f);

        swipeAway(list(members), 0);
        confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming, the test waits for the list to shrink and then checks the server's own
        // member list.
        LocalServersRunner.waitFor("the removal", () -> fragment.getAdapter().getItemCount() == 2);
        assertEquals("pl-rm-bob", fragment.getAdapter().getItem(0).name);
        assertEquals(List.of("pl-rm-bob", "pl-rm-me"), memberNames("pl-rm-me", mine));
        LocalServersRunner.idle(500);
        // Tapping a member opens that member's predictions, titled with their name.
        list(members).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent bobs = shadowOf(members).getNextStartedActivity();
        assertEquals(UserPoolSchemaActivity.class.getName(), bobs.getComponent().getClassName());
        assertEquals("pl-rm-bob", ((UserPoolState) bobs.getParcelableExtra("state")).headerTitle());
        members.finish();

        // The drawer lists pools in the order the user got into them. Here the user's own pool
        // came first, so the joined pool is at index 1.
        PoolMembersActivity theirMembers = fromDrawer(pool, 1);
        waitForRows(theirMembers, 2);
        ((BottomAppBar) theirMembers.findViewById(R.id.bottom_app_bar)).getMenu().performIdentifierAction(R.id.leave_pool, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Leaving confirms, finishes the screen, removes the user on the server and drops the pool
        // from UserManager.
        LocalServersRunner.waitFor("leaving", theirMembers::isFinishing);
        assertEquals(List.of("pl-rm-owner"), memberNames("pl-rm-owner", theirs));
        assertNull(UserManager.getInstance().findMemberPoolWithPid(theirs));
    }

    @Test
    public void theOwnerEditsAndDeletesThePoolAMemberOnlySeesIt() throws Exception {
        String theirs = newPool("pl-edit-owner", "Their Pool");
        join("pl-edit-me", theirs);
        String mine = newPool("pl-edit-me", "Edit Pool");
        PoolSchemaActivity pool = signedInOnPoolTab("pl-edit-me");

        // Here the user joined the other pool before creating their own, so index 0 is the pool
        // they only belong to.
        PoolMembersActivity theirMembers = fromDrawer(pool, 0);
        EditPoolActivity details = fromBottomBar(theirMembers, R.id.pool_details, EditPoolActivity.class);
        // A non-owner gets a read-only details screen without edit or delete.
        assertFalse(details.findViewById(R.id.edit_name).isEnabled());
        assertEquals(View.GONE, details.findViewById(R.id.floating_edit_action_button).getVisibility());
        assertNull(toolbar(details).getMenu().findItem(R.id.delete));
        theirMembers.finish();

        PoolMembersActivity members = fromDrawer(pool, 1);
        Intent editing = bottomBar(members, R.id.pool_details);
        // The edit screen is built from the bottom bar's intent. Because the two activities are
        // built separately, its result is handed to the members screen by hand through
        // receiveResult.
        EditPoolActivity edit = Robolectric.buildActivity(EditPoolActivity.class, editing).setup().get();
        ((EditText) edit.findViewById(R.id.edit_name)).setText("Edited Pool");
        pickAndCropImage(edit);
        edit.findViewById(R.id.save_button).performClick();
        LocalServersRunner.waitFor("the save", edit::isFinishing);
        assertEquals(EditPoolActivity.EDIT_POOL_SAVED, shadowOf(edit).getResultCode());
        shadowOf(members).receiveResult(editing, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertTrue(LocalServersRunner.texts(members).contains("Edited Pool"));
        // The saved image is stored under the pool's pid with a .jpeg suffix.
        assertEquals(POOL_SERVER + "/images/pool/" + mine + ".jpeg", members.getToolbarImageUri());

        Intent deleting = bottomBar(members, R.id.pool_details);
        EditPoolActivity delete = Robolectric.buildActivity(EditPoolActivity.class, deleting).setup().get();
        toolbar(delete).getMenu().performIdentifierAction(R.id.delete, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LocalServersRunner.waitFor("the deletion", delete::isFinishing);
        assertEquals(EditPoolActivity.EDIT_POOL_DELETED, shadowOf(delete).getResultCode());
        shadowOf(members).receiveResult(deleting, shadowOf(delete).getResultCode(), shadowOf(delete).getResultIntent());
        // The deletion result closes the members screen, and the server then answers 404 for the
        // pool.
        assertTrue(members.isFinishing());
        assertEquals(404, poolServer("pl-edit-owner", "/pool/" + mine).getResponseCode());
    }

    @Test
    public void inviteSharesALinkWithThePoolThatOpensTheInvitation() throws Exception {
        String pid = newPool("pl-invite-me", "Invite Pool");
        PoolSchemaActivity pool = signedInOnPoolTab("pl-invite-me");
        PoolMembersActivity members = fromDrawer(pool, 0);

        Intent chooser = bottomBar(members, R.id.invite);
        // Invite wraps an ACTION_SEND intent in a chooser. The subject is the pool name and the
        // text ends in the link.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Invite Pool", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        Uri link = Uri.parse(text.substring(text.indexOf("https://")));
        // The link's base has the query stripped. Its link, apn and amv parameters carry the deep
        // link with the pid, the package and a number that is checked as it stands.
        assertEquals("https://127.0.0.1/link", link.buildUpon().clearQuery().build().toString());
        assertEquals("https://127.0.0.1:8443/pool?pid=" + pid, link.getQueryParameter("link"));
        assertEquals("nl.renmelix.em2012q", link.getQueryParameter("apn"));
        assertEquals("60", link.getQueryParameter("amv"));
        // Resolving a browsable view of the link against the manifest must land on
        // WelcomeActivity.
        Intent view = new Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(WelcomeActivity.class.getName(),
                members.getPackageManager().resolveActivity(view, 0).activityInfo.name);
    }

    @Test
    public void anInvitationShowsWhoInvitesToWhichPoolAndAcceptJoinsIt() throws Exception {
        String pid = newPool("pl-host", "Welcome Pool");
        // An uploaded image lets the invitation show the pool's picture.
        uploadImage("pl-host", pid);

        // The link opens the invitation; close leaves it without joining.
        Intent link = invitation(new Intent(Intent.ACTION_VIEW), pid);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, link).setup().get();
        LocalServersRunner.waitFor("the invitation", () -> welcome.findViewById(R.id.join_button).isShown());
        List<String> texts = LocalServersRunner.texts(welcome);
        assertTrue(texts.toString(), texts.contains("pl-host invites you to join a pool"));
        assertTrue(texts.toString(), texts.contains("Pool: Welcome Pool"));
        assertEquals(POOL_SERVER + "/images/pool/" + pid + ".jpeg", welcome.getToolbarImageUri());
        welcome.findViewById(R.id.icon_close).performClick();
        Intent back = shadowOf(welcome).getNextStartedActivity();
        assertEquals(PoolSchemaActivity.class.getName(), back.getComponent().getClassName());
        // Closing returns to the pool tab without a pid to open, and the pool keeps only its host.
        assertNull(back.getStringExtra("startUpWithPid"));
        assertEquals(List.of("pl-host"), memberNames("pl-host", pid));

        // From the app's start with the link: accept signs in, joins and opens the pool's members.
        Intent start = invitation(new Intent(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())), pid);
        // Started from the launch intent, the app first shows SchemaActivity, which hands the link
        // on to the invitation screen.
        SchemaActivity launcher = Robolectric.buildActivity(SchemaActivity.class, start).setup().get();
        WelcomeActivity accept = started(launcher, WelcomeActivity.class);
        LocalServersRunner.waitFor("the invitation", () -> accept.findViewById(R.id.join_button).isShown());
        // Joining asks for a sign-in. After it, the pool tab opens and then the pool's members,
        // now two of them.
        accept.findViewById(R.id.join_button).performClick();
        LocalServersRunner.signIn(accept, "pl-guest");
        PoolSchemaActivity poolTab = started(accept, PoolSchemaActivity.class);
        PoolMembersActivity members = started(poolTab, PoolMembersActivity.class);
        waitForRows(members, 2);
        assertTrue(LocalServersRunner.texts(members).contains("Welcome Pool"));
        assertEquals(List.of("pl-guest", "pl-host"), memberNames("pl-host", pid));
    }

    //region App steps
    /** Signs in on the pool tab, from the app's start, through its new-pool button. */
    private static PoolSchemaActivity signedInOnPoolTab(String name) throws Exception {
        // Reaches the pool tab signed in by way of the new-pool button.
        PoolSchemaActivity pool = LocalServersRunner.signedInOnPoolTab(name, R.id.create_pool_button);
        // A new user is offered the profile screen first; the user goes back from it.
        Intent profile = shadowOf(pool).peekNextStartedActivity();
        if (profile != null && profile.getComponent().getClassName().equals(UserProfileActivity.class.getName())) {
            shadowOf(pool).getNextStartedActivity();
        }
        return pool;
    }

    /** Opens the user's pool at the index from the pool tab's drawer. */
    private static PoolMembersActivity fromDrawer(PoolSchemaActivity pool, int index) {
        // The drawer's pool items have ids from 1000 up by position and only exist once the user's
        // pools have loaded, so the test waits for the item first.
        LocalServersRunner.waitFor("the drawer's pools", () -> pool.getNavigationView().getMenu().findItem(1000 + index) != null);
        pool.getNavigationView().getMenu().performIdentifierAction(1000 + index, 0);
        return started(pool, PoolMembersActivity.class);
    }

    /** Taps the bottom app bar's item and answers the screen it starts. */
    private static Intent bottomBar(Activity activity, int item) {
        ((BottomAppBar) activity.findViewById(R.id.bottom_app_bar)).getMenu().performIdentifierAction(item, 0);
        // Answers the next started intent, which is null if the tap started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static <A extends Activity> A fromBottomBar(Activity activity, int item, Class<A> screen) {
        Intent intent = bottomBar(activity, item);
        // Fails if the tap started a different screen, and otherwise builds and sets up the one it
        // started.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static Toolbar toolbar(Activity activity) {
        // Lets queued main-thread work run before the toolbar and its menu are read.
        LocalServersRunner.idle(100);
        return activity.findViewById(R.id.toolbar_actionbar);
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(android.R.id.list);
    }

    private static PoolMembersRecycleFragment waitForRows(PoolMembersActivity members, int rows) {
        // The fragment sits in the activity's fragment container. The wait needs both a set
        // adapter and the exact row count, so a page still loading is not mistaken for the result.
        PoolMembersRecycleFragment fragment = (PoolMembersRecycleFragment) members.getSupportFragmentManager().findFragmentById(R.id.activity_fragment);
        LocalServersRunner.waitFor(rows + " rows", () -> fragment.getAdapter() != null && fragment.getAdapter().getItemCount() == rows);
        return fragment;
    }

    /** Drags the row from the right edge to the left edge of the list. */
    private static void swipeAway(RecyclerView list, int position) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float y = row.getTop() + row.getHeight() / 2f;
        // The drag starts 5 px inside the right edge and moves left in 10 steps of (width − 10) /
        // 10, ending 5 px from the left. For a width of 1000: 995, 896 and so on down to 5.
        float x = list.getWidth() - 5f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            x -= (list.getWidth() - 10f) / 10;
            // Events are spaced 16 ms apart, with the up event 176 ms after the down, so the
            // gesture reads as a steady drag.
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 16, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 176, MotionEvent.ACTION_UP, x, y, 0));
        // A full swipe must raise a confirmation dialog before anything is removed.
        LocalServersRunner.waitFor("the confirmation", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * The intent as a tapped invitation link opens the app: the link with the pool in its data and,
     * as Google Play services hands it over, the dynamic link library's own link data, which is what
     * the library reads without Play services (there are none under Robolectric).
     */
    private static Intent invitation(Intent intent, String pid) {
        String deepLink = "https://127.0.0.1:8443/pool?pid=" + pid;
        // The deep link is URL-encoded so its own query with the pid survives as one parameter of
        // the outer link.
        String link = "https://127.0.0.1/link?link=" + Uri.encode(deepLink) + "&apn=nl.renmelix.em2012q";
        intent.setData(Uri.parse(link));
        // The link data carries both links and a click time taken from PHONE_TIME, serialized
        // under the key the dynamic link library reads.
        SafeParcelableSerializer.serializeToIntentExtra(new DynamicLinkData(link, deepLink, 0, LocalServersRunner.PHONE_TIME.toEpochMilli(), null, null),
                intent, "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA");
        return intent;
    }
    //endregion

    //region Pool server
    /** A pool made on the pool server by its owner. */
    private static String newPool(String owner, String name) throws IOException {
        // The owner must be known to the server before creating a pool. The response's pid field
        // names the new pool.
        sync(owner);
        return (String) post(owner, "/api/update/pool/create", "{\"name\":\"" + name + "\"}").get("pid");
    }

    private static void join(String user, String pid) throws IOException {
        sync(user);
        // Joining posts an empty body to the pool's join path after syncing the user.
        post(user, "/api/update/pool/join/" + pid, "");
    }

    private static void sync(String user) throws IOException {
        // Registers the user on the pool server with the same text as both name and nickname.
        post(user, "/api/update/sync/user", "{\"name\":\"" + user + "\",\"nickname\":\"" + user + "\"}");
    }

    private static void uploadImage(String owner, String pid) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The body has one multipart part named "image" holding a 10 by 10 JPEG at quality 90. Its
        // boundary "b" must match the one in the content type, and the body is closed with
        // "--b--".
        body.write("--b\r\nContent-Disposition: form-data; name=\"image\"; filename=\"i.jpeg\"\r\n\r\n".getBytes(StandardCharsets.UTF_8));
        Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, body);
        body.write("\r\n--b--\r\n".getBytes(StandardCharsets.UTF_8));
        postToPoolServer(owner, "/api/uploads/pool/image/" + pid, "multipart/form-data;boundary=b", body.toByteArray());
    }

    /** The pool's members as the pool server ranks them. */
    private static List<String> memberNames(String member, String pid) throws IOException {
        HttpURLConnection connection = poolServer(member, "/pool/members/" + pid + "/2001/0");
        List<String> names = new ArrayList<>();
        try (InputStream in = connection.getInputStream()) {
            // The server's JSON is read into a Map. The nickname of each entry under "users" is
            // collected in the order the server returns it.
            Map<?, ?> page = new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), Map.class);
            for (Object user : (List<?>) page.get("users")) {
                names.add((String) ((Map<?, ?>) user).get("nickname"));
            }
        }
        return names;
    }

    private static Map<?, ?> post(String user, String path, String json) throws IOException {
        // Posts a JSON body as the given user and answers the server's parsed reply.
        return postToPoolServer(user, path, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }
    //endregion
}
