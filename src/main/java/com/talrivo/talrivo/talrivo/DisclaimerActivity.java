package com.talrivo.talrivo.talrivo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class DisclaimerActivity extends AppCompatActivity {

    String LANGUAGE;

    TextView disclaimerTextView;
    Button acceptButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disclaimer);

        LANGUAGE = getIntent().getStringExtra("LANGUAGE");

        disclaimerTextView = findViewById(R.id.disclaimerTextView);
        acceptButton = findViewById(R.id.acceptButton);

        switch (LANGUAGE) {
            case "ENGLISH":
                disclaimerTextView.setText("You must be 18 or older to register. Be respectful to other members, "
                        + "and never send money to anyone you meet here. You use this app at your own risk.");
                acceptButton.setText("I AGREE");
                break;
            case "SPANISH":
                disclaimerTextView.setText("Debes tener 18 anos o mas para registrarte. Respetas a los otros miembros, "
                        + "y nunca mandas dinero a nadie que conoces aqui. Usas esta aplicacion a tu propio riesgo.");
                acceptButton.setText("ACEPTO");
                break;
        }
    }

    public void onAcceptButtonClick(View view) {

        Intent intent = new Intent(this, RegisterActivity.class);
        intent.putExtra("LANGUAGE", LANGUAGE);
        startActivity(intent);
        finish();
    }
}
