package com.talrivo.talrivo.talrivo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordActivityTest {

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

    @Test
    public void aKnownUsersSecretQuestionIsShownAndAWrongAnswerToasts() throws Exception {
        String username = Backend.addUser("secret1", "F", "30", "Ana");
        ForgotPasswordActivity activity = findUser(username);

        Backend.idleUntil(() -> "User found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Favorite color", ((TextView) activity.findViewById(R.id.secretQuestionText)).getText().toString());

        answer(activity, "red");
        assertEquals("Incorrect response. Try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnknownUserIsNotFound() throws Exception {
        ForgotPasswordActivity activity = findUser(Backend.newUsername());

        Backend.idleUntil(() -> "User not found".equals(ShadowToast.getTextOfLatestToast()));
        answer(activity, "blue");
        assertEquals("Locate user first", ShadowToast.getTextOfLatestToast());
    }
}
