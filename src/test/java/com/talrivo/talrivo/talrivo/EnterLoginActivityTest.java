package com.talrivo.talrivo.talrivo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EnterLoginActivityTest {

    private EnterLoginActivity logIn(String username, String password) {
        Intent start = new Intent().putExtra("LANGUAGE", "ENGLISH");
        EnterLoginActivity activity = Robolectric.buildActivity(EnterLoginActivity.class, start).setup().get();
        ((EditText) activity.findViewById(R.id.loginNameTextBox)).setText(username);
        ((EditText) activity.findViewById(R.id.loginPasswordTextBox)).setText(password);
        activity.findViewById(R.id.loginSubmitButton).performClick();
        return activity;
    }

    @Test
    public void theRightPasswordOpensTheMainMenu() throws Exception {
        String username = Backend.addUser("secret1", "M", "30", "Juan");
        EnterLoginActivity activity = logIn(username, "secret1");

        Backend.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(username, next.getStringExtra("USERNAME"));
        assertEquals("ENGLISH", next.getStringExtra("LANGUAGE"));
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        String username = Backend.addUser("secret1", "M", "30", "Juan");
        EnterLoginActivity activity = logIn(username, "wrong1");

        Backend.idleUntil(() -> "Invalid login information".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void anUnreachableServerIsNotTakenForAWrongPassword() throws Exception {
        String username = Backend.addUser("secret1", "M", "30", "Juan");
        Backend.cutOff("query_user.php", () -> {
            EnterLoginActivity activity = logIn(username, "secret1");
            Backend.idleUntil(() -> ShadowToast.getLatestToast() != null);
            assertEquals("Connection problem. Try again.", ShadowToast.getTextOfLatestToast());
            assertEquals(null, shadowOf(activity).getNextStartedActivity());
        });
    }

    @Test
    public void emptyFieldsAreAskedFor() {
        logIn("", "secret1");
        assertEquals("Please input username", ShadowToast.getTextOfLatestToast());
        logIn("someone", "");
        assertEquals("Please input password", ShadowToast.getTextOfLatestToast());
    }
}
