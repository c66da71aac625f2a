/*
 * Opens the forum statistics screen for module 3 with an intent extra and checks the statistics
 * card. The checks cover row labels, values with grouped digits, shortening of long values with a
 * toast that shows the whole value, the empty view on refused, empty or failed loads, and reloads
 * from the menu and from a result with code 111. open() waits on the fragment's statisticsTask
 * field, so each check runs after a load has finished.
 */
package com.wellaren.forum;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ladybug.News.Sky.R;
import com.wellaren.AppTestBase;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.model.StatisticsItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class ForumStatisticsTest extends AppTestBase {
    private ForumStatisticsActivity activity;
    private ForumStatisticsFragment fragment;

    private void open() throws Exception {
        // The module id goes in as a long, the type in which the other tests read it back.
        Intent intent = new Intent(app, ForumStatisticsActivity.class).putExtra("ARG_MODULE_ID", 3L);
        activity = Robolectric.buildActivity(ForumStatisticsActivity.class, intent).setup().get();
        fragment = (ForumStatisticsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        waitFor(() -> finished(fragment, "statisticsTask"));
    }

    private View card() {
        return activity.findViewById(R.id.card_statistics_stats);
    }

    private List<String> values() {
        List<String> values = new ArrayList<String>();
        // The loop starts at child 1 because child 0 is the card header, which has no value.
        for (int i = 1; i < ((ViewGroup) card()).getChildCount(); i++) {
            values.add(((TextView) ((ViewGroup) card()).getChildAt(i).findViewById(R.id.row_value)).getText().toString());
        }
        return values;
    }

    /**
     * Appends one thread with the given number of posts to the server data, where it is counted
     * together with the threads already present.
     */
    private void addThread(int posts) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < posts; i++) {
            list.put(new JSONObject().put("userId", "3").put("text", "post " + i));
        }
        server.data.getJSONArray("threads").put(new JSONObject().put("id", "t").put("posts", list));
    }

    @Test
    public void showsEachCountInOrderWithGroupedDigits() throws Exception {
        addThread(1000);
        open();
        assertNotNull(app.forumRepository.getAccount(3).forumInfo);
        assertEquals(asList("Statistics", "Threads", "Posts", "Members", "Active members", "Online", "Guests online"), rows(card()));
        // Values follow the labels in order, without the header. After one 1000-post thread is
        // added, the counts read 3 threads and 1,003 posts, so the server data already holds two
        // threads and three posts; 1003 is shown with a grouping comma.
        assertEquals(asList("3", "1,003", "3", "3", "1", "1"), values());
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void longValueIsShortenedAndTapShowsItWholeInDarkLayout() throws Exception {
        app.themeManager.theme.PrimaryBgColor = "DARK";
        open();
        assertEquals(0xFF303030, ((ColorDrawable) fragment.getView().getBackground()).getColor());
        StatisticsItem item = new StatisticsItem();
        item.label = "Posts";
        item.value = "1,234,567,890,123,456,789";
        // The card is built directly with one over-long item and set on the card view, so
        // shortening is checked without a server load.
        ForumStatisticsFragment.StatisticsListCard listCard = fragment.new StatisticsListCard(activity);
        listCard.items = asList(item);
        listCard.A();
        ((it.gmariotti.cardslib.library.view.CardViewNative) card()).a(listCard);
        // The 25-character value is cut to its first 19 characters followed by three dots; tapping
        // the row shows the full value in a toast.
        assertEquals(asList("1,234,567,890,123,4..."), values());
        clickRow(card(), "Posts");
        assertEquals("1,234,567,890,123,456,789", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedEmptyAndFailedLoadsShowEmptyView() throws Exception {
        // statisticsFlag 0 makes the server refuse: the card is hidden, the empty view shows, and
        // a toast gives the reason.
        server.data.getJSONObject("forum").put("statisticsFlag", "0");
        open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, card().getVisibility());
        assertEquals("Statistics are not public on this forum", ShadowToast.getTextOfLatestToast());

        server.data.getJSONObject("forum").put("statisticsFlag", "1");
        // Next come an allowed but empty list and then a stopped server; both show the empty view,
        // and the toast count stays at 1, so neither adds a toast.
        server.data.put("statistics", new JSONArray());
        fragment.onActivityResult(111, 0, null);
        waitFor(() -> finished(fragment, "statisticsTask"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals(1, ShadowToast.shownToastCount());

        server.stop();
        // A result code of 0 with no data still triggers the reload.
        fragment.onActivityResult(111, 0, null);
        waitFor(() -> finished(fragment, "statisticsTask"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void refreshAndResult111Reload() throws Exception {
        open();
        assertEquals(R.drawable.ic_refresh_white_24dp,
                shadowOf(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_refresh).getIcon()).getCreatedFromResId());
        // The base data has two threads, so one added thread reads 3 after the menu refresh and a
        // second reads 4 after the 111 result, which shows both paths reload.
        addThread(1);
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        waitFor(() -> finished(fragment, "statisticsTask"));
        assertEquals("3", values().get(0));
        addThread(1);
        fragment.onActivityResult(111, 0, null);
        waitFor(() -> finished(fragment, "statisticsTask"));
        assertEquals("4", values().get(0));
    }
}
