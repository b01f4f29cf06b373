/*
 * First screen: the user picks English or Spanish, then goes on to login or registration, and the
 * choice is passed along as the LANGUAGE extra. LANGUAGE starts as "ENGLISH", and
 * onTranslateButtonClick flips it and relabels the three buttons. Login finishes this screen,
 * while register leaves it on the back stack.
 */
package com.talrivo.talrivo.talrivo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class LoginRegisterActivity extends AppCompatActivity {

    String LANGUAGE;

    Button translateButton;
    Button loginButton;
    Button registerButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_register);

        translateButton = findViewById(R.id.translateButton);
        loginButton = findViewById(R.id.loginButton);
        registerButton = findViewById(R.id.registerButton);

        // Set in code rather than read from the intent, so every new instance starts in English.
        LANGUAGE = "ENGLISH";
    }

    public void onRegisterButtonClick(View view) {

        Intent intent = new Intent(this, DisclaimerActivity.class);
        intent.putExtra("LANGUAGE", LANGUAGE);
        startActivity(intent);
    }

    public void onLoginButtonClick(View view) {
        Intent intent = new Intent(this, EnterLoginActivity.class);
        intent.putExtra("LANGUAGE", LANGUAGE);
        startActivity(intent);
        finish();
    }

    public void onTranslateButtonClick(View view) {
        // After each switch the translate button names the other language: back in English it
        // reads "EN ESPANOL".
        switch (LANGUAGE) {
            case "ENGLISH":
                LANGUAGE = "SPANISH";
                loginButton.setText("INICIAR SESION");
                registerButton.setText("REGISTRAR");
                translateButton.setText("IN ENGLISH");
                break;
            case "SPANISH":
                LANGUAGE = "ENGLISH";
                loginButton.setText("LOGIN");
                registerButton.setText("REGISTER");
                translateButton.setText("EN ESPANOL");
                break;
        }
    }
}
