/*
 * Checks the launch state of the main screen: a three-row drawer whose third row is Forum, a
 * visible action bar, and a WebFragment for module 1 as the first content. Choosing row 2 swaps in
 * the forum account fragment for module 3, and refreshing the drawer keeps three rows.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.ladybug.News.Sky.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.forum.ForumAccountFragment;
import com.wellaren.web.WebFragment;

import org.junit.Test;

public class AppTest extends AppTestBase {

    @Test
    public void startShowsDrawerOfModulesAndOpensChosenOne() {
        MainActivity activity = startApp();
        ListView drawer = activity.findViewById(R.id.drawer_list);
        assertEquals(3, drawer.getAdapter().getCount());
        assertEquals("Forum", drawer.getAdapter().getItem(2));
        assertTrue(activity.getSupportActionBar().isShowing());
        Fragment first = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(first instanceof WebFragment);
        // The web fragment keeps its module id under the key ModuleId, while the forum fragment
        // uses ARG_MODULE_ID.
        assertEquals(1, first.getArguments().getLong("ModuleId"));

        Fragment forum = choose(activity, 2);
        assertTrue(forum instanceof ForumAccountFragment);
        assertEquals(3, forum.getArguments().getLong("ARG_MODULE_ID"));
        activity.refreshDrawer();
        assertEquals(3, drawer.getAdapter().getCount());
    }
}
