/*
 * Drives the password-recovery screen under Robolectric and checks both the toasts it shows and
 * the mail it causes to be sent. findUser opens the screen in English and submits a username,
 * answer types into the secret-answer box and submits it, and mailTo reads a mailbox over POP3
 * from a server on localhost port 110. Each test calls findUser before answer. Because the lookup
 * result arrives later, each test waits for the "User found" or "User not found" toast before
 * answering.
 */
package com.talrivo.talrivo.talrivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Properties;

import javax.mail.FetchProfile;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordActivityTest {

    /**
     * Returns the activity so the caller can keep answering on the same screen; the lookup started
     * by the click has not necessarily finished when this returns.
     */
    static ForgotPasswordActivity findUser(String username) {
        ForgotPasswordActivity activity = Robolectric.buildActivity(ForgotPasswordActivity.class, new Intent().putExtra("LANGUAGE", "ENGLISH")).setup().get();
        EditText name = activity.findViewById(R.id.enterUserNameTextBox);
        shadowOf(activity).setCurrentFocus(name);
        name.setText(username);
        activity.findViewById(R.id.userSearchButton).performClick();
        return activity;
    }

    static void answer(ForgotPasswordActivity activity, String answer) {
        ((EditText) activity.findViewById(R.id.secretAnswerText)).setText(answer);
        activity.findViewById(R.id.submitSecretAnswerButton).performClick();
    }

    /** The mails in the address's mailbox at the mail stand-in, read over POP3. */
    private static Message[] mailTo(String address) throws Exception {
        Store store = Session.getInstance(new Properties()).getStore("pop3");
        // Logs in with the address as both the POP3 user name and the password.
        store.connect("localhost", 110, address, address);
        Folder inbox = store.getFolder("INBOX");
        inbox.open(Folder.READ_ONLY);
        Message[] mails = inbox.getMessages();
        inbox.fetch(mails, new FetchProfile());
        return mails;
    }

    @Test
    public void aWrongAnswerToastsAndTheRightOneMailsThePassword() throws Exception {
        // The account is created with "secret1" as its first argument. The assertions below expect
        // its question to be "Favorite color", its correct answer "blue", its address username +
        // "@mail.example", and "secret1" in the mailed body.
        String username = Backend.addUser("secret1", "F", "30", "Ana");
        String email = username + "@mail.example";
        ForgotPasswordActivity activity = findUser(username);

        Backend.idleUntil(() -> "User found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Favorite color", ((TextView) activity.findViewById(R.id.secretQuestionText)).getText().toString());

        answer(activity, "red");
        assertEquals("Incorrect response. Try again.", ShadowToast.getTextOfLatestToast());

        answer(activity, "blue");
        assertEquals("Your password is being emailed to: " + email, ShadowToast.getTextOfLatestToast());
        // Polls the mailbox itself, because the toast is checked at once while the mail may still
        // be on its way; exactly one mail is then expected, so a repeated send would fail the
        // count.
        Backend.idleUntil(() -> mailTo(email).length > 0);
        Message[] mails = mailTo(email);
        assertEquals(1, mails.length);
        assertEquals(email, mails[0].getAllRecipients()[0].toString());
        assertTrue(mails[0].getSubject().endsWith("Password Reminder"));
        assertTrue(mails[0].getContent().toString().contains("secret1"));
    }

    @Test
    public void anUnknownUserIsNotFound() throws Exception {
        ForgotPasswordActivity activity = findUser(Backend.newUsername());

        Backend.idleUntil(() -> "User not found".equals(ShadowToast.getTextOfLatestToast()));
        // The "User not found" toast has already come, so this answer is given after a finished,
        // failed lookup and must be refused with "Locate user first".
        answer(activity, "blue");
        assertEquals("Locate user first", ShadowToast.getTextOfLatestToast());
    }
}
