package com.milevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.milevo.android.models.Session;

import org.junit.Test;

import standin.Phone;

/** Start and account jobs. */
public class AccountTest extends AppTest {

    @Test
    public void logInWithUsernameLandsOnTheDashboard() throws Exception {
        account("anna");
        Activity intro = Phone.follow(Phone.launcher(), 3000);
        assertEquals(IntroductionActivity.class, intro.getClass());
        ((EditText) intro.findViewById(R.id.email)).setText("anna");
        ((EditText) intro.findViewById(R.id.password)).setText("secret");
        click(intro, R.id.btnLogin);
        Activity dashboard = next();
        assertEquals(PostsActivity.class, dashboard.getClass());
        assertEquals("anna", Session.currentSession().getUsername());
        assertTrue(!Session.currentSession().isLoggedOut());
    }
}
