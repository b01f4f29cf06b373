/*
 * Lets a user pick one of seven secret questions and type an answer, in English or Spanish, then
 * saves both on the server. LANGUAGE comes from the intent and does four jobs: it sets the texts
 * in onCreate, it is flipped by the translate button, it decides which language's question text is
 * sent, and it is passed on to MainMenuActivity. Submit checks that a question is chosen and the
 * answer is not empty, then disables the button and runs AddSecretQuestionTask. That task POSTs
 * the username, question and answer and sets the shared success flag. onPostExecute then either
 * opens the main menu and closes this screen, or re-enables the button for another try.
 */
package com.talrivo.talrivo.talrivo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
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

public class SecretQuestionActivity extends AppCompatActivity {

    /**
     * q1 to q7 map one-to-one to the seven question texts used both for display and for the value
     * sent.
     */
    RadioButton q1, q2, q3, q4, q5, q6,q7;
    EditText answerBox;
    String secretQuestion, secretAnswer, deviceSerial;
    Button q1SubmitButton, translateButton;
    TextView q1TitleTextView, answerTitleTextView;
    String LANGUAGE,USERNAME;
    /**
     * The background task writes these flags. success is reset in onPreExecute and decides the
     * outcome in onPostExecute.
     */
    boolean completed, success;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secret_question);

        completed = false;
        success = false;

        USERNAME = getIntent().getStringExtra("USERNAME");
        LANGUAGE = getIntent().getStringExtra("LANGUAGE");

        q1TitleTextView = findViewById(R.id.secretQuestionTitle);
        answerTitleTextView = findViewById(R.id.secretAnswerTitle);
        answerBox = findViewById(R.id.secretAnswerTextBox);

        //Secret question choices
        q1 = findViewById(R.id.sQuestion1);
        q2 = findViewById(R.id.sQuestion2);
        q3 = findViewById(R.id.sQuestion3);
        q4 = findViewById(R.id.sQuestion4);
        q5 = findViewById(R.id.sQuestion5);
        q6 = findViewById(R.id.sQuestion6);
        q7 = findViewById(R.id.sQuestion7);


        q1SubmitButton = findViewById(R.id.secretQuestionSubmitButton);
        translateButton = findViewById(R.id.translateButton);

        // Any value other than ENGLISH or SPANISH leaves the layout's own texts in place. A null
        // LANGUAGE throws, since a switch on a null String cannot run.
        switch(LANGUAGE){
            case "ENGLISH":

                q1SubmitButton.setText("SUBMIT");
                translateButton.setText("EN ESPANOL");

                q1TitleTextView.setText("Secret Question");

                q1.setText("City of birth");
                q2.setText("Name of first pet");
                q3.setText("Make of first vehicle");
                q4.setText("Favorite food");
                q5.setText("First name of grandmother");
                q6.setText("Favorite sport");
                q7.setText("Favorite color");

                answerTitleTextView.setText("Secret Answer");
                answerBox.setHint("Enter your response");

                break;
            case "SPANISH":

                q1SubmitButton.setText("ENVIAR");
                translateButton.setText("IN ENGLISH");

                q1TitleTextView.setText("Pregunta Secreta");

                q1.setText("Ciudad de nacimiento");
                q2.setText("Nombre de primera mascota");
                q3.setText("Faricante de primero coche");
                q4.setText("Comida favorita");
                q5.setText("Nombre de abuela");
                q6.setText("Deporte favorito");
                q7.setText("Color favorito");

                answerTitleTextView.setText("Respuesta Secreta");
                answerBox.setHint("Escribes tu respuesta");

                break;
        }
    }

    /**
     * Flips between the two languages and updates LANGUAGE itself, so the next submit and the main
     * menu use the new one. The radio selection and the typed answer stay as they are, and any
     * other LANGUAGE value does nothing.
     */
    public void onTranslateButtonClick(View view){

        switch (LANGUAGE){

            case "ENGLISH":

                LANGUAGE = "SPANISH";
                q1SubmitButton.setText("ENVIAR");
                translateButton.setText("IN ENGLISH");

                q1TitleTextView.setText("Pregunta Secreta");

                q1.setText("Ciudad de nacimiento");
                q2.setText("Nombre de primera mascota");
                q3.setText("Faricante de primero coche");
                q4.setText("Comida favorita");
                q5.setText("Nombre de abuela");
                q6.setText("Deporte favorito");
                q7.setText("Color favorito");

                answerTitleTextView.setText("Respuesta Secreta");
                answerBox.setHint("Escribes tu respuesta");

                break;

            case "SPANISH":

                LANGUAGE = "ENGLISH";
                q1SubmitButton.setText("SUBMIT");
                translateButton.setText("EN ESPANOL");

                q1TitleTextView.setText("Secret Question");

                q1.setText("City of birth");
                q2.setText("Name of first pet");
                q3.setText("Make of first vehicle");
                q4.setText("Favorite food");
                q5.setText("First name of grandmother");
                q6.setText("Favorite sport");
                q7.setText("Favorite color");

                answerTitleTextView.setText("Secret Answer");
                answerBox.setHint("Enter your response");

                break;
        }
    }

    public void onSubmitSecretQuestionButtonClick(View view){

        // The question sent is the chosen button's label in the current language. The same choice
        // is therefore stored as "City of birth" in English and "Ciudad de nacimiento" in Spanish.
        // Any LANGUAGE other than ENGLISH takes the Spanish branch.
        if(LANGUAGE.equals("ENGLISH")){

            // Buttons are tested from q1 to q7, and the first checked one wins.
            if (q1.isChecked())
                secretQuestion = "City of birth";
            else if (q2.isChecked())
                secretQuestion = "Name of first pet";
            else if (q3.isChecked())
                secretQuestion = "Make of first vehicle";
            else if (q4.isChecked())
                secretQuestion = "Favorite food";
            else if (q5.isChecked())
                secretQuestion = "First name of grandmother";
            else if (q6.isChecked())
                secretQuestion = "Favorite sport";
            else if (q7.isChecked())
                secretQuestion = "Favorite color";
            else {
                //If none were selected, throw up toast msg telling user to select one of the choices...
                Toast.makeText(this, "Select a secret question from the choices listed", Toast.LENGTH_LONG).show();
                // Returning here leaves the button enabled and starts no request.
                return;
            }
        }
        else {

            if (q1.isChecked())
                secretQuestion = "Ciudad de nacimiento";
            else if (q2.isChecked())
                secretQuestion = "Nombre de primera mascota";
            else if (q3.isChecked())
                secretQuestion = "Faricante de primero coche";
            else if (q4.isChecked())
                secretQuestion = "Comida favorita";
            else if (q5.isChecked())
                secretQuestion = "Nombre de abuela";
            else if (q6.isChecked())
                secretQuestion = "Deporte favorito";
            else if (q7.isChecked())
                secretQuestion = "Color favorito";
            else {
                //If none were selected, throw up toast msg telling user to select one of the choices...
                Toast.makeText(this, "Selecciones una pregunta secreta de la lista.", Toast.LENGTH_LONG).show();
                return;
            }

        }

        // The answer is sent exactly as typed. Only the empty string is rejected, so a
        // whitespace-only answer is accepted.
        secretAnswer = answerBox.getText().toString();

        if (secretAnswer.equals(null) || secretAnswer.equals("")) {
            if (LANGUAGE.equals("ENGLISH"))
                Toast.makeText(this, "Please enter an answer to your secret question", Toast.LENGTH_LONG).show();
            else
                Toast.makeText(this, "Escribes una respuesta a la pregunta secreta.", Toast.LENGTH_LONG).show();
        }
        else {
            // The task starts before the button is disabled. onPostExecute runs on the UI thread
            // only after this handler returns, so a failure's re-enable is never overwritten by
            // the setEnabled(false) below.
            AddSecretQuestionTask task = new AddSecretQuestionTask(SecretQuestionActivity.this);
            task.execute();
            Button submitButton = findViewById(R.id.secretQuestionSubmitButton);
            submitButton.setEnabled(false);
        }
    }

    /**
     * Reads the outer USERNAME, secretQuestion and secretAnswer and writes the outer completed and
     * success flags directly, with no copies of its own.
     */
    class AddSecretQuestionTask extends AsyncTask<Void, Void, Void> {

        Activity activity;

        public AddSecretQuestionTask(Context context) {
            // The context must be an Activity or the cast throws ClassCastException; the only
            // caller passes this screen.
            this.activity = (Activity) context;
        }

        @Override
        protected void onPreExecute() {
            // Resetting on each run makes a retry count as failed until its request fully
            // completes.
            success = false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Locking on the activity instance makes two tasks from the same screen run their
            // requests one after another rather than at once.
            synchronized(activity) {
                HttpURLConnection conn = null;
                try {

                    //Store username, secret question and secret answer on the server
                    String requestURL = "https://server.example/MM/add_secret_question.php";

                    //Setup a HttpURLConnection
                    URL url = new URL(requestURL);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setDoInput(true);

                    //Get output stream for the connection
                    OutputStream os = conn.getOutputStream();
                    // Form-encoded body, where URLEncoder turns spaces into "+". For example, user
                    // ann with question "Favorite color" and answer "blue" gives
                    // userName=ann&secretQuestion=Favorite+color&secretAnswer=blue.
                    String data = URLEncoder.encode("userName", "UTF-8") + "=" + URLEncoder.encode(USERNAME, "UTF-8");
                    data += "&" + URLEncoder.encode("secretQuestion", "UTF-8") + "=" + URLEncoder.encode(secretQuestion, "UTF-8");
                    data += "&" + URLEncoder.encode("secretAnswer", "UTF-8") + "=" + URLEncoder.encode(secretAnswer, "UTF-8");

                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(data);
                    writer.flush();
                    writer.close();
                    os.close();

                    //Begin reading server response
                    InputStream is = conn.getInputStream();
                    // The reply is read to the end but its text is not used. Any reply without an
                    // HTTP error status, which would make getInputStream throw, counts as saved.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"));
                    String response = "";

                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        if (!line.equals(null))
                            response += line;
                    }

                    reader.close();
                    is.close();
                    conn.disconnect();

                    // Reached only when every write and read above succeeded.
                    completed =true;
                    success = true;
                }
                catch (Exception exc) {
                    String s=exc.getMessage();

                    // The toast must be shown on the UI thread. success is already false from
                    // onPreExecute, so onPostExecute sees failure whether or not this runnable
                    // runs first.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SecretQuestionActivity.this, "Error uploading secret question and answer", Toast.LENGTH_SHORT).show();
                            completed = true;
                            success = false;
                        }
                    });
                }
                finally {
                    if (conn != null)
                        conn.disconnect();
                }
            }//end sync block
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // On success, the main menu gets the current LANGUAGE, which may have been toggled
            // here. finish() keeps this screen from being returned to with Back.
            if(success) {
                Intent intent = new Intent(SecretQuestionActivity.this, MainMenuActivity.class);
                intent.putExtra("USERNAME",USERNAME);
                intent.putExtra("LANGUAGE",LANGUAGE);
                startActivity(intent);
                finish();
            }
            else
                findViewById(R.id.secretQuestionSubmitButton).setEnabled(true); // let the user try again
        }
    }
}
