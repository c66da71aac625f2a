/*
 * Hosts the statistics fragment in a frame built in code, colouring the action bar from the theme
 * and passing on the intent's extras as the fragment's arguments.
 */
package com.wellaren.activity.forum;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;

import com.ladybug.News.Sky.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.forum.ForumStatisticsFragment;

/**
 * Shows ForumStatisticsFragment for the ARG_MODULE_ID it was started with.
 */
public class ForumStatisticsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout content = new FrameLayout(this);
        // The id lets the fragment transaction below find this frame as its container.
        content.setId(R.id.content_frame);
        setContentView(content);
        ApplicationContext appContext = (ApplicationContext) getApplicationContext();
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(appContext.themeManager.theme.ActionBarBgColor)));
        // After re-creation the restored fragment already sits in the frame; adding it again would
        // stack a second one.
        if (savedInstanceState == null) {
            ForumStatisticsFragment fragment = new ForumStatisticsFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment).commit();
        }
    }
}
