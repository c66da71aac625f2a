package com.wellaren.activity.forum;

import android.support.v7.app.AppCompatActivity;

/**
 * A screen of the larger program; here it only has to start with the extras it is given.
 */
public class ForumSearchActivity extends AppCompatActivity {
}
