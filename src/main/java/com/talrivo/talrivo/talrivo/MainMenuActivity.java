/*
 * Main hub after login. It relabels its buttons for LANGUAGE, restarts MessagingService for this
 * user, and on each resume shows the user's own first picture. onResume runs GetImageTypesTask,
 * which shows a progress dialog, asks get_image_types for the picture's file ending and stores it
 * in type1. Its onPostExecute then either starts DownloadImageAction, which sets the image on the
 * UI thread and dismisses the dialog, or dismisses the dialog itself. The three buttons open the
 * profile, search and messaging screens, each given USERNAME and LANGUAGE.
 */
package com.talrivo.talrivo.talrivo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainMenuActivity extends AppCompatActivity {

    String USERNAME;
    String LANGUAGE;

    /**
     * File ending of the user's first picture, appended straight after the username in the
     * download URL, in the same place InboxAdapter appends ".jpg". It is a field, so a failed
     * fetch leaves the value from an earlier resume.
     */
    String type1;

    /**
     * Shared by both tasks: it is created again in onPreExecute on each resume and dismissed by
     * whichever path ends the load.
     */
    private ProgressDialog progDialog;
    Activity activity;

    ImageView mainMenuImageView;

    Button messagesButton;
    Button myProfileButton;
    Button searchButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);

        USERNAME = getIntent().getStringExtra("USERNAME");
        LANGUAGE = getIntent().getStringExtra("LANGUAGE");

        mainMenuImageView = findViewById(R.id.mainMenuImageView);

        messagesButton = findViewById(R.id.messagesButton);
        myProfileButton = findViewById(R.id.myProfileButton);
        searchButton = findViewById(R.id.searchButton);

        // Only "ENGLISH" and "SPANISH" relabel the buttons. Any other value keeps the layout's
        // text, and a null LANGUAGE makes the switch throw.
        switch (LANGUAGE) {
            case "ENGLISH":
                messagesButton.setText("MESSAGES");
                searchButton.setText("SEARCH");
                myProfileButton.setText("MY PROFILE");
                break;
            case "SPANISH":
                messagesButton.setText("MENSAJES");
                searchButton.setText("BUSCAR");
                myProfileButton.setText("MI PERFIL");
                break;
        }

        // A running MessagingService is stopped first, with errors ignored, so the start below
        // begins it afresh with this user's USERNAME and LANGUAGE.
        try {
            Intent serviceIntent = new Intent(this, MessagingService.class);
            serviceIntent.putExtra("USERNAME", USERNAME);
            serviceIntent.putExtra("LANGUAGE", LANGUAGE);
            stopService(serviceIntent);
        }
        catch (Exception e) {
            String s = e.getMessage();
        }
        Intent serviceIntent = new Intent(this, MessagingService.class);
        serviceIntent.putExtra("USERNAME", USERNAME);
        serviceIntent.putExtra("LANGUAGE", LANGUAGE);
        startService(serviceIntent);
    }

    @Override
    public void onResume() {

        // Runs on every resume, not just the first, so the dialog and the picture load again each
        // time the screen comes back.
        new GetImageTypesTask().execute();
        super.onResume();
    }

    public void onMyProfileButtonClick(View view) {

        Intent intent = new Intent(this, MyProfileActivity.class);
        intent.putExtra("USERNAME", USERNAME);
        intent.putExtra("LANGUAGE", LANGUAGE);
        startActivity(intent);
    }

    public void onSearchButtonClick(View view) {

        Intent intent = new Intent(this, SearchMainActivity.class);
        intent.putExtra("USERNAME", USERNAME);
        intent.putExtra("LANGUAGE", LANGUAGE);
        startActivity(intent);
    }

    public void onMessagesButtonClick(View view) {

        Intent intent = new Intent(this, MessagingMainActivity.class);
        intent.putExtra("USERNAME", USERNAME);
        intent.putExtra("LANGUAGE", LANGUAGE);
        startActivity(intent);
    }

    class DownloadImageAction extends Thread {
        @Override
        public void run() {
            HttpURLConnection con = null;
            try {
                // type1 goes straight after the username: for user "ana" and type1 ".jpg" this
                // fetches uploads/1-ana.jpg.
                URL url = new URL("https://www.meet-backend.example/MM/uploads/1-" + USERNAME + type1);
                con = (HttpURLConnection)url.openConnection();
                con.setDoInput(true);
                con.connect();
                // The bitmap is fully decoded here, before the UI post, so the disconnect in
                // finally cannot cut it short. decodeStream returns null for data it cannot
                // decode, which leaves the old image in place.
                final Bitmap bmp = BitmapFactory.decodeStream(con.getInputStream());

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (bmp != null) {
                                mainMenuImageView.setImageBitmap(bmp);
                            }
                            // Dismissed whether or not a bitmap arrived.
                            progDialog.dismiss();
                        }
                        catch (Exception e) {
                            String s = e.getMessage();
                            progDialog.dismiss();
                        }
                    }
                });
            }
            catch (Exception e) {
                // A failed connection also ends the dialog, called from this worker thread.
                progDialog.dismiss();
            }
            finally {
                if (con != null) {
                    con.disconnect();
                }
            }
        }
    }

    class GetImageTypesTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // The new dialog is created before doInBackground starts and replaces the one from the
            // previous resume in the shared field.
            activity = MainMenuActivity.this;
            if (LANGUAGE.equals("ENGLISH")) {
                progDialog = ProgressDialog.show(activity, "Loading", "Please wait...", true);
                progDialog.setCancelable(false);
            }
            else {
                progDialog = ProgressDialog.show(activity, "Cargando", "Esperate por favor...", true);
                progDialog.setCancelable(false);
            }
        }

        @Override
        protected Void doInBackground(Void... aVoid) {

            HttpURLConnection httpURLConnection = null;
            try {
                URL url = new URL("https://meet-backend.example/MM/get_image_types.php");
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoOutput(true);

                httpURLConnection.setDoInput(true);

                OutputStream outputStream = httpURLConnection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                // Single quotes are doubled before URL-encoding: "o'neil" becomes o''neil, which
                // is sent as o%27%27neil.
                String post_data = URLEncoder.encode("username", "UTF-8")  +"=" + URLEncoder.encode(USERNAME.replace("'", "''"), "UTF-8");

                bufferedWriter.write(post_data);
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();

                InputStream inputStream = httpURLConnection.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"));
                String line = "";
                String result = "";

                while((line = br.readLine()) != null) {
                    result += line;
                }

                br.close();
                inputStream.close();
                httpURLConnection.disconnect();

                // Expects {"imageTypes":[{"image1":...}]} and reads only the first element.
                JSONObject mainJSONObject = new JSONObject(result);
                JSONArray mainJSONArray = mainJSONObject.getJSONArray("imageTypes");

                JSONObject jsonObject = mainJSONArray.getJSONObject(0);

                type1 = jsonObject.getString("image1");
            }
            catch (Exception e) {
                String s = e.getMessage();
                // On failure the dialog is dismissed here. onPostExecute still runs afterwards and
                // acts on whatever type1 holds.
                progDialog.dismiss();
            }
            finally {
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // A missing value or the literal string "null" means there is no picture, so only the
            // dialog is closed.
            if (type1 != null && !type1.equals("null")) {

                DownloadImageAction downloadImageAction = new DownloadImageAction();
                downloadImageAction.start();
            }
            else {
                progDialog.dismiss();
            }
        }
    }
}
