/*
 * Drives module 3's forum account fragment through the main screen. It checks the rows of the
 * account and forum cards, the background colour, the action-bar menu, and the screens that rows
 * start. Each test sets the server's forum flags or stores credentials before open(), which
 * launches the app, chooses drawer row 2 and waits until the fragment's loadTask reports finished.
 * Sign-in, sign-up and sign-out go through the real screens and dialogs, and after sign-out the
 * old session is tried against the server.
 */
package com.wellaren;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.ladybug.News.Sky.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.data.forum.ForumAccountData;
import com.wellaren.forum.ForumAccountFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;

public class ForumAccountTest extends AppTestBase {
    /**
     * Card rows as rows() reads them: the header title first, then each row label; when signed in,
     * the header is the user name.
     */
    private static final java.util.List<String> SIGNED_OUT = asList("Account", "Sign in", "Sign up");
    private static final java.util.List<String> SIGNED_IN = asList("alice", "Messages", "Conversations", "Profile", "Sign out");
    /**
     * Set by open(), or by hand in the separate-host test; loaded() polls whichever fragment is
     * current.
     */
    private MainActivity activity;
    private ForumAccountFragment fragment;

    /**
     * Every wait here reads the field named loadTask, so renaming that field in the fragment
     * breaks all of these tests.
     */
    private void open() throws Exception {
        activity = startApp();
        fragment = (ForumAccountFragment) choose(activity, 2);
        waitFor(this::loaded);
    }

    /**
     * The task is read anew on each poll, because a refresh or a result can put a new task into
     * the field.
     */
    private boolean loaded() throws Exception {
        return finished(fragment, "loadTask");
    }

    private View accountCard() {
        return activity.findViewById(R.id.card_account);
    }

    private View forumCard() {
        return activity.findViewById(R.id.card_forum);
    }

    /**
     * Module 3's account record; credentials are stored per account through the session manager.
     */
    private ForumAccountData account() {
        return app.forumRepository.getAccount(3);
    }

    private void storeCredentials(String username, String password) {
        app.sessionManager.setUsername(account(), username);
        app.sessionManager.setPassword(account(), password);
    }

    /**
     * The server's live JSON, read on each request, so flags put here before open() change what
     * the fragment loads; flag values are the strings "0" and "1".
     */
    private JSONObject flags() throws Exception {
        return server.data.getJSONObject("forum");
    }

    /**
     * The cast assumes the fragment root's background is a ColorDrawable and fails otherwise.
     */
    private int background() {
        return ((ColorDrawable) fragment.getView().getBackground()).getColor();
    }

    /**
     * Takes the next start recorded for the application and checks its target class and a module
     * extra of 3; each call consumes one intent, so calls must follow the order of the starts.
     */
    private Intent started(Class<?> screen) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(3, intent.getLongExtra("ARG_MODULE_ID", 0));
        return intent;
    }

    @Test
    public void signedOutShowsSignInSignUpAndStatisticsInLightLayout() throws Exception {
        open();
        assertEquals(SIGNED_OUT, rows(accountCard()));
        assertEquals(asList("Forum", "Statistics"), rows(forumCard()));
        // The default theme gives the light background colour.
        assertEquals(0xFFFAFAFA, background());
    }

    @Test
    public void signedInShowsUserRowsAvatarAndDarkLayout() throws Exception {
        // The theme and the credentials must be in place before open(), since the fragment reads
        // them when it loads.
        app.themeManager.theme.PrimaryBgColor = "DARK";
        storeCredentials("alice", "wonderland");
        open();
        assertEquals(SIGNED_IN, rows(accountCard()));
        assertEquals(asList("Forum", "People", "Statistics"), rows(forumCard()));
        assertEquals(0xFF303030, background());
        ImageView avatar = accountCard().findViewById(R.id.card_header_ico);
        // The avatar arrives separately from the card rows, so the test waits until it has become
        // a bitmap 64 pixels wide.
        waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 64);
    }

    @Test
    public void signedOutRowsFollowSignUpAndPeopleFlags() throws Exception {
        // With sign-up off, the Sign up row disappears; with people on, People appears between
        // Forum and Statistics even while signed out.
        flags().put("signUpFlag", "0").put("peopleFlag", "1");
        open();
        assertEquals(asList("Account", "Sign in"), rows(accountCard()));
        assertEquals(asList("Forum", "People", "Statistics"), rows(forumCard()));
    }

    @Test
    public void signedInRowsFollowMessageConversationAndAvailableFlags() throws Exception {
        // With messages and conversations off, their rows go, and with availableFlag off, People
        // is missing from the forum card even though the user is signed in.
        flags().put("messageFlag", "0").put("conversationFlag", "0").put("availableFlag", "0");
        storeCredentials("alice", "wonderland");
        open();
        assertEquals(asList("alice", "Profile", "Sign out"), rows(accountCard()));
        assertEquals(asList("Forum", "Statistics"), rows(forumCard()));
    }

    @Test
    public void serverDownLeavesSignInAndStatisticsRows() throws Exception {
        storeCredentials("alice", "wonderland");
        // With the server stopped, the load fails: stored credentials still give signed-out rows,
        // without Sign up and without People.
        server.stop();
        open();
        assertEquals(asList("Account", "Sign in"), rows(accountCard()));
        assertEquals(asList("Forum", "Statistics"), rows(forumCard()));
    }

    @Test
    public void refreshReloadsCardsAndStartsNoSecondLoadWhileOneRuns() throws Exception {
        open();
        storeCredentials("alice", "wonderland");
        // The first refresh starts a load that sees the credentials stored after open(); the
        // second click comes while that load runs and must leave the same task object in loadTask.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        Object running = task(fragment, "loadTask");
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        assertSame(running, task(fragment, "loadTask"));
        waitFor(this::loaded);
        assertEquals(SIGNED_IN, rows(accountCard()));
    }

    @Test
    public void searchSubmitsQueryToSearchScreen() throws Exception {
        // Once strictStarts is on, a start from the application context without a new-task flag
        // throws, so the search start must be made correctly for this test to pass.
        strictStarts();
        open();
        choose(activity, 2);
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertTrue(menu.findItem(R.id.menu_search).isVisible());
        assertEquals(R.drawable.ic_search_white_24dp, shadowOf(menu.findItem(R.id.menu_search).getIcon()).getCreatedFromResId());
        assertEquals(R.drawable.ic_refresh_white_24dp, shadowOf(menu.findItem(R.id.menu_refresh).getIcon()).getCreatedFromResId());
        ((SearchView) menu.findItem(R.id.menu_search).getActionView()).setQuery("rain", true);
        assertEquals("rain", started(ForumSearchActivity.class).getStringExtra("ARG_SEARCH_QUERY"));
    }

    @Test
    public void searchShowsOnlyWhenAllowedOrSignedInWithIconsByContrast() throws Exception {
        // searchFlag 0 hides search while signed out; the action-bar colour has black as its
        // contrast colour (see RulesTest), so the icons must be the black variants.
        flags().put("searchFlag", "0");
        app.themeManager.theme.ActionBarBgColor = "#FFEB3B";
        open();
        choose(activity, 2);
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search).isVisible());
        storeCredentials("alice", "wonderland");
        // Choosing row 2 again gives the fragment now shown, whose own load is awaited before the
        // menu is rebuilt by a further choose and read.
        fragment = (ForumAccountFragment) choose(activity, 2);
        waitFor(this::loaded);
        choose(activity, 2);
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertTrue(menu.findItem(R.id.menu_search).isVisible());
        assertEquals(R.drawable.ic_search_black_24dp, shadowOf(menu.findItem(R.id.menu_search).getIcon()).getCreatedFromResId());
        assertEquals(R.drawable.ic_refresh_black_24dp, shadowOf(menu.findItem(R.id.menu_refresh).getIcon()).getCreatedFromResId());
    }

    /**
     * Clicking Sign in starts the sign-in screen for a result with request code 3. The test builds
     * that screen from the recorded intent, fills in the form and signs in, then delivers
     * RESULT_OK to the main activity itself, because the sign-in screen was built separately.
     */
    private void signInThroughScreen(String password) throws Exception {
        open();
        clickRow(accountCard(), "Sign in");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3, started.requestCode);
        assertEquals(ForumSignInActivity.class.getName(), started.intent.getComponent().getClassName());
        ForumSignInActivity signIn = Robolectric.buildActivity(ForumSignInActivity.class, started.intent).setup().get();
        ((EditText) signIn.findViewById(R.id.username)).setText("alice");
        ((EditText) signIn.findViewById(R.id.password)).setText(password);
        signIn.findViewById(R.id.sign_in).performClick();
        // The screen finishes with RESULT_OK for a wrong password as well; the outcome shows only
        // in the rows of the reload that follows.
        assertTrue(signIn.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        shadowOf(activity).callOnActivityResult(3, Activity.RESULT_OK, null);
        waitFor(this::loaded);
    }

    @Test
    public void signInWithRightPasswordShowsSignedInRows() throws Exception {
        signInThroughScreen("wonderland");
        assertEquals(SIGNED_IN, rows(accountCard()));
    }

    @Test
    public void signInWithWrongPasswordStaysSignedOut() throws Exception {
        signInThroughScreen("nope");
        assertEquals(SIGNED_OUT, rows(accountCard()));
    }

    @Test
    public void signUpRowOpensSignUpScreenForResult() throws Exception {
        open();
        clickRow(accountCard(), "Sign up");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Sign up is started for a result with request code 7; only the start and its module extra
        // are checked.
        assertEquals(7, started.requestCode);
        assertEquals(ForumSignUpActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(3, started.intent.getLongExtra("ARG_MODULE_ID", 0));
    }

    @Test
    public void rowsOpenTheirScreens() throws Exception {
        strictStarts();
        storeCredentials("alice", "wonderland");
        open();
        clickRow(accountCard(), "Messages");
        started(ForumMessageActivity.class);
        clickRow(accountCard(), "Conversations");
        started(ForumConversationActivity.class);
        clickRow(accountCard(), "Profile");
        // Profile carries the user name and the server's user id, both as strings.
        Intent profile = started(ForumProfileActivity.class);
        assertEquals("alice", profile.getStringExtra("ARG_USER_NAME"));
        assertEquals("1", profile.getStringExtra("ARG_USER_ID"));
        clickRow(forumCard(), "People");
        started(ForumPeopleActivity.class);
        clickRow(forumCard(), "Statistics");
        started(ForumStatisticsActivity.class);
    }

    @Test
    public void signOutAsksThenEndsTheSession() throws Exception {
        storeCredentials("alice", "wonderland");
        open();
        // The cookie and the token are kept before sign-out, so the server can later be asked
        // whether they still work.
        String cookie = app.forumRepository.sessionCookies;
        String token = app.forumRepository.sessionToken;
        clickRow(accountCard(), "Sign out");
        // The negative button cancels, so the session and the stored user name must survive.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(account().isSignedIn());
        assertEquals("alice", app.sessionManager.getUsername(account()));

        clickRow(accountCard(), "Sign out");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Sign-out completes in the background; the cleared token is the signal to wait for.
        waitFor(() -> app.forumRepository.sessionToken == null);
        assertNull(account().user);
        assertNull(app.sessionManager.getPassword(account()));
        assertNull(app.forumRepository.sessionCookies);
        // The old cookie and token, sent straight to the server's user endpoint, must be refused
        // with 403, which shows the session also ended on the server.
        HttpURLConnection connection = (HttpURLConnection) new URL(app.dataManager.getModule(3).url + "/api/user").openConnection();
        connection.setRequestProperty("Cookie", cookie);
        connection.setRequestProperty("X-Forum-Token", token);
        assertEquals(403, connection.getResponseCode());
        waitFor(() -> rows(accountCard()).equals(SIGNED_OUT));

        // A later refresh must not bring the session back.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        waitFor(this::loaded);
        assertEquals(SIGNED_OUT, rows(accountCard()));
    }

    @Test
    public void signOutInAnotherScreenEndsTheSessionAndReloads() throws Exception {
        storeCredentials("alice", "wonderland");
        // A plain AppCompatActivity hosts the fragment, so sign-out is checked away from
        // MainActivity; the fragment gets its module only from the ARG_MODULE_ID argument.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        fragment = new ForumAccountFragment();
        Bundle args = new Bundle();
        args.putLong("ARG_MODULE_ID", 3);
        fragment.setArguments(args);
        // commitNow runs the transaction at once, so the fragment's view and its load task exist
        // before the wait starts.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        waitFor(this::loaded);
        View card = host.findViewById(R.id.card_account);
        clickRow(card, "Sign out");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows(card).equals(SIGNED_OUT));
        assertNull(app.forumRepository.sessionToken);
    }

    @Test
    public void resultWithRequestCode111ReloadsCards() throws Exception {
        open();
        storeCredentials("alice", "wonderland");
        // Calling onActivityResult directly with request code 111 and no data must start a fresh
        // load, which picks up the credentials stored after open().
        fragment.onActivityResult(111, Activity.RESULT_OK, null);
        waitFor(this::loaded);
        assertEquals(SIGNED_IN, rows(accountCard()));
    }
}
