/*
 * Runs a sign-up screen that labels its form in English or Spanish from the LANGUAGE extra, checks
 * each field on the device, asks for confirmation and then talks to three server scripts by HTTPS
 * POST. After confirmation, register() copies the widget values into fields, and CheckUserNameTask
 * asks whether the username exists. Only when that check leaves its user value empty are two
 * threads started: one sends the username to an image-type script and one posts the whole profile.
 * The profile thread hands control back to the main thread, which opens SecretQuestionActivity
 * with the username and language, or shows a connection toast. The progress dialog field is shared
 * across these steps and is dismissed on each path that ends the attempt without leaving the
 * screen.
 */
package com.talrivo.talrivo.talrivo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Fields are the shared state between the main thread and the worker threads; the inner task and
 * thread classes are non-static, so they read these fields directly rather than receiving
 * arguments.
 */
public class RegisterActivity extends AppCompatActivity {
    TextView firstNameLabel;
    TextView lastNameLabel;
    TextView emailLabel;
    TextView cityLabel;
    TextView passwordLabel;
    TextView ageLabel;TextView sexLabel;TextView usernameLabel;TextView reEnterPasswordLabel;
    Button submitButton;
    /**
     * Set once in onCreate from the starting intent. The label switch knows ENGLISH and SPANISH,
     * while every message elsewhere picks English only for exactly "ENGLISH" and Spanish for any
     * other value.
     */
    String LANGUAGE;
    EditText firstNameTextBox;
    EditText lastNameTextBox;
    EditText cityTextbox;
    Spinner sexCombobox;
    Spinner ageCombobox;
    EditText emailTextbox;
    EditText usernameTextbox;
    EditText password1Textbox;
    EditText password2Textbox;
    /**
     * These value fields are snapshots copied from the form in register(); the network threads
     * read them instead of the widgets, which must only be touched on the main thread.
     */
    String city;
    String lastName;
    String firstName;
    String USERNAME;
    String deviceSerial;
    String sex;
    String age;
    String password2;
    String email;
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    LocationManager locationManager;
String password;
    ArrayAdapter<CharSequence>ageAdapter;
    ArrayAdapter<CharSequence>sexAdapter;
    String provider;
    String username;
    /**
     * Created when the user confirms and kept afterwards, so later validation and failure paths
     * can dismiss a dialog left from an earlier attempt.
     */
    private ProgressDialog progDialog;
    /**
     * Assigned in the confirm handler and used only as the context for the progress dialog.
     */
    Activity activity;
    /**
     * Builds the form: looks up views, resets the value fields, applies labels for the chosen
     * language, fills both spinners from resource arrays and installs the sex-selection check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // getBestProvider with enabledOnly set to false also considers disabled providers, so a
        // provider name can come back even when location is switched off.
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // Creating an empty criteria object
        Criteria criteria = new Criteria();
        // Getting the name of the provider that meets the criteria
        provider = locationManager.getBestProvider(criteria, false);

        firstNameLabel=findViewById(R.id.firstNameLabel);
        lastNameLabel=findViewById(R.id.lastNameLabel);
        emailLabel=findViewById(R.id.emailLabel);
        cityLabel=findViewById(R.id.cityLabel);
        ageLabel=findViewById(R.id.ageLabel);
        sexLabel=findViewById(R.id.sexLabel);
        usernameLabel=findViewById(R.id.usernameLabel);
        passwordLabel=findViewById(R.id.passwordLabel);
        reEnterPasswordLabel=findViewById(R.id.reEnterPasswordLabel);
        submitButton=findViewById(R.id.submitButton);
        // The starting intent must carry LANGUAGE, because the switch below throws
        // NullPointerException on a null string.
        Intent startIntent=getIntent();
        LANGUAGE=startIntent.getStringExtra("LANGUAGE");
        // Starting every value field as an empty string means the request builders never meet null
        // before register() overwrites them.
        city="";
        lastName="";
        firstName="";
        USERNAME="";
        deviceSerial="";
        password2="";
        password="";
        username="";
        email="";
        age="";
        sex="";
        firstNameTextBox=findViewById(R.id.firstNameTextBox);
        lastNameTextBox=findViewById(R.id.lastNameTextBox);
        cityTextbox=findViewById(R.id.cityTextBox);
        sexCombobox=findViewById(R.id.sexCombobox);
        ageCombobox=findViewById(R.id.ageCombobox);
        emailTextbox=findViewById(R.id.emailTextBox);
        usernameTextbox=findViewById(R.id.userNameTextBox);
        password1Textbox=findViewById(R.id.passwordTextBox);
        password2Textbox=findViewById(R.id.reEnterPasswordTextBox);
// A LANGUAGE other than ENGLISH or SPANISH matches no case and leaves the texts from the layout in
// place.
switch(LANGUAGE){
    case "ENGLISH":
        firstNameLabel.setText("First Name: ");
        lastNameLabel.setText("Last Name: ");
        emailLabel.setText("Email: ");
        cityLabel.setText("City: ");
        ageLabel.setText("Age: ");
        sexLabel.setText("Sex: ");
        usernameLabel.setText("Username: ");
        passwordLabel.setText("Password: ");
        password1Textbox.setHint("alpha-num. no spaces");
        reEnterPasswordLabel.setText("Password ");
        password2Textbox.setHint("Enter same password");
        submitButton.setText("SUBMIT");
        break;
    case "SPANISH":
        firstNameLabel.setText("Nombre: ");
        lastNameLabel.setText("Apellido: ");
        emailLabel.setText("Correo Electronico: ");
        cityLabel.setText("Ciudad: ");
        ageLabel.setText("Edad: ");
        sexLabel.setText("Sexo: ");
        usernameLabel.setText("Nombre de Usuario: ");
        passwordLabel.setText("Contrasena: ");
        password1Textbox.setHint("letras y numeros. no espacios");
        password2Textbox.setHint("repitas el mismo contrasena");
        reEnterPasswordLabel.setText("Contrasena: ");
        submitButton.setText("Enviar");
        break;
}
        ageCombobox=findViewById(R.id.ageCombobox);
// Selecting index 0 gives each spinner a current item, which register() reads with
// getSelectedItem().toString().
ageAdapter=ArrayAdapter.createFromResource(this,R.array.ages,android.R.layout.simple_spinner_item);
        ageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ageCombobox.setAdapter(ageAdapter);
        ageCombobox.setSelection(0);

        sexCombobox=findViewById(R.id.sexCombobox);
        sexAdapter=ArrayAdapter.createFromResource(this,R.array.sex,android.R.layout.simple_spinner_item);
        sexAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        sexCombobox.setAdapter(sexAdapter);
        sexCombobox.setSelection(0);
        // The selection check below runs on the main thread each time the spinner reports a
        // selection.
        sexCombobox.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
               // Only the item whose display text is exactly "F" triggers the check; any other
               // choice does nothing here.
               if( sexCombobox.getSelectedItem().toString().equals("F")){
                    // check the device locale country
                    try {
                        // The country comes from the configured locale, not from a location fix.
                        // For example, a locale country of "US" shows the restriction toast and
                        // closes the screen, while "MX" lets registration continue.
                        String country = getResources().getConfiguration().locale.getCountry();
                        if (!country.equals("MX")) {
                            // not mexico
                            String s = "";
                            if (LANGUAGE.equals("ENGLISH")) {
                                s = "App restricted for your location.";
                            } else {
                                s = "Mexican Meet no es para tu ubicacion.";
                            }
                            Toast.makeText(RegisterActivity.this, s, Toast.LENGTH_LONG).show();
                            // finish() closes this screen without setting a result, so the user
                            // returns to whichever activity started it.
                            finish();
                        }
                    } catch (Exception e) {
                        // On any exception the screen stays open and only a toast about the
                        // location privilege is shown.
                        String m = e.getMessage();
                        String s = "";
                        if (LANGUAGE.equals("ENGLISH")) {
                            s = "Go in device settings and allow location privilege for this app";
                        } else {
                            s = "Permites ubicacion para DominicanMeet";
                        }
                        Toast.makeText(RegisterActivity.this, s, Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


    }
    /**
     * Dismissing here keeps the progress dialog from staying bound to a window that is leaving the
     * foreground, including after the success path calls finish().
     */
    @Override
    public void onPause() {

        if (progDialog != null) {
            progDialog.dismiss();
        }
        super.onPause();
    }
    /**
     * Runs validation first; when a field fails, validateInputs has already shown the toast and
     * nothing else happens.
     */
    public void onSubmitButtonClick(View view){
        // validate all inputs
        boolean submitForm=validateInputs();
        if(submitForm){
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Both buttons share this listener, so the button id decides between starting
                    // registration and simply closing the dialog.
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            //Yes button clicked
                            dialog.dismiss();
                            // The dialog is shown before register() so the user is blocked while
                            // the username check and upload run in the background.
                            activity = RegisterActivity.this;
                            // activity is set before the dialog is shown so ProgressDialog has a
                            // window to attach to. The dialog cannot be cancelled; it is dismissed
                            // only in onPause, when the username turns out to be taken, or when
                            // the server can't be reached.
                            progDialog = ProgressDialog.show(activity, "Loading", "Please wait...", true);
                            progDialog.setCancelable(false);

                            register();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            dialog.dismiss();
                            break;
                    }
                }
            };
            String q="";
            String yes="";
            // Any value other than ENGLISH gets the Spanish question and "Si"; the negative button
            // reads "No" in both languages.
            if(LANGUAGE.equals("ENGLISH")){
                q="Are you sure your information is correct?";
                yes="Yes";
            }else{
                q="Estas seguro de que la informacion es correcta";
                yes="Si";
            }
            // setCancelable(false) means back presses and outside touches do not close the
            // question; the user must pick a button.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(q)
                    .setPositiveButton(yes, dialogClickListener)
                    .setNegativeButton("No", dialogClickListener)
                    .setCancelable(false)
                    .show();
        }

    }
    /**
     * Checks fields in a fixed order and stops at the first failure, showing exactly one toast for
     * it and returning false; it returns true only when every check passes.
     */
    boolean validateInputs(){
        // Each text field is tested for emptiness before its length and content rules, so an empty
        // box always gets the "please enter" message.
        if(firstNameTextBox.getText().toString().equals("")){
            String s="";
            if(LANGUAGE.equals("ENGLISH")){
                s="Please enter a first name.";
            }else{
                s="Escribes tu nombre por favor.";
            }
            Toast.makeText(this,s,Toast.LENGTH_LONG).show();
            return false;
        }
        if(firstNameTextBox.getText().toString()==null){
            String s="";
            if(LANGUAGE.equals("ENGLISH")){
                s="Please enter a first name.";
            }else{
                s="Escribes tu nombre por favor.";
            }
            Toast.makeText(this,s,Toast.LENGTH_LONG).show();
            return false;
        }
        // The length limit counts characters: a 31-character first name fails here, while one of
        // exactly 30 passes.
        if(firstNameTextBox.getText().toString().length()>30){
            String s="";
            if(LANGUAGE.equals("ENGLISH")){
                s="30 character max for first name.";
            }else{
                s="30 letras max por nombre.";
            }
            Toast.makeText(this,s,Toast.LENGTH_LONG).show();
            return false;
        }
        // Apostrophes are rejected in every typed field, so the apostrophe doubling done before
        // upload does not change validated values.
        if(firstNameTextBox.getText().toString().contains("'")){
            String s="";
            if(LANGUAGE.equals("ENGLISH")){
                s="No apostrophe allowed in first name.";
            }else{
                s="No apostrofos en nombre.";
            }
            Toast.makeText(this,s,Toast.LENGTH_LONG).show();
            return false;
        }
        if(lastNameTextBox.getText().toString().equals("")){
            String s="";
            if(LANGUAGE.equals("ENGLISH")){
                s="Please enter a last name.";
            }else{
                s="Escribes tu apellido.";
            }
            Toast.makeText(this,s,Toast.LENGTH_LONG).show();
            return false;
        }
        if(lastNameTextBox.getText().toString()==null){
            String s="";
            if(LANGUAGE.equals("ENGLISH")){
                s="Please enter a last name.";
            }else{
                s="Escribes tu apellido.";
            }
            Toast.makeText(this,s,Toast.LENGTH_LONG).show();
            return false;
        }
        if(lastNameTextBox.getText().toString().length()>30){
            String s="";
            if(LANGUAGE.equals("ENGLISH")){
                s="30 character max for last name.";
            }else{
                s="30 letras max por apellido.";
            }
            Toast.makeText(this,s,Toast.LENGTH_LONG).show();
            return false;
        }
        if(lastNameTextBox.getText().toString().contains("'")){
            String s="";
            if(LANGUAGE.equals("ENGLISH")){
                s="No apostrophe allowed in last name.";
            }else{
                s="No apostrofos en apellido.";
            }
            Toast.makeText(this,s,Toast.LENGTH_LONG).show();
            return false;
        }
        // The city allows up to 50 characters, unlike the 30-character limit on the names.
        if(cityTextbox.getText().toString().equals("")){
            String s="";
            if(LANGUAGE.equals("ENGLISH")){
                s="Please enter a city.";
            }else{
                s="Escribes tu ciudad.";
            }
            Toast.makeText(this,s,Toast.LENGTH_LONG).show();
            return false;
        }
        if(cityTextbox.getText().toString()==null){
            String s="";
            if(LANGUAGE.equals("ENGLISH")){
                s="Please enter a city.";
            }else{
                s="Escribes tu ciudad.";
            }
            Toast.makeText(this,s,Toast.LENGTH_LONG).show();
            return false;
        }
        if(cityTextbox.getText().toString().length()>50){
            String s="";
            if(LANGUAGE.equals("ENGLISH")){
                s="50 character max for city.";
            }else{
                s="50 letras max por ciudad.";
            }
            Toast.makeText(this,s,Toast.LENGTH_LONG).show();
            return false;
        }

        // This message is always in English, whatever LANGUAGE holds.
        if(cityTextbox.getText().toString().contains("'")){
            String s="No apostrophe allowed in city";
            Toast.makeText(this,s,Toast.LENGTH_LONG).show();
            return false;
        }
        if(emailTextbox.getText().toString().equals("")){
            String s="";
            if(LANGUAGE.equals("ENGLISH")){
                s="Please enter an email.";
            }else{
                s="Escribes tu correo electronico.";
            }
            Toast.makeText(this,s,Toast.LENGTH_LONG).show();
            return false;
        }
        if(emailTextbox.getText().toString()==null){
            String s="";
            if(LANGUAGE.equals("ENGLISH")){
                s="Please enter an email.";
            }else{
                s="Escribes tu correo electronico.";
            }
            Toast.makeText(this,s,Toast.LENGTH_LONG).show();
            return false;
        }
        // The email rules only look for characters, in order: a dot, no apostrophe, an at sign.
        // "a@b" fails at the dot test, "a.b" fails at the at-sign test, and "a.b@c" passes.
        if(!emailTextbox.getText().toString().contains(".")){
            String s="";
            if(LANGUAGE.equals("ENGLISH")){
                s="Invalid email.";
            }else{
                s="Correo electronico esta invalido.";
            }
            Toast.makeText(this,s,Toast.LENGTH_LONG).show();
            return false;
        }
        if(emailTextbox.getText().toString().contains("'")){
            String s="";
            if(LANGUAGE.equals("ENGLISH")){
                s="No apostrophe allowed in email.";
            }else{
                s="No apostrofos en correo electronico.";
            }
            Toast.makeText(this,s,Toast.LENGTH_LONG).show();
            return false;
        }
        if(!emailTextbox.getText().toString().contains("@")){
            String s="";
            if(LANGUAGE.equals("ENGLISH")){
                s="Invalid email.";
            }else{
                s="Correo electronico esta invalido.";
            }
            Toast.makeText(this,s,Toast.LENGTH_LONG).show();
            return false;
        }
        // The first password must be 4 to 30 characters with no apostrophe; the apostrophe test
        // comes before the minimum, so "ab'" reports the apostrophe rather than the length.
        if(password1Textbox.getText().toString().equals("")){
            String s="";
            if(LANGUAGE.equals("ENGLISH")){
                s="Please enter a password.";
            }else{
                s="Escribes una contrasena.";
            }
            Toast.makeText(this,s,Toast.LENGTH_LONG).show();
            return false;
        }
        if(password1Textbox.getText().toString()==null){
            String s="";
            if(LANGUAGE.equals("ENGLISH")){
                s="Please enter a password.";
            }else{
                s="Escribes una contrasena.";
            }
            Toast.makeText(this,s,Toast.LENGTH_LONG).show();
            return false;
        }
        if(password1Textbox.getText().toString().length()>30){
            String s="";
            if(LANGUAGE.equals("ENGLISH")){
                s="30 character max for password.";
            }else{
                s="30 letras max por contrasena.";
            }
            Toast.makeText(this,s,Toast.LENGTH_LONG).show();
            return false;
        }
        if(password1Textbox.getText().toString().contains("'")){
            String s="";
            if(LANGUAGE.equals("ENGLISH")){
                s="No apostrophe allowed in password.";
            }else{
                s="No apostrofos en contrasena.";
            }
            Toast.makeText(this,s,Toast.LENGTH_LONG).show();
            return false;
        }
        if(password1Textbox.getText().toString().length()<4){
            String s="";
            if(LANGUAGE.equals("ENGLISH")){
                s="4 character minimum for password.";
            }else{
                s="4 letras min por contrasena.";
            }
            Toast.makeText(this,s,Toast.LENGTH_LONG).show();
            return false;
        }
        // The confirmation box gets the same rules as the first password, so a short or overlong
        // second entry is reported before any mismatch.
        if(password2Textbox.getText().toString().equals("")){
            String s="";
            if(LANGUAGE.equals("ENGLISH")){
                s="Please enter a password.";
            }else{
                s="Escribes tu contrasena.";
            }
            Toast.makeText(this,s,Toast.LENGTH_LONG).show();
            return false;
        }
        if(password2Textbox.getText().toString()==null){
            String s="";
            if(LANGUAGE.equals("ENGLISH")){
                s="Please enter a password.";
            }else{
                s="Escribes tu contrasena.";
            }
            Toast.makeText(this,s,Toast.LENGTH_LONG).show();
            return false;
        }
        if(password2Textbox.getText().toString().length()>30){
            String s="";
            if(LANGUAGE.equals("ENGLISH")){
                s="30 character max for password.";
            }else{
                s="30 letras max por contrasena.";
            }
            Toast.makeText(this,s,Toast.LENGTH_LONG).show();
            return false;
        }
        if(password2Textbox.getText().toString().contains("'")){
            String s="";
            if(LANGUAGE.equals("ENGLISH")){
                s="No apostrophe allowed in password.";
            }else{
                s="No apostrofos en contrasena.";
            }
            Toast.makeText(this,s,Toast.LENGTH_LONG).show();
            return false;
        }
        if(password2Textbox.getText().toString().length()<4){
            String s="";
            if(LANGUAGE.equals("ENGLISH")){
                s="4 character minimum for password.";
            }else{
                s="4 letras min por contrasena.";
            }
            Toast.makeText(this,s,Toast.LENGTH_LONG).show();
            return false;
        }
        // The equality test runs last, so "Passwords do not match" appears only when both entries
        // already meet the length and apostrophe rules.
        if(!password2Textbox.getText().toString().equals(password1Textbox.getText().toString())){
            String s="";
            if(LANGUAGE.equals("ENGLISH")){
                s="Passwords do not match.";
            }else{
                s="Contrasenas no es lo mismo.";
            }
            Toast.makeText(this,s,Toast.LENGTH_LONG).show();
            return false;
        }
        // The username checks also dismiss a progress dialog that is still held from an earlier
        // attempt.
        if(usernameTextbox.getText().toString().equals("")){
            String s="";
            if(LANGUAGE.equals("ENGLISH")){
                s="Please enter a username.";
            }else{
                s="Escribes un nombre de usuario.";
            }
            Toast.makeText(this,s,Toast.LENGTH_LONG).show();
            if(progDialog!=null){
                progDialog.dismiss();
            }
            return false;
        }
        if(usernameTextbox.getText().toString()==null){
            String s="";
            if(LANGUAGE.equals("ENGLISH")){
                s="Please enter a username.";
            }else{
                s="Escribes un nombre de usuario.";
            }
            Toast.makeText(this,s,Toast.LENGTH_LONG).show();
            if(progDialog!=null){
                progDialog.dismiss();
            }
            return false;
        }
        if(usernameTextbox.getText().toString().length()>30){
            String s="";
            if(LANGUAGE.equals("ENGLISH")){
                s="30 character max for username.";
            }else{
                s="30 letras max por nombre de usuario.";
            }
            Toast.makeText(this,s,Toast.LENGTH_LONG).show();
            if(progDialog!=null){
                progDialog.dismiss();
            }
            return false;
        }

        if(usernameTextbox.getText().toString().contains("'")){
            String s="";
            if(LANGUAGE.equals("ENGLISH")){
                s="No apostrophe allowed in username.";
            }else{
                s="No apostrofos en nombre de usuario.";
            }
            Toast.makeText(this,s,Toast.LENGTH_LONG).show();
            if(progDialog!=null){
                progDialog.dismiss();
            }
            return false;
        }
        // Only the plain space character is rejected, the message is always English, and unlike
        // the other username checks this one does not dismiss the progress dialog.
        if(usernameTextbox.getText().toString().contains(" ")){
            String s="No spaces in username";
            Toast.makeText(this,s,Toast.LENGTH_LONG).show();
            return false;
        }
        // The minimum is tested after the space rule: "bob" fails here with 3 characters, while
        // "bo b" is already stopped by the space test.
        if(usernameTextbox.getText().toString().length()<4){
            String s="";
            if(LANGUAGE.equals("ENGLISH")){
                s="4 character minimum for username.";
            }else{
                s="4 letras min por nombre de usuario.";
            }
            Toast.makeText(this,s,Toast.LENGTH_LONG).show();
            if(progDialog!=null){
                progDialog.dismiss();
            }
            return false;
        }
        return true;
    }
    /**
     * Snapshots the form into the value fields before any background work starts, because the task
     * and threads read those fields rather than the widgets.
     */
    void register(){
        firstName=firstNameTextBox.getText().toString();
        lastName=lastNameTextBox.getText().toString();
        city=cityTextbox.getText().toString();
        sex=sexCombobox.getSelectedItem().toString();
        age=ageCombobox.getSelectedItem().toString();
        email=emailTextbox.getText().toString();
        password=password1Textbox.getText().toString();
        USERNAME=usernameTextbox.getText().toString();
        // The device's build serial is sent along with the profile as deviceSerial.
        deviceSerial=Build.SERIAL;
        // A new task is built on every call because an AsyncTask instance can be executed only
        // once.
        CheckUserNameTask checkUserNameTask=new CheckUserNameTask();
        checkUserNameTask.execute();

    }

    /**
     * Posts only the username to the image-type script; it runs on its own thread, is never
     * joined, and has no effect on the screen.
     */
    class RegisterForImagesAction extends Thread{
        @Override
        public void run(){
            HttpURLConnection conn = null;
            try {
                String link = "https://registration.example/MM/register_image_types.php";
                URL url = new URL(link);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                // Each apostrophe is doubled before form encoding, so "O'Neil" would become
                // "O''Neil" and then "O%27%27Neil".
                String data = URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(USERNAME.replace("'","''"), "UTF-8")
                        ;

                writer.write(data);
                writer.flush();
                writer.close();
                os.close();
                InputStream is = conn.getInputStream();
                // The reply is decoded as ISO-8859-1 and its lines are joined with no separator;
                // this thread reads the reply and then discards it.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"));
                String result = "";
                String line = "";
                while ((line = reader.readLine()) != null) {
                    result += line;
                }
                reader.close();
                is.close();
                conn.disconnect();
            } catch (Exception e) {
                // Any failure is swallowed here: no toast is shown and the progress dialog is left
                // alone.
                String m=e.getMessage();
            } finally {
                if (conn != null) conn.disconnect();
            }
        }
    }

    /**
     * Posts the full profile; success or failure is reported back to the main thread, which owns
     * the dialog and the navigation.
     */
    class RegisterAction extends Thread{
        /**
         * Must be assigned before start(), because a successful request passes this Runnable to
         * runOnUiThread; onPostExecute sets it just before starting the thread.
         */
        Runnable accountCreated;

        @Override
        public void run(){

            HttpURLConnection conn = null;
            try {
                String link = "https://registration.example/MM/add_user.php";
                URL url = new URL(link);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                // Sex and age come from the spinner arrays and are only form-encoded, while every
                // typed value first has its apostrophes doubled.
                String data = URLEncoder.encode("firstName", "UTF-8") + "=" + URLEncoder.encode(firstName.replace("'","''"), "UTF-8")
                        +"&"+URLEncoder.encode("lastName", "UTF-8") + "=" + URLEncoder.encode(lastName.replace("'","''"), "UTF-8")
                        +"&"+URLEncoder.encode("email", "UTF-8") + "=" + URLEncoder.encode(email.replace("'","''"), "UTF-8")
                        +"&"+URLEncoder.encode("city", "UTF-8") + "=" + URLEncoder.encode(city.replace("'","''"), "UTF-8")
                        +"&"+URLEncoder.encode("sex", "UTF-8") + "=" + URLEncoder.encode(sex, "UTF-8")
                        +"&"+URLEncoder.encode("age", "UTF-8") + "=" + URLEncoder.encode(age, "UTF-8")
                        +"&"+URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(USERNAME.replace("'","''"), "UTF-8")
                        +"&"+URLEncoder.encode("password", "UTF-8") + "=" + URLEncoder.encode(password.replace("'","''"), "UTF-8")
                        +"&"+URLEncoder.encode("deviceSerial", "UTF-8") + "=" + URLEncoder.encode(deviceSerial.replace("'","''"), "UTF-8")
                        ;

                writer.write(data);
                writer.flush();
                writer.close();
                os.close();
                // HttpURLConnection throws an IOException from getInputStream for error statuses,
                // so a server error ends up in the catch block below, not on the success path.
                InputStream is = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"));
                String result = "";
                String line = "";
                while ((line = reader.readLine()) != null) {
                    result += line;
                }
                reader.close();
                is.close();
                conn.disconnect();
                // Any reply that can be read counts as success; its content is not examined before
                // the account-created callback runs.
                RegisterActivity.this.runOnUiThread(accountCreated);

            } catch (Exception e) {

                String m=e.getMessage();
                // Dismissing the dialog and showing a toast must happen on the main thread, so the
                // failure handling is posted there.
                RegisterActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progDialog.dismiss();
                        Toast.makeText(RegisterActivity.this, LANGUAGE.equals("ENGLISH") ? "Connection problem. Try again." : "Problema de conexion. Intentas otra vez.", Toast.LENGTH_LONG).show();
                    }
                });
            } finally {
                if (conn != null) conn.disconnect();
            }
        }
    }

    /**
     * This task asks query_username.php whether USERNAME exists. An empty user after the
     * background step is read as "name is free" and starts registration, a null user (no answer
     * from the server) as unknown; any other value counts as taken.
     */
    class CheckUserNameTask extends AsyncTask<Void, Void, Void> {
        /**
         * Holds the outcome of the check: null for a network failure, an empty string when no name
         * came back, and any other value is the name the server returned.
         */
        String user;

        @Override
        protected void onPreExecute() {
            // Reset on the main thread before the background step, so a reply that cannot be
            // parsed leaves the value empty.
            user="";
        }

        /**
         * Posts USERNAME to the lookup script and stores the name from the reply in user; it never
         * touches views.
         */
        @Override
        protected Void doInBackground(Void... params) {
            HttpURLConnection conn = null;
            try {
                String link = "https://registration.example/MM/query_username.php";
                URL url = new URL(link);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                String data = URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(USERNAME.replace("'","''"), "UTF-8")
                        ;

                writer.write(data);
                writer.flush();
                writer.close();
                os.close();
                InputStream is = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"));
                String result = "";
                String line = "";
                while ((line = reader.readLine()) != null) {
                    result += line;
                }
                reader.close();
                is.close();
                conn.disconnect();


                // The expected reply looks like {"username":[{"username":"..."}]}. An empty array,
                // a missing key or invalid JSON all throw, which leaves user empty.
                JSONObject object = new JSONObject(result);
                // For a reply of {"username":[{"username":"maria"}]}, user becomes "maria", which
                // onPostExecute treats as taken.
                user=object.getJSONArray("username").getJSONObject(0).getString("username");



            } catch (IOException e) {
                // Connection, stream and HTTP error-status failures land here and mark the result
                // as unknown.
                user=null;
            } catch (Exception e) {
                // Non-I/O failures, such as JSON parse errors, keep the empty value set in
                // onPreExecute.
                String m=e.getMessage();
            } finally {
                if (conn != null) conn.disconnect();
            }
            return null;
        }

        /**
         * Runs on the main thread with the value left by doInBackground. For example, user "maria"
         * shows the taken message, an empty user starts both upload threads, and null shows the
         * connection toast.
         */
        @Override
        protected void onPostExecute(Void result) {
            // Both threads are started here and not joined. The next screen opens once add_user.php
            // has answered, while the image types request may still be running.
            if(user==null){
                // Network failure: the dialog is closed and the user stays on the filled form to
                // try again.
                progDialog.dismiss();
                Toast.makeText(RegisterActivity.this, LANGUAGE.equals("ENGLISH") ? "Connection problem. Try again." : "Problema de conexion. Intentas otra vez.", Toast.LENGTH_LONG).show();
            }else if(user.equals("")){
                // The image thread starts first; accountCreated is assigned before
                // registerAction.start() so the success path always has a callback to run.
                RegisterAction registerAction=new RegisterAction();
                RegisterForImagesAction action=new RegisterForImagesAction();
                action.start();
                // RegisterAction runs this block on the main thread after add_user.php answered.
                registerAction.accountCreated=new Runnable() {
                    @Override
                    public void run() {
                        String s="Account created";
                        Toast.makeText(RegisterActivity.this,s,Toast.LENGTH_LONG).show();
                        Intent startIntent=new Intent(RegisterActivity.this, SecretQuestionActivity.class);
                        startIntent.putExtra("USERNAME",USERNAME);
                        startIntent.putExtra("LANGUAGE",LANGUAGE);
                        startActivity(startIntent);
                        // finish() removes this screen so going back from the secret-question
                        // screen does not return to the form.
                        finish();

                    }
                };
                // Starting only after the callback is assigned keeps the worker thread from
                // reading accountCreated while it is still unset.
                registerAction.start();
            }else{
                // sorry, username is taken
                RegisterActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progDialog.dismiss();
                        String s="This username is taken";
                        Toast.makeText(RegisterActivity.this,s,Toast.LENGTH_LONG).show();
                    }
                });

            }
        }
    }
}
