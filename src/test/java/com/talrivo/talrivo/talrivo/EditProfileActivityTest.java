package com.talrivo.talrivo.talrivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditProfileActivityTest {

    private static EditProfileActivity fill(String username, String email) {
        Intent start = new Intent().putExtra("USERNAME", username).putExtra("LANGUAGE", "ENGLISH");
        EditProfileActivity activity = Robolectric.buildActivity(EditProfileActivity.class, start).setup().get();
        ((EditText) activity.findViewById(R.id.firstNameTextBox)).setText("Rosa");
        ((EditText) activity.findViewById(R.id.lastNameTextBox)).setText("Diaz");
        ((EditText) activity.findViewById(R.id.cityTextBox)).setText("Oaxaca");
        ((EditText) activity.findViewById(R.id.emailTextBox)).setText(email);
        ((EditText) activity.findViewById(R.id.passwordTextBox)).setText("newpass");
        ((EditText) activity.findViewById(R.id.reEnterPasswordTextBox)).setText("newpass");
        ((Spinner) activity.findViewById(R.id.ageCombobox)).setSelection(22);
        activity.findViewById(R.id.submitButton).performClick();
        return activity;
    }

    @Test
    public void changedFieldsAreStored() throws Exception {
        String username = Backend.addUser("secret1", "F", "30", "Ana");
        EditProfileActivity activity = fill(username, "rosa@mail.example");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.idleUntil(activity::isFinishing);
        assertEquals("Profile Updated.", ShadowToast.getTextOfLatestToast());

        JSONObject account = Backend.account(username);
        assertEquals("Diaz", account.getString("lastName"));
        assertEquals("Oaxaca", account.getString("city"));
        assertEquals("rosa@mail.example", account.getString("email"));
        assertEquals("40", account.getString("age"));
        assertEquals("newpass", account.getString("password"));
    }

    @Test
    public void anUnreachableServerIsReportedAndTheFormStays() throws Exception {
        String username = Backend.addUser("secret1", "F", "30", "Ana");
        EditProfileActivity activity = fill(username, "rosa@mail.example");
        Backend.cutOff("update_user.php", () -> {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Backend.idleUntil(() -> ShadowToast.getLatestToast() != null);
        });
        assertEquals("Profile not updated", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals("Ana", Backend.account(username).getString("firstName"));
    }

    @Test
    public void aFailedRuleToastsAndStoresNothing() throws Exception {
        String username = Backend.addUser("secret1", "F", "30", "Ana");
        fill(username, "rosa.mail.example");

        assertEquals("Invalid email.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Ana", Backend.account(username).getString("firstName"));
    }
}
