package com.talrivo.talrivo.talrivo;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class ComposeActivity extends AppCompatActivity {

    String USERNAME;
    String RECIPIENT;
    String LANGUAGE;
    String messageText;

    TextView recipientTextView;
    EditText messageTextBox;
    Button sendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compose);

        USERNAME = getIntent().getStringExtra("USERNAME");
        RECIPIENT = getIntent().getStringExtra("RECIPIENT");
        LANGUAGE = getIntent().getStringExtra("LANGUAGE");

        recipientTextView = findViewById(R.id.recipientTextView);
        messageTextBox = findViewById(R.id.messageTextBox);
        sendButton = findViewById(R.id.sendButton);

        switch (LANGUAGE) {
            case "ENGLISH":
                recipientTextView.setText("To: " + RECIPIENT);
                messageTextBox.setHint("Write your message");
                sendButton.setText("SEND");
                break;
            case "SPANISH":
                recipientTextView.setText("Para: " + RECIPIENT);
                messageTextBox.setHint("Escribes tu mensaje");
                sendButton.setText("ENVIAR");
                break;
        }
    }

    public void onSendButtonClick(View view) {

        messageText = messageTextBox.getText().toString();

        if (messageText.equals("")) {
            Toast.makeText(this, LANGUAGE.equals("ENGLISH") ? "Please write a message" : "Escribes un mensaje", Toast.LENGTH_SHORT).show();
        }
        else {
            sendButton.setEnabled(false);
            new SendMessageTask().execute();
        }
    }

    class SendMessageTask extends AsyncTask<Void, Void, Void> {

        boolean sent;

        @Override
        protected Void doInBackground(Void... aVoid) {
            try {
                URL url = new URL("https://meet-backend.example/MM/send_message.php");
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setDoInput(true);

                OutputStream outputStream = httpURLConnection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                String post_data = URLEncoder.encode("originator", "UTF-8") + "=" + URLEncoder.encode(USERNAME.replace("'", "''"), "UTF-8") + "&"
                        + URLEncoder.encode("recipient", "UTF-8") + "=" + URLEncoder.encode(RECIPIENT.replace("'", "''"), "UTF-8") + "&"
                        + URLEncoder.encode("messageText", "UTF-8") + "=" + URLEncoder.encode(messageText.replace("'", "''"), "UTF-8");

                bufferedWriter.write(post_data);
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();

                InputStream inputStream = httpURLConnection.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"));
                String line = "";
                String result = "";

                while ((line = br.readLine()) != null) {
                    result += line;
                }

                br.close();
                inputStream.close();
                httpURLConnection.disconnect();
                sent = true;
            }
            catch (Exception e) {
                String s = e.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (sent) {
                Toast.makeText(ComposeActivity.this, LANGUAGE.equals("ENGLISH") ? "Message sent" : "Mensaje enviado", Toast.LENGTH_SHORT).show();
                finish();
            }
            else {
                Toast.makeText(ComposeActivity.this, LANGUAGE.equals("ENGLISH") ? "Error sending message" : "Error enviando mensaje", Toast.LENGTH_SHORT).show();
                sendButton.setEnabled(true);
            }
        }
    }
}
