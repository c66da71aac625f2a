/*
 * Builds the main screen: onCreate reads the shared ApplicationContext, colours the action bar,
 * fills the drawer with each module's title and shows the first module. A drawer tap or the home
 * button then drives showModule, which swaps the content fragment. Drawer positions index straight
 * into DataManager's module list, so refreshDrawer must list titles in that list's order.
 * onActivityResult passes a sign-in result on to whichever fragment is showing.
 */
package com.wellaren.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ladybug.News.Sky.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.Module;
import com.wellaren.forum.ForumAccountFragment;
import com.wellaren.web.WebFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: an action bar and a drawer of the config file's modules; the chosen module
 * shows in the content.
 */
public class MainActivity extends AppCompatActivity {

    private ApplicationContext appContext;
    private DrawerLayout drawerLayout;
    private ListView drawerList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        appContext = (ApplicationContext) getApplicationContext();
        // ActionBarBgColor must be a string Color.parseColor accepts, such as #RRGGBB, or
        // parseColor throws and the screen fails to start.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(appContext.themeManager.theme.ActionBarBgColor)));
        // Shows the home button, which onOptionsItemSelected turns into opening the drawer.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.drawer_list);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position n is the nth module because refreshDrawer added the titles in the same
                // order.
                showModule(appContext.dataManager.getModules().get(position));
                drawerLayout.closeDrawer(GravityCompat.START);
            }
        });
        refreshDrawer();
        // On re-creation the fragment manager restores the shown fragment, so the first module is
        // shown only on a fresh start; the config needs at least one module or get(0) throws.
        if (savedInstanceState == null) {
            showModule(appContext.dataManager.getModules().get(0));
        }
    }

    public void refreshDrawer() {
        List<String> titles = new ArrayList<String>();
        for (Module module : appContext.dataManager.getModules()) {
            titles.add(module.title);
        }
        drawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    private void showModule(Module module) {
        Fragment fragment;
        Bundle args = new Bundle();
        // Only a type of exactly forum gets the forum fragment; any other type, including a
        // missing one, gets the web fragment, and each fragment reads the module id under its own
        // key.
        if ("forum".equals(module.type)) {
            fragment = new ForumAccountFragment();
            args.putLong("ARG_MODULE_ID", module.id);
        } else {
            fragment = new WebFragment();
            args.putLong("ModuleId", module.id);
        }
        fragment.setArguments(args);
        // replace drops the previous module's fragment from content_frame.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            drawerLayout.openDrawer(GravityCompat.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The sign-in screen is started for request 3; the module shown reloads its cards.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (requestCode == 3 && resultCode == RESULT_OK && fragment != null) {
            // The fragment receives request code 111, not 3, with the original result code and
            // data.
            fragment.onActivityResult(111, resultCode, data);
        }
    }
}
