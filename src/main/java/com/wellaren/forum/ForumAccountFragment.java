/*
 * Shows one forum module's account screen as two list cards. The account card offers sign-in and
 * sign-up to guests, and messages, conversations, profile and sign-out to signed-in users. The
 * forum card offers people and statistics. After the activity is created, the fragment reads the
 * module id, takes the account from the repository, hides both card views and starts
 * ForumLoadTask. That task fills in missing forum info and user data off the main thread, then
 * builds fresh cards, shows them and fades out the progress bar. The options menu adds a search
 * view that opens a search activity, plus a refresh item. Confirmed sign-out clears the user and
 * stored credentials, then SignOutTask ends the session and reloads the cards.
 */
package com.wellaren.forum;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSettingsActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.forum.ForumAccountData;
import com.wellaren.web.BaseFragment;
import com.wellaren.helper.ColorUtils;
import com.wellaren.helper.ErrorLogger;
import com.wellaren.manager.ForumRepository;
import com.wellaren.util.AsyncLoadTask;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.ladybug.News.Sky.R;

import it.gmariotti.cardslib.library.prototypes.a_2;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

public final class ForumAccountFragment extends BaseFragment implements SearchView.OnCloseListener, SearchView.OnQueryTextListener {

    /**
     * Application object cast in onCreate. It holds the theme, forum repository and session
     * manager used by every other method, so it must be set before onCreateView reads the theme.
     */
    protected ApplicationContext appContext;
    /**
     * Account for moduleId, fetched once in onActivityCreated. The menu, both cards and the click
     * handlers read its signed-in state, flags and user, and the sign-out handler nulls its user.
     */
    private ForumAccountData account;
    /**
     * Both card views come from the activity's view tree and stay hidden until
     * ForumLoadTask.onLoaded gives them a card.
     */
    private CardViewNative accountCard;
    private CardViewNative forumCard;
    /**
     * Most recent load task. The refresh item checks its status so that a second load is not
     * started while this one is unfinished.
     */
    private ForumLoadTask loadTask;
    private SearchView searchView;
    /**
     * Assigned in onCreateOptionsMenu; onQueryTextSubmit collapses it after launching a search.
     */
    protected MenuItem searchItem = null;
    /**
     * Module id from the ARG_MODULE_ID argument. It is passed to every repository call and as the
     * ARG_MODULE_ID extra of every activity launched from here.
     */
    protected long moduleId;


    private void getArgs() {
        // Bundle.getLong returns 0 when the key is absent, so a fragment created without this
        // argument looks up module 0.
        moduleId = getArguments().getLong("ARG_MODULE_ID");
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);

        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = null;
        // Only the exact string "DARK" selects the dark layout; any other value, including other
        // casing, gets the light one.
        if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK")) {
            view = inflater.inflate(R.layout.forum_account_dark, null);
        } else {
            view = inflater.inflate(R.layout.forum_account_light, null);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must run before getAccount so the lookup uses the argument's id rather than the field's
        // default of 0.
        getArgs();
        account = appContext.forumRepository.getAccount(moduleId);

        // Looked up through the activity's hierarchy, not this fragment's own view, so the ids
        // must be unique on the whole screen.
        accountCard = (CardViewNative) getActivity().findViewById(R.id.card_account);
        // Hidden here so no empty or stale card shows before the first load completes.
        accountCard.setVisibility(View.GONE);
        forumCard = (CardViewNative) getActivity().findViewById(R.id.card_forum);
        forumCard.setVisibility(View.GONE);
        loadTask = new ForumLoadTask();
        // Executed on every activity creation, so a recreated fragment always reloads.
        loadTask.execute();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_browse_option_menu, menu);

        try {
            // Any exception in this block is logged, and the menu stays as inflated. Examples are
            // a null account or a missing menu item.
            MenuItem actionItem = menu.findItem(R.id.menu_refresh);
            searchItem = menu.findItem(R.id.menu_search);

            // Search is shown only when the account enables search or is signed in, and only under
            // MainActivity. Otherwise the item is hidden and the refresh icon keeps its menu
            // default.
            if ((account.isSearchEnabled() || account.isSignedIn()) && getActivity() instanceof MainActivity) {
                searchItem.setVisible(true);
                searchView = (SearchView) searchItem.getActionView();

                try {
                    searchView.setIconifiedByDefault(true);
                    searchView.setQueryHint(getString(R.string.search_hint));


                    // When the search service is unavailable, no searchable info is set, but the
                    // listeners below are still attached.
                    SearchManager searchManager = (SearchManager) this.appContext
                            .getSystemService(Context.SEARCH_SERVICE);

                    if (null != searchManager) {
                        // Searchable info is keyed on the host activity's component, so it depends
                        // on that activity's search configuration.
                        SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                        searchView.setSearchableInfo(info);
                    }

                    searchView.setOnQueryTextListener(this);
                    searchView.setOnCloseListener(this);
                } catch (Exception ex) {
                    // A failure here is only logged, so the icon theming below still runs.
                    ErrorLogger.log(ex);
                }

                // parseColor throws on a malformed colour string; the outer catch logs it and both
                // icons keep their menu defaults. A white contrast colour selects white icons, any
                // other value black.
                if (ColorUtils.getContrastColor(Color.parseColor(appContext.themeManager.theme.ActionBarBgColor)) == Color.WHITE) {
                    actionItem.setIcon(R.drawable.ic_refresh_white_24dp);
                    searchItem.setIcon(R.drawable.ic_search_white_24dp);
                } else {
                    actionItem.setIcon(R.drawable.ic_refresh_black_24dp);
                    searchItem.setIcon(R.drawable.ic_search_black_24dp);
                }
            } else {
                searchItem.setVisible(false);
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_refresh:
            // Refresh starts a new load only when none exists or the previous one reports
            // FINISHED. Pressing it while a load runs does nothing.
            if (loadTask == null || loadTask.status == AsyncLoadTask.TaskStatus.FINISHED) {
                loadTask = new ForumLoadTask();
                loadTask.execute();
            }
            break;
        }
        // Delegates to super for every item, including refresh, so other handlers still see the
        // selection.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 111 triggers a reload here; other results pass through untouched.
        if (requestCode == 111) {
            loadTask = new ForumLoadTask();
            loadTask.execute();
        }
    }

    /* Search */
    @Override
    public boolean onClose() {

        // Returning false keeps the SearchView's default close behaviour of clearing the query and
        // iconifying.
        return false;
    }


    @Override
    public boolean onQueryTextChange(String query) {
        // Returning false leaves typing to the SearchView's default handling, with no live
        // filtering.
        return false;
    }


    @Override
    public boolean onQueryTextSubmit(String query) {
        // The activity is started with the application context as the Intent's context, but
        // launched through the host activity.
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        getActivity().startActivity(intent);
        searchItem.collapseActionView();
        // Returning true marks the submit as handled, so the SearchView does not launch its own
        // search intent.
        return true;
    }



    /**
     * Hides the progress bar once its fade-out ends. Otherwise the bar would show again after the
     * animation, because the animation never changes visibility. Start and repeat need no action.
     */
    final class ProgressAnimationListener implements Animation.AnimationListener {

        private ProgressBar progressBar;

        public ProgressAnimationListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }


        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);

        }


        @Override
        public void onAnimationRepeat(Animation animation) {

        }


        @Override
        public void onAnimationStart(Animation animation) {

        }

    }


    /**
     * Account card, rebuilt from scratch on every load, so its rows always match the account state
     * at build time.
     */
    public final class AccountCard extends a_2 {
        /**
         * Replaced with a new list on each c call, never appended to.
         */
        private List<a_2.c> items;

        public AccountCard(Context context) {
            super(context);
        }


        @Override
        protected it.gmariotti.cardslib.library.a.i a() {
            // The header title is the user's name when signed in with a non-empty name, and the
            // avatar URL is copied too. Otherwise the title is the generic account string and
            // iconUrl stays null, which makes the header show a default avatar.
            AccountHeader header = new AccountHeader(m());
            String title;
            // TextUtils.isEmpty treats both null and "" as empty, so a signed-in user without a
            // name still gets the generic title.
            if (account.isSignedIn() && !TextUtils.isEmpty(account.user.name)) {
                title = account.user.name;
                header.iconUrl = account.user.avatarUrl;
            } else {
                title = getString(R.string.account);
            }
            header.a(title);
            return header;
        }

        @Override
        protected void b() {
            a(false);
        }


        @Override
        protected List<a_2.c> c() {
            // Rows are added in a fixed order. Guests see sign-in, then sign-up. Signed-in users
            // see messages, conversations, profile and sign-out. For example, a signed-in user who
            // may message but not converse gets three rows: messages, profile and sign out.
            items = new ArrayList<a_2.c>();

            if (!account.isSignedIn()) {
                AccountItem item = new AccountItem(this);
                item.title = getString(R.string.sign_in);
                item.action = "SIGNIN";
                item.iconRes = R.drawable.ic_person_grey600_18dp;

                items.add(item);
            }

            // Sign-up appears only for guests, and only when forum info loaded and its signUpFlag
            // is exactly "1". A null forumInfo or flag hides it without throwing.
            if (!account.isSignedIn() && account.forumInfo != null && account.forumInfo.signUpFlag != null
                    && account.forumInfo.signUpFlag.equals("1")) {
                AccountItem item = new AccountItem(this);
                item.title = getString(R.string.sign_up);
                item.action = "SIGNUP";
                item.iconRes = R.drawable.ic_person_grey600_18dp;

                items.add(item);
            }

            if (account.isSignedIn() && account.canMessage()) {
                AccountItem item = new AccountItem(this);
                item.title = getString(R.string.messages);
                item.action = "MESSAGE";
                item.iconRes = R.drawable.ic_message_grey600_18dp;

                items.add(item);
            }

            if (account.isSignedIn() && account.canConverse()) {
                AccountItem item = new AccountItem(this);
                item.title = getString(R.string.conversations);
                item.action = "CONVERSATION";
                item.iconRes = R.drawable.ic_message_grey600_18dp;

                items.add(item);
            }

            if (account.isSignedIn()) {
                AccountItem item = new AccountItem(this);
                item.title = getString(R.string.profile);
                item.action = "PROFILE";
                item.iconRes = R.drawable.ic_account_circle_grey600_48dp;

                items.add(item);
            }

            if (account.isSignedIn()) {
                AccountItem item = new AccountItem(this);
                item.title = getString(R.string.sign_out);
                item.action = "SIGNOUT";
                item.iconRes = R.drawable.ic_person_grey600_18dp;

                items.add(item);
            }


            return items;
        }


        @Override
        public View a(a_2.c cardItem, View convertView) {
            // Binds one row by label, value and icon. The cast below holds because c adds only
            // AccountItem instances.
            TextView row_name = (TextView) convertView.findViewById(R.id.row_label);
            TextView row_summary = (TextView) convertView.findViewById(R.id.row_value);
            ImageView row_icon = (ImageView) convertView.findViewById(R.id.icon);
            AccountItem item = (AccountItem) cardItem;

            row_name.setText(item.title);
            row_summary.setText(item.value);
            row_icon.setImageResource(item.iconRes);
            // Every icon gets the same fixed ARGB tint (alpha 200, RGB 60,178,239) in both themes.
            row_icon.setColorFilter(Color.argb(200, 60, 178, 239));

            return convertView;
        }


        @Override
        public int d() {
            // Row layout follows the same exact "DARK" test as the fragment layout.
            if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK")) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }


        /**
         * Header that shows an avatar and a theme-coloured title. A null or empty iconUrl selects
         * a bundled default avatar matching the theme.
         */
        public final class AccountHeader extends it.gmariotti.cardslib.library.a.i {
            public String iconUrl;

            public AccountHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }


            @Override
            public void a(View view) {
                // The icon and title views are each null-checked, so a layout lacking either still
                // binds the other.
                if (view != null) {
                    SimpleDraweeView headerIcon = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                    if (headerIcon != null) {
                        try {
                            // With no URL, the theme picks a drawable resource turned into a URI.
                            // Otherwise the avatar URL is parsed and requested. Each branch builds
                            // a fresh controller and passes in the view's current one.
                            if (TextUtils.isEmpty(iconUrl)) {
                                if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK")) {
                                    Uri uri = com.facebook.common.util.e.a(R.drawable.default_avatar_dark);
                                    com.facebook.drawee.c.b_2 builder = com.facebook.drawee.a.a.a_2.a()
                                            .a(ImageRequestBuilder.a(uri).a());
                                    builder.d = false;
                                    headerIcon.setController(builder.a(headerIcon.getController()).c());
                                } else {
                                    Uri uri = com.facebook.common.util.e.a(R.drawable.default_avatar_light);
                                    com.facebook.drawee.c.b_2 builder = com.facebook.drawee.a.a.a_2.a()
                                            .a(ImageRequestBuilder.a(uri).a());
                                    builder.d = false;
                                    headerIcon.setController(builder.a(headerIcon.getController()).c());
                                }
                            } else {
                                com.facebook.drawee.c.b_2 builder = com.facebook.drawee.a.a.a_2.a()
                                        .a(ImageRequestBuilder.a(Uri.parse(iconUrl)).a());
                                builder.d = false;
                                headerIcon.setController(builder.a(headerIcon.getController()).c());
                            }
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }
                    }
                    TextView title = (TextView) view.findViewById(R.id.card_header_title);
                    if (title != null) {
                        title.setText(A);

                        // Title colour comes from theme resources, using the same "DARK" check as
                        // the rest of the screen.
                        if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK")) {
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }

        /**
         * Row data plus its click handler. The action string decides which screen a tap opens.
         */
        public final class AccountItem extends a_2.a_3 {

            public String title;
            public String action;
            public String value;
            public int iconRes;

            public AccountItem(it.gmariotti.cardslib.library.a.b_2 card) {
                super(card);

                // Each item installs its own listener when constructed. The listener compares the
                // action with fixed strings, and an action matching no branch does nothing on tap.
                this.a(new a_2.d() {
                    @Override
                    public void a(a_2.c clickedItem) {
                        AccountItem item = (AccountItem) clickedItem;
                        if (item.action.equals("MESSAGE")) {
                            Intent intent = new Intent(appContext, ForumMessageActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(intent);
                        } else if (item.action.equals("CONVERSATION")) {
                            Intent intent = new Intent(appContext, ForumConversationActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(intent);
                        } else if (item.action.equals("SETTINGS")) {
                            Intent intent = new Intent(appContext, ForumSettingsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(intent);
                        } else if (item.action.equals("PEOPLE")) {
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(intent);
                        } else if (item.action.equals("PROFILE")) {
                            // Signed-in state is checked again at tap time, because the card was
                            // built earlier and the account may have changed since.
                            if (account.isSignedIn()) {
                                Intent intent = new Intent(appContext, ForumProfileActivity.class);
                                intent.putExtra("ARG_MODULE_ID", moduleId);
                                intent.putExtra("ARG_USER_NAME", account.user.name);
                                intent.putExtra("ARG_USER_ID", account.user.id);
                                getActivity().startActivity(intent);
                            }
                        } else if (item.action.equals("SIGNIN")) {
                            Intent intent = new Intent(appContext, ForumSignInActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            // Sign-in and sign-up are started for a result through the host
                            // activity, with request codes 3 and 7.
                            getActivity().startActivityForResult(intent, 3);
                        } else if (item.action.equals("SIGNUP")) {
                            Intent intent = new Intent(appContext, ForumSignUpActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivityForResult(intent, 7);
                        } else if (item.action.equals("SIGNOUT")) {
                            // Sign-out asks for confirmation first; No only dismisses the dialog.
                            new AlertDialog.Builder(getActivity())
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage(getString(R.string.sign_out_prompt))
                                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The user and stored credentials are cleared before
                                            // the background sign-out. The next load then finds no
                                            // user, and with no repository credentials it copies
                                            // these null values into the repository before loading
                                            // the user.
                                            account.user = null;
                                            appContext.sessionManager.setUsername(account, null);
                                            appContext.sessionManager.setPassword(account, null);
                                            SignOutTask signOutTask = new SignOutTask();
                                            signOutTask.execute();

                                            // The drawer is refreshed at once, only when hosted by
                                            // MainActivity. The cards refresh later, when
                                            // SignOutTask finishes.
                                            if (getActivity() instanceof MainActivity) {
                                                ((MainActivity) getActivity()).refreshDrawer();
                                            }
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.no), null).show();
                        }
                    }
                });
            }
        }
    }


    /**
     * Card of forum-wide entries, also rebuilt on every load.
     */
    public final class ForumInfoCard extends a_2 {
        private List<a_2.c> items;

        public ForumInfoCard(Context context) {
            super(context);
        }


        @Override
        protected it.gmariotti.cardslib.library.a.i a() {
            // The title is always the generic forum string. No icon URL is assigned, so
            // ForumInfoHeader hides its icon.
            ForumInfoHeader header = new ForumInfoHeader(m());
            String title = getString(R.string.forum);
            header.a(title);
            return header;
        }

        @Override
        protected void b() {
            a(false);
        }


        @Override
        protected List<a_2.c> c() {
            items = new ArrayList<a_2.c>();


            // People needs loaded forum info and a forum not reported unavailable. It also needs
            // either a peopleFlag of "1" or a signed-in user. For example, a guest with peopleFlag
            // "0" sees only statistics, and so does a signed-in user whose forum is unavailable.
            boolean hasUserlistPermission = false;
            if (account.forumInfo != null && !account.isForumUnavailable() && ((account.forumInfo.peopleFlag != null && account.forumInfo.peopleFlag.equals("1")) || account.isSignedIn())) {
                hasUserlistPermission = true;
            }


            if (hasUserlistPermission) {
                ForumInfoItem item = new ForumInfoItem(this);
                item.title = getString(R.string.people);
                item.action = "PEOPLE";
                item.iconRes = R.drawable.ic_group_grey600_48dp;

                items.add(item);
            }

            // Statistics is added unconditionally, so this card always has at least one row.
            ForumInfoItem item = new ForumInfoItem(this);
            item.title = getString(R.string.statistics);
            item.action = "STATISTICS";
            item.iconRes = R.drawable.ic_view_list_grey600_18dp;

            items.add(item);

            return items;
        }


        @Override
        public View a(a_2.c cardItem, View convertView) {
            TextView row_name = (TextView) convertView.findViewById(R.id.row_label);
            TextView row_summary = (TextView) convertView.findViewById(R.id.row_value);
            ImageView row_icon = (ImageView) convertView.findViewById(R.id.icon);
            ForumInfoItem item = (ForumInfoItem) cardItem;

            row_name.setText(item.title);
            // The cast below holds because c adds only ForumInfoItem instances.
            row_summary.setText(item.value);
            row_icon.setImageResource(item.iconRes);
            row_icon.setColorFilter(Color.argb(200, 60, 178, 239));

            return convertView;
        }


        @Override
        public int d() {
            if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK")) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }


        public final class ForumInfoHeader extends it.gmariotti.cardslib.library.a.i {
            public String iconUrl;

            public ForumInfoHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }


            @Override
            public void a(View view) {
                if (view != null) {
                    SimpleDraweeView headerIcon = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                    if (headerIcon != null) {
                        // Unlike AccountHeader, there is no default image; an empty or null URL
                        // hides the icon view.
                        if (TextUtils.isEmpty(iconUrl)) {
                            headerIcon.setVisibility(View.GONE);
                        } else {
                            try {
                                com.facebook.drawee.c.b_2 builder = com.facebook.drawee.a.a.a_2.a()
                                        .a(ImageRequestBuilder.a(Uri.parse(iconUrl)).a());
                                builder.d = false;
                                headerIcon.setController(builder.a(headerIcon.getController()).c());
                            } catch (Exception ex) {
                                ErrorLogger.log(ex);
                            }
                        }
                    }
                    TextView title = (TextView) view.findViewById(R.id.card_header_title);
                    if (title != null) {
                        title.setText(A);

                        if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK")) {
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }

        public final class ForumInfoItem extends a_2.a_3 {

            public String title;
            public String action;
            public String value;
            public int iconRes;

            public ForumInfoItem(it.gmariotti.cardslib.library.a.b_2 card) {
                super(card);

                // Only STATISTICS and PEOPLE are handled; any other action is ignored on tap.
                this.a(new a_2.d() {
                    @Override
                    public void a(a_2.c clickedItem) {
                        ForumInfoItem item = (ForumInfoItem) clickedItem;
                        if (item.action.equals("STATISTICS")) {
                            Intent intent = new Intent(appContext, ForumStatisticsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(intent);
                        } else if (item.action.equals("PEOPLE")) {
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(intent);
                        }
                    }
                });
            }
        }
    }

    /**
     * Reloads account data and rebuilds both cards. onStart shows the progress bar,
     * loadInBackground fills in missing data, and onLoaded swaps in new cards and fades the bar
     * out.
     */
    private final class ForumLoadTask extends AsyncLoadTask {

        @Override
        protected void onStart() {
            try {
                // If the view or progress bar is missing, the resulting exception is logged and
                // the load still proceeds.
                ProgressBar progress = (ProgressBar)getView().findViewById(R.id.progress);
                progress.setVisibility(View.VISIBLE);
            } catch(Exception ex) {
                ErrorLogger.log(ex);
            }
        }


        @Override
        protected Object loadInBackground() {
            // The Boolean from loadAccount is not inspected by onLoaded. The cards are rebuilt
            // from whatever state the account holds, even after a failed load.
            return loadAccount();
        }


        @Override
        protected void onLoaded(Object result) {
            // Skips all UI work when the fragment is no longer attached, because the card builders
            // need getString and getActivity.
            if (isAdded() == false)
                return;

            AccountCard accountCard = new AccountCard(appContext);
            accountCard.A();
            // On the first load the view has no card, so setCard attaches one. Later loads pass
            // the new card through the view's a call instead.
            if (ForumAccountFragment.this.accountCard.getCard() == null) {
                ForumAccountFragment.this.accountCard.setCard(accountCard);
            } else {
                ForumAccountFragment.this.accountCard.a(accountCard);
            }
            ForumAccountFragment.this.accountCard.setVisibility(View.VISIBLE);

            ForumInfoCard forumCard = new ForumInfoCard(appContext);
            forumCard.A();
            if (ForumAccountFragment.this.forumCard.getCard() == null) {
                ForumAccountFragment.this.forumCard.setCard(forumCard);
            } else {
                ForumAccountFragment.this.forumCard.a(forumCard);
            }
            ForumAccountFragment.this.forumCard.setVisibility(View.VISIBLE);

            try
            {
                // The bar fades out with fade_out_fast, and ProgressAnimationListener then sets it
                // GONE.
                if (getView() != null) {
                    ProgressBar progress = (ProgressBar)ForumAccountFragment.this.getView().findViewById(R.id.progress);
                    Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                    fadeOutAnimation.setAnimationListener(new ProgressAnimationListener(progress));
                    progress.startAnimation(fadeOutAnimation);
                }
            }
            catch(Exception ex)
            {
                ErrorLogger.log(ex);
            }
        }


        @Override
        protected void onFinish() {
        }


        /**
         * Fetches forum info only when missing, then the user only when missing. Before the user
         * load, stored credentials are copied into the repository if it has none. Returns true on
         * success, and false after logging any exception.
         */
        private Boolean loadAccount() {

            try {
                if (account.forumInfo == null) {
                    appContext.forumRepository.loadForumInfo(moduleId);
                }

                if (account.user == null) {
                    // After a sign-out both stored values are null, so null credentials are saved
                    // before loadUser.
                    if (appContext.forumRepository.hasCredentials() == false) {
                        String username = appContext.sessionManager.getUsername(account);
                        String password = appContext.sessionManager.getPassword(account);
                        appContext.forumRepository.saveCredentials(username, password);
                    }
                    appContext.forumRepository.loadUser(moduleId);
                }



                return true;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return false;
            }

        }
    }

    /**
     * Runs the repository sign-out for this module, then drops the repository's session cookies
     * and token, and reloads both cards.
     */
    private final class SignOutTask extends AsyncLoadTask {

        /**
         * Holds the boolean returned by the repository's signOut for this module.
         */
        private boolean loaded;

        @Override
        protected void onStart() {

        }


        @Override
        protected Object loadInBackground() {

            // Cookies and token are cleared after signOut returns, whatever its result, so the
            // next loadUser does not send the old session.
            loaded = appContext.forumRepository.signOut(moduleId);

            ForumRepository repository = appContext.forumRepository;
            repository.sessionCookies = null;
            repository.sessionToken = null;

            return null;
        }


        @Override
        protected void onLoaded(Object result) {

            try {
                // The isAdded check is itself guarded; when detached or on failure, no reload is
                // started.
                if (isAdded() == false)
                    return;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return;
            }

            // This reload rebuilds both cards for the signed-out account, because account.user is
            // now null.
            loadTask = new ForumLoadTask();
            loadTask.execute();
        }


        @Override
        protected void onFinish() {

        }
    }

}
