package com.wellaren.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * A screen of the larger program; here it only has to start with the extras it is given.
 */
public class ExoMediaPlayerActivity extends AppCompatActivity {
}
