/*
 * Sign-in screen: a button tap reads the two fields and writes them both to the per-module
 * SessionManager entries and to the repository's held pair. It then ends with RESULT_OK so the
 * caller's onActivityResult can trigger a reload.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.ladybug.News.Sky.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.forum.ForumAccountData;

/**
 * Takes a username and a password for the forum of its ARG_MODULE_ID and stores them where the
 * account card's load reads them.
 */
public class ForumSignInActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_sign_in);
        findViewById(R.id.sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApplicationContext appContext = (ApplicationContext) getApplicationContext();
                // Without the extra the id is 0; getAccount creates the account if none exists
                // yet.
                ForumAccountData account = appContext.forumRepository.getAccount(getIntent().getLongExtra("ARG_MODULE_ID", 0));
                String username = ((EditText) findViewById(R.id.username)).getText().toString();
                String password = ((EditText) findViewById(R.id.password)).getText().toString();
                appContext.sessionManager.setUsername(account, username);
                appContext.sessionManager.setPassword(account, password);
                // Fields are saved as typed; if either is empty, hasCredentials is false and
                // loadUser later skips signing in.
                appContext.forumRepository.saveCredentials(username, password);
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
