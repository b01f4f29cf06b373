package com.talrivo.talrivo.talrivo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class MessagingMainActivity extends AppCompatActivity {

    String USERNAME;
    String LANGUAGE;

    Button inboxButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messaging_main);

        USERNAME = getIntent().getStringExtra("USERNAME");
        LANGUAGE = getIntent().getStringExtra("LANGUAGE");

        inboxButton = findViewById(R.id.inboxButton);

        switch (LANGUAGE) {
            case "ENGLISH":
                inboxButton.setText("INBOX");
                break;
            case "SPANISH":
                inboxButton.setText("MENSAJES RECIBIDOS");
                break;
        }
    }

    public void onInboxButtonClick(View view) {

        Intent intent = new Intent(this, InboxActivity.class);
        intent.putExtra("USERNAME", USERNAME);
        intent.putExtra("LANGUAGE", LANGUAGE);
        startActivity(intent);
    }
}
