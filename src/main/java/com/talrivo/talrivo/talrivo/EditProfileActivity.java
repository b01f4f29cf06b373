/*
 * Lets the user edit the profile of the account named by the USERNAME intent extra and send it to
 * a remote server. onCreate reads the USERNAME and LANGUAGE extras, binds the form views, fills
 * the age spinner and relabels the form in English or Spanish. A submit click runs validateInputs,
 * which stops at the first failing rule and shows a toast; only when every rule passes does a
 * Yes/No confirmation dialog appear. Choosing Yes calls update, which copies the form into string
 * fields on the UI thread and starts an UpdateAction thread. That thread POSTs the values
 * form-encoded, then goes back to the UI thread to show a result toast and, on success, close the
 * screen.
 */
package com.talrivo.talrivo.talrivo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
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

/**
 * Activity behind the edit-profile form; the language chosen by the caller drives both the labels
 * and every toast and dialog text.
 */
public class EditProfileActivity extends AppCompatActivity {

    Spinner sexCombobox;
    Spinner ageCombobox;
    ArrayAdapter<CharSequence> ageAdapter;
    /**
     * Account name taken unchanged from the launching intent; this screen never edits it, and it
     * is sent as the username parameter of the update request.
     */
    String USERNAME;
    /**
     * Language code from the intent: "ENGLISH" gives English text everywhere, other values get
     * Spanish messages, and only "SPANISH" also relabels the form in onCreate.
     */
    String LANGUAGE;
    /**
     * Plain-string copies of the form, filled by update() on the UI thread so the background
     * thread reads strings rather than views; they start as "" in onCreate, so they are never null
     * before the first update.
     */
    String firstName;
    EditText firstNameTextBox;
    String lastName;
    EditText lastNameTextBox;
    String email;
    EditText emailTextbox;
    String city;
    EditText cityTextbox;
    EditText stateTextbox;
    EditText password1Textbox;
    EditText password2Textbox;
    String deviceSerial;
    String age;
    String sex;
    String password;
    String password2;
    String username;

    TextView firstNameLabel;
    TextView lastNameLabel;
    TextView emailLabel;
    TextView cityLabel;
    TextView ageLabel;
    TextView passwordLabel;
    TextView reEnterPasswordLabel;
    Button submitButton;

    /**
     * Builds the form; it needs both intent extras, because LANGUAGE is switched on and later
     * compared with equals.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        // Extras are read before any view work so the language is known when the labels are set
        // below.
        Intent intent = getIntent();
        this.USERNAME = intent.getStringExtra("USERNAME");
        this.LANGUAGE = intent.getStringExtra("LANGUAGE");
        this.city = "";
        this.lastName = "";
        this.firstName = "";
        this.deviceSerial = "";
        this.password2 = "";
        this.password = "";
        this.email = "";
        this.age = "";
        this.sex = "";
        this.firstNameTextBox = findViewById(R.id.firstNameTextBox);
        this.lastNameTextBox = findViewById(R.id.lastNameTextBox);
        this.cityTextbox = findViewById(R.id.cityTextBox);
        this.ageCombobox = findViewById(R.id.ageCombobox);
        this.emailTextbox = findViewById(R.id.emailTextBox);
        this.password1Textbox = findViewById(R.id.passwordTextBox);
        this.password2Textbox = findViewById(R.id.reEnterPasswordTextBox);
        this.firstNameLabel = findViewById(R.id.firstNameLabel);
        this.lastNameLabel = findViewById(R.id.lastNameLabel);
        this.emailLabel = findViewById(R.id.emailLabel);
        this.cityLabel = findViewById(R.id.cityLabel);
        this.ageLabel = findViewById(R.id.ageLabel);
        this.passwordLabel = findViewById(R.id.passwordLabel);
        this.reEnterPasswordLabel = findViewById(R.id.reEnterPasswordLabel);
        this.submitButton = findViewById(R.id.submitButton);
        this.ageCombobox = findViewById(R.id.ageCombobox);
        // Spinner entries come from the ages string-array resource, shown with the platform's
        // stock spinner row layouts.
        this.ageAdapter = ArrayAdapter.createFromResource(this, R.array.ages, android.R.layout.simple_spinner_item);
        this.ageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.ageCombobox.setAdapter(this.ageAdapter);
        // Selecting index 0 means getSelectedItem() in update() returns the first age rather than
        // null, provided the ages array has at least one entry.
        this.ageCombobox.setSelection(0);
        // A switch on a null String throws NullPointerException, so a missing LANGUAGE extra stops
        // the screen here; a code other than the two cases keeps the layout's own label text.
        switch (this.LANGUAGE) {
            case "ENGLISH":
                this.firstNameLabel.setText("First Name:");
                this.lastNameLabel.setText("Last Name");
                this.emailLabel.setText("Email:");
                this.cityLabel.setText("City:");
                this.ageLabel.setText("Age");
                this.passwordLabel.setText("Password:");
                this.reEnterPasswordLabel.setText("Password:");
                this.submitButton.setText("SUBMIT");
                break;
            case "SPANISH":
                this.firstNameLabel.setText("Nombre:");
                this.lastNameLabel.setText("Apellido");
                this.emailLabel.setText("Correo Electronico:");
                this.cityLabel.setText("Ciudad:");
                this.ageLabel.setText("Edad");
                this.passwordLabel.setText("Contrasena:");
                this.reEnterPasswordLabel.setText("Contrasena:");
                this.submitButton.setText("ENTREGAR");
                break;
        }
    }

    /**
     * Click handler for the submit button: nothing reaches the network unless validation passes
     * and the user confirms.
     */
    public void onSubmitButtonClick(View view) {
        if (validateInputs()) {
            // One listener serves both dialog buttons; `which` tells them apart, so Yes saves and
            // then dismisses, and No only dismisses.
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            update();
                            dialog.dismiss();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            dialog.dismiss();
                            break;
                    }
                }
            };
            String msg = "";
            String yes = "";
            // Any language other than "ENGLISH" gets the Spanish prompt and "Si"; the negative
            // label is "No" in both languages.
            if (this.LANGUAGE.equals("ENGLISH")) {
                msg = "Are you sure your information is correct?";
                yes = "Yes";
            } else {
                msg = "Estas seguro la informacion es correcta";
                yes = "Si";
            }
            // setCancelable(false) keeps Back and outside taps from closing the dialog, so it ends
            // only through Yes or No.
            new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(yes, dialogClickListener).setNegativeButton("No", dialogClickListener).setCancelable(false).show();
        }
    }

    /**
     * Checks the fields in a fixed order (first name, last name, city, email, password, re-entered
     * password, then whether they match) and returns false at the first rule broken, after a toast
     * in the chosen language. Only the first problem is reported: a blank first name hides every
     * later error. It returns true only through the final match check.
     */
    boolean validateInputs() {
        String msg;
        // An empty field is rejected, but the text is not trimmed, so a single space passes this
        // check.
        if (this.firstNameTextBox.getText().toString().equals("")) {
            msg = "";
            if (this.LANGUAGE.equals("ENGLISH")) {
                msg = "Please enter a first name.";
            } else {
                msg = "Escribes tu nombre por favor.";
            }
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return false;
        } else if (this.firstNameTextBox.getText().toString() == null) {
            msg = "";
            if (this.LANGUAGE.equals("ENGLISH")) {
                msg = "Please enter a first name.";
            } else {
                msg = "Escribes tu nombre por favor.";
            }
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return false;
        } else if (this.firstNameTextBox.getText().toString().length() > 30) {
            msg = "";
            if (this.LANGUAGE.equals("ENGLISH")) {
                msg = "30 character max for first name.";
            } else {
                msg = "30 letras max por nombre.";
            }
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return false;
        } else if (this.firstNameTextBox.getText().toString().contains("'")) {
            msg = "";
            if (this.LANGUAGE.equals("ENGLISH")) {
                msg = "No apostrophe allowed in first name.";
            } else {
                msg = "No apostrofos en nombre.";
            }
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return false;
        } else if (this.lastNameTextBox.getText().toString().equals("")) {
            msg = "";
            if (this.LANGUAGE.equals("ENGLISH")) {
                msg = "Please enter a last name.";
            } else {
                msg = "Escribes tu apellido.";
            }
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return false;
        } else if (this.lastNameTextBox.getText().toString() == null) {
            msg = "";
            if (this.LANGUAGE.equals("ENGLISH")) {
                msg = "Please enter a last name.";
            } else {
                msg = "Escribes tu apellido.";
            }
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return false;
        } else if (this.lastNameTextBox.getText().toString().length() > 30) {
            msg = "";
            if (this.LANGUAGE.equals("ENGLISH")) {
                msg = "30 character max for last name.";
            } else {
                msg = "30 letras max por apellido.";
            }
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return false;
        } else if (this.lastNameTextBox.getText().toString().contains("'")) {
            msg = "";
            if (this.LANGUAGE.equals("ENGLISH")) {
                msg = "No apostrophe allowed in last name.";
            } else {
                msg = "No apostrofos en apellido.";
            }
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return false;
        } else if (this.cityTextbox.getText().toString().equals("")) {
            msg = "";
            if (this.LANGUAGE.equals("ENGLISH")) {
                msg = "Please enter a city.";
            } else {
                msg = "Escribes tu ciudad.";
            }
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return false;
        } else if (this.cityTextbox.getText().toString() == null) {
            msg = "";
            if (this.LANGUAGE.equals("ENGLISH")) {
                msg = "Please enter a city.";
            } else {
                msg = "Escribes tu ciudad.";
            }
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return false;
        } else if (this.cityTextbox.getText().toString().length() > 50) {
            msg = "";
            if (this.LANGUAGE.equals("ENGLISH")) {
                msg = "50 character max for city.";
            } else {
                msg = "50 letras max por ciudad.";
            }
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return false;
        } else if (this.cityTextbox.getText().toString().contains("'")) {
            if (this.LANGUAGE.equals("ENGLISH")) {
                msg = "No apostrophe allowed in city";
            } else {
                msg = "No apostrophe allowed in city";
            }
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return false;
        } else if (this.emailTextbox.getText().toString().equals("")) {
            msg = "";
            if (this.LANGUAGE.equals("ENGLISH")) {
                msg = "Please enter an email.";
            } else {
                msg = "Escribes tu correo electronico.";
            }
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return false;
        } else if (this.emailTextbox.getText().toString() == null) {
            msg = "";
            if (this.LANGUAGE.equals("ENGLISH")) {
                msg = "Please enter an email.";
            } else {
                msg = "Escribes tu correo electronico.";
            }
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return false;
        } else if (!this.emailTextbox.getText().toString().contains(".")) {
            msg = "";
            if (this.LANGUAGE.equals("ENGLISH")) {
                msg = "Invalid email.";
            } else {
                msg = "Correo electronico esta invalido.";
            }
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return false;
        } else if (this.emailTextbox.getText().toString().contains("'")) {
            msg = "";
            if (this.LANGUAGE.equals("ENGLISH")) {
                msg = "No apostrophe allowed in email.";
            } else {
                msg = "No apostrofos en correo electronico.";
            }
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return false;
        } else if (!this.emailTextbox.getText().toString().contains("@")) {
            msg = "";
            if (this.LANGUAGE.equals("ENGLISH")) {
                msg = "Invalid email.";
            } else {
                msg = "Correo electronico esta invalido.";
            }
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return false;
        } else if (this.password1Textbox.getText().toString().equals("")) {
            msg = "";
            if (this.LANGUAGE.equals("ENGLISH")) {
                msg = "Please enter a password.";
            } else {
                msg = "Escribes una contrasena.";
            }
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return false;
        } else if (this.password1Textbox.getText().toString() == null) {
            msg = "";
            if (this.LANGUAGE.equals("ENGLISH")) {
                msg = "Please enter a password.";
            } else {
                msg = "Escribes una contrasena.";
            }
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return false;
        } else if (this.password1Textbox.getText().toString().length() > 30) {
            msg = "";
            if (this.LANGUAGE.equals("ENGLISH")) {
                msg = "30 character max for password.";
            } else {
                msg = "30 letras max por contrasena.";
            }
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return false;
        } else if (this.password1Textbox.getText().toString().contains("'")) {
            msg = "";
            if (this.LANGUAGE.equals("ENGLISH")) {
                msg = "No apostrophe allowed in password.";
            } else {
                msg = "No apostrofos en contrasena.";
            }
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return false;
        } else if (this.password1Textbox.getText().toString().length() < 4) {
            msg = "";
            if (this.LANGUAGE.equals("ENGLISH")) {
                msg = "4 character minimum for password.";
            } else {
                msg = "4 letras min por contrasena.";
            }
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return false;
        } else if (this.password2Textbox.getText().toString().equals("")) {
            msg = "";
            if (this.LANGUAGE.equals("ENGLISH")) {
                msg = "Please enter a password.";
            } else {
                msg = "Escribes tu contrasena.";
            }
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return false;
        } else if (this.password2Textbox.getText().toString() == null) {
            msg = "";
            if (this.LANGUAGE.equals("ENGLISH")) {
                msg = "Please enter a password.";
            } else {
                msg = "Escribes tu contrasena.";
            }
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return false;
        } else if (this.password2Textbox.getText().toString().length() > 30) {
            msg = "";
            if (this.LANGUAGE.equals("ENGLISH")) {
                msg = "30 character max for password.";
            } else {
                msg = "30 letras max por contrasena.";
            }
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return false;
        } else if (this.password2Textbox.getText().toString().contains("'")) {
            msg = "";
            if (this.LANGUAGE.equals("ENGLISH")) {
                msg = "No apostrophe allowed in password.";
            } else {
                msg = "No apostrofos en contrasena.";
            }
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return false;
        } else if (this.password2Textbox.getText().toString().length() < 4) {
            msg = "";
            if (this.LANGUAGE.equals("ENGLISH")) {
                msg = "4 character minimum for password.";
            } else {
                msg = "4 letras min por contrasena.";
            }
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return false;
        } else if (this.password2Textbox.getText().toString().equals(this.password1Textbox.getText().toString())) {
            return true;
        } else {
            // The texts differ, for example "abcd" and "abcD", so the mismatch message is shown.
            msg = "";
            if (this.LANGUAGE.equals("ENGLISH")) {
                msg = "Passwords do not match.";
            } else {
                msg = "Contrasenas no es lo mismo.";
            }
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Runs on the UI thread from the dialog's Yes button. It copies the current form into the
     * string fields and then starts the upload. The copy has to come first because the thread
     * reads only these fields.
     */
    void update() {
        this.firstName = this.firstNameTextBox.getText().toString();
        this.lastName = this.lastNameTextBox.getText().toString();
        this.city = this.cityTextbox.getText().toString();
        // The age is the selected spinner entry's text, which onCreate set to the first entry
        // unless the user changed it.
        this.age = this.ageCombobox.getSelectedItem().toString();
        this.email = this.emailTextbox.getText().toString();
        this.password = this.password1Textbox.getText().toString();
        this.deviceSerial = Build.SERIAL;
        // A new thread is started on each confirmation; this method does not wait for it, and the
        // dialog is dismissed right after it returns.
        new UpdateAction().start();
    }

    /**
     * Does the network request off the main thread, since Android throws
     * NetworkOnMainThreadException for network I/O on the UI thread. It reads the outer activity's
     * fields as they were set by update().
     */
    class UpdateAction extends Thread {
        public void run() {
            HttpURLConnection httpURLConnection = null;
            try {
                // Each run opens a new connection; the method and output flag must be set before
                // getOutputStream() is called.
                httpURLConnection = (HttpURLConnection) new URL("https://app-backend.example/MM/update_user.php").openConnection();
                httpURLConnection.setRequestMethod("POST");
                // setDoOutput(true) is required to write a request body; the body is written as
                // UTF-8 text.
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setDoInput(true);
                OutputStream outputStream = httpURLConnection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                // Builds an application/x-www-form-urlencoded body of key=value pairs joined by
                // "&". Every apostrophe in a value is doubled before URL-encoding, so "O'Neil"
                // becomes "O''Neil" and then "O%27%27Neil". The age is encoded without doubling.
                // USERNAME and the device serial are not checked by validateInputs, so only for
                // them can the doubling change what is sent.
                bufferedWriter.write(URLEncoder.encode("firstName", "UTF-8") + "=" + URLEncoder.encode(EditProfileActivity.this.firstName.replace("'", "''"), "UTF-8") + "&" + URLEncoder.encode("lastName", "UTF-8") + "=" + URLEncoder.encode(EditProfileActivity.this.lastName.replace("'", "''"), "UTF-8") + "&" + URLEncoder.encode("email", "UTF-8") + "=" + URLEncoder.encode(EditProfileActivity.this.email.replace("'", "''"), "UTF-8") + "&" + URLEncoder.encode("city", "UTF-8") + "=" + URLEncoder.encode(EditProfileActivity.this.city.replace("'", "''"), "UTF-8") + "&" + URLEncoder.encode("age", "UTF-8") + "=" + URLEncoder.encode(EditProfileActivity.this.age, "UTF-8") + "&" + URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(EditProfileActivity.this.USERNAME.replace("'", "''"), "UTF-8") + "&" + URLEncoder.encode("password", "UTF-8") + "=" + URLEncoder.encode(EditProfileActivity.this.password.replace("'", "''"), "UTF-8") + "&" + URLEncoder.encode("deviceSerial", "UTF-8") + "=" + URLEncoder.encode(EditProfileActivity.this.deviceSerial.replace("'", "''"), "UTF-8"));
                // Flushing and closing the writer sends the whole body before the response is
                // requested.
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();
                // getInputStream() waits for the server's reply; an HTTP error status throws an
                // IOException here, which lands in the catch block.
                InputStream inputStream = httpURLConnection.getInputStream();
                // The response is decoded as ISO-8859-1, unlike the UTF-8 request body.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"));
                String result = "";
                String line;
                // readLine drops line terminators, so a reply of "OK" then "Done" on two lines
                // becomes "OKDone".
                while ((line = bufferedReader.readLine()) != null) {
                    result += line;
                }
                bufferedReader.close();
                inputStream.close();
                httpURLConnection.disconnect();
                // Toasts and finish() touch the activity, so they are posted to the main thread.
                // Any response that arrives without an exception counts as success, whatever its
                // text, and finishing closes the edit screen.
                EditProfileActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        String msg = "";
                        if (LANGUAGE.equals("ENGLISH")) {
                            msg = "Profile Updated.";
                        } else {
                            msg = "Perfil Actualizado.";
                        }
                        Toast.makeText(EditProfileActivity.this, msg, Toast.LENGTH_LONG).show();
                        EditProfileActivity.this.finish();
                    }
                });
            } catch (Exception e) {
                e.getMessage();
                // Any exception, from connecting through reading the reply, is reported only as a
                // failure toast on the UI thread; the activity stays open so the user can try
                // again.
                EditProfileActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(EditProfileActivity.this, LANGUAGE.equals("ENGLISH") ? "Profile not updated" : "Perfil no actualizado", Toast.LENGTH_LONG).show();
                    }
                });
            } finally {
                // The finally block runs on both success and failure, so the connection is
                // released even when an exception skipped the normal path.
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }
        }
    }
}
