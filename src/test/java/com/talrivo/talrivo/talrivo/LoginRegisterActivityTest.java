package com.talrivo.talrivo.talrivo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginRegisterActivityTest {

    @Test
    public void translateRelabelsTheButtonsAndBack() {
        LoginRegisterActivity activity = Robolectric.setupActivity(LoginRegisterActivity.class);
        Button translate = activity.findViewById(R.id.translateButton);
        Button login = activity.findViewById(R.id.loginButton);
        Button register = activity.findViewById(R.id.registerButton);

        // One click switches to Spanish and relabels the toggle to offer English. The second click
        // must restore every label, so the button is a two-way toggle rather than a one-time
        // switch.
        translate.performClick();
        assertEquals("INICIAR SESION", login.getText().toString());
        assertEquals("REGISTRAR", register.getText().toString());
        assertEquals("IN ENGLISH", translate.getText().toString());

        translate.performClick();
        assertEquals("LOGIN", login.getText().toString());
        assertEquals("REGISTER", register.getText().toString());
        assertEquals("EN ESPANOL", translate.getText().toString());
    }

    @Test
    public void loginOpensTheLoginScreenInTheChosenLanguage() {
        LoginRegisterActivity activity = Robolectric.setupActivity(LoginRegisterActivity.class);
        // A single translate click before login is what makes the extra "SPANISH".
        activity.findViewById(R.id.translateButton).performClick();
        activity.findViewById(R.id.loginButton).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EnterLoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("SPANISH", next.getStringExtra("LANGUAGE"));
    }

    @Test
    public void registerGoesThroughTheDisclaimerToTheForm() {
        LoginRegisterActivity activity = Robolectric.setupActivity(LoginRegisterActivity.class);
        activity.findViewById(R.id.registerButton).performClick();
        Intent toDisclaimer = shadowOf(activity).getNextStartedActivity();
        assertEquals(DisclaimerActivity.class.getName(), toDisclaimer.getComponent().getClassName());

        // The disclaimer is built from the exact intent the start screen sent, so the "ENGLISH"
        // checked on the form's intent has to be passed along by the disclaimer.
        DisclaimerActivity disclaimer = Robolectric.buildActivity(DisclaimerActivity.class, toDisclaimer).setup().get();
        disclaimer.findViewById(R.id.acceptButton).performClick();
        Intent toForm = shadowOf(disclaimer).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), toForm.getComponent().getClassName());
        assertEquals("ENGLISH", toForm.getStringExtra("LANGUAGE"));
        // Accept must also finish the disclaimer, so pressing back on the form does not return to
        // it.
        assertEquals(true, disclaimer.isFinishing());
    }
}
