package com.talrivo.talrivo.talrivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    /**
     * Only the username and the re-entered password vary; anything but "pass1" makes the two
     * passwords differ. The sex spinner stays on its default position.
     */
    private RegisterActivity fillForm(String username, String password2) {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class, new Intent().putExtra("LANGUAGE", "ENGLISH")).setup().get();
        type(activity, R.id.firstNameTextBox, "Maria");
        type(activity, R.id.lastNameTextBox, "Garcia");
        type(activity, R.id.cityTextBox, "Puebla");
        type(activity, R.id.emailTextBox, "maria@mail.example");
        type(activity, R.id.passwordTextBox, "pass1");
        type(activity, R.id.reEnterPasswordTextBox, password2);
        type(activity, R.id.userNameTextBox, username);
        ((Spinner) activity.findViewById(R.id.ageCombobox)).setSelection(12);
        activity.findViewById(R.id.submitButton).performClick();
        return activity;
    }

    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aFailedRuleToastsAndSendsNothing() throws Exception {
        String username = Backend.newUsername();
        fillForm(username, "pass2");

        // A failed rule stops at the toast: no dialog appears and no account is stored.
        assertEquals("Passwords do not match.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(Backend.account(username));
    }

    @Test
    public void aTakenUsernameIsRefused() throws Exception {
        String taken = Backend.addUser("secret1", "M", "30", "Juan");
        RegisterActivity activity = fillForm(taken, "pass1");
        // Submitting only opens the confirmation dialog; the server check starts after the
        // positive click.
        confirm();

        Backend.idleUntil(() -> "This username is taken".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The existing account keeps first name "Juan", so the refused registration overwrote
        // nothing.
        assertEquals("Juan", Backend.account(taken).getString("firstName"));
    }

    @Test
    public void anUnreachableServerStopsRegistration() throws Exception {
        // Cuts off query_username.php and add_user.php in turn, with a fresh username each time.
        // Both must give the same connection toast, start no screen and keep the form open.
        for (String call : new String[] {"query_username.php", "add_user.php"}) {
            String username = Backend.newUsername();
            Backend.cutOff(call, () -> {
                RegisterActivity activity = fillForm(username, "pass1");
                confirm();
                Backend.idleUntil(() -> ShadowToast.getLatestToast() != null);
                assertEquals("Connection problem. Try again.", ShadowToast.getTextOfLatestToast());
                assertNull(shadowOf(activity).getNextStartedActivity());
                assertFalse(activity.isFinishing());
            });
            // Clears the toast so the next round's wait stops only on its own toast.
            ShadowToast.reset();
            assertNull(Backend.account(username));
        }
    }

    @Test
    public void aNewUserIsStoredAndPicksASecretQuestion() throws Exception {
        String username = Backend.newUsername();
        RegisterActivity activity = fillForm(username, "pass1");
        confirm();

        // The next screen and the stored account are waited on one after the other, so the checks
        // do not depend on which of them is ready first.
        Backend.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent toQuestion = shadowOf(activity).getNextStartedActivity();
        assertEquals(SecretQuestionActivity.class.getName(), toQuestion.getComponent().getClassName());
        Backend.idleUntil(() -> Backend.account(username) != null);
        JSONObject account = Backend.account(username);
        assertEquals("Maria", account.getString("firstName"));
        assertEquals("30", account.getString("age"));
        // "M" comes from the sex spinner's default position, since fillForm never sets it.
        assertEquals("M", account.getString("sex"));
        assertEquals("pass1", account.getString("password"));

        SecretQuestionActivity question = Robolectric.buildActivity(SecretQuestionActivity.class, toQuestion).setup().get();
        ((RadioButton) question.findViewById(R.id.sQuestion3)).setChecked(true);
        type(question, R.id.secretAnswerTextBox, "Nissan");
        // The first submit runs with add_secret_question.php cut off. The wait ends when the
        // submit button is enabled again, so the screen must turn it back on after a failed save
        // and let the user retry.
        Backend.cutOff("add_secret_question.php", () -> {
            question.findViewById(R.id.secretQuestionSubmitButton).performClick();
            Backend.idleUntil(() -> question.findViewById(R.id.secretQuestionSubmitButton).isEnabled());
        });
        assertEquals("Error uploading secret question and answer", ShadowToast.getTextOfLatestToast());
        // Retries with the server reachable. The retry must open the main menu as the new user and
        // store "Make of first vehicle" with the answer "Nissan".
        question.findViewById(R.id.secretQuestionSubmitButton).performClick();

        Backend.idleUntil(() -> shadowOf(question).peekNextStartedActivity() != null);
        Intent toMenu = shadowOf(question).getNextStartedActivity();
        assertEquals(MainMenuActivity.class.getName(), toMenu.getComponent().getClassName());
        assertEquals(username, toMenu.getStringExtra("USERNAME"));
        account = Backend.account(username);
        assertEquals("Make of first vehicle", account.getString("secretQuestion"));
        assertEquals("Nissan", account.getString("secretAnswer"));
    }

    @Test
    public void aWomanOutsideMexicoIsTurnedAway() throws Exception {
        // The qualifiers set the device locale, first region US and then Mexico. Picking sex
        // position 1 outside Mexico must finish the form with the restriction toast, while inside
        // Mexico the same pick keeps the form open.
        RuntimeEnvironment.setQualifiers("en-rUS");
        RegisterActivity outside = Robolectric.buildActivity(RegisterActivity.class, new Intent().putExtra("LANGUAGE", "ENGLISH")).setup().get();
        ((Spinner) outside.findViewById(R.id.sexCombobox)).setSelection(1);
        Backend.idleUntil(() -> true);
        assertTrue(outside.isFinishing());
        assertEquals("App restricted for your location.", ShadowToast.getTextOfLatestToast());

        RuntimeEnvironment.setQualifiers("es-rMX");
        RegisterActivity inside = Robolectric.buildActivity(RegisterActivity.class, new Intent().putExtra("LANGUAGE", "ENGLISH")).setup().get();
        ((Spinner) inside.findViewById(R.id.sexCombobox)).setSelection(1);
        Backend.idleUntil(() -> true);
        assertFalse(inside.isFinishing());
    }
}
