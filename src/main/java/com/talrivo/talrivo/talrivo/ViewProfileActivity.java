/*
 * Shows another user's profile. It reads the viewer, the profile owner and the interface language
 * from the launching intent, sets English or Spanish labels, and shows a non-cancelable progress
 * dialog while two background tasks post the owner's name to the server. One task fetches the
 * account fields, shows them and dismisses the dialog. The other fetches five per-slot image type
 * strings, then starts one thread per slot whose type isn't "null" to download that picture into
 * the main image or one of four thumbnails. Tapping a thumbnail swaps its bitmap with the main
 * image, and the message button passes the same names and language on to the compose screen.
 */
package com.talrivo.talrivo.talrivo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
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
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewProfileActivity extends AppCompatActivity {
    /**
     * USERNAME is the viewer and is only forwarded to the compose screen; TARGETUSER is the
     * profile owner whose info and pictures are requested; LANGUAGE picks the label and message
     * strings.
     */
    String USERNAME, TARGETUSER, LANGUAGE;
    /**
     * One string per picture slot, filled by GetImageTypesTask; the literal text "null" marks a
     * slot with no picture.
     */
    String type1, type2, type3, type4, type5;
    String about;

    Activity activity;
    AccountInfo accountInfo;
    TextView aboutTextview;
    TextView firstName;
    TextView lastName;
    TextView city;
    TextView age;
    TextView nameLabel, cityLabel, ageLabel, aboutLabel;
    Button messageButton;
    ImageView mainImg;
    ImageView img1, img2, img3, img4;
    List<String> imagesToLoad;
    /**
     * Passed into DownloadImageAction, which keeps its own copy of the reference, so the thread's
     * later assignment to its bmp field never changes these fields.
     */
    Bitmap bitmap1, bitmap2, bitmap3, bitmap4, bitmap5;
    /**
     * Scratch references used by the thumbnail click handlers to swap two bitmaps.
     */
    Bitmap tempBmp1, tempBmp2;

    /**
     * Shown in onCreate and dismissed only in LoadAccountInfoTask.onPostExecute, on both its
     * success and its error path.
     */
    private ProgressDialog progDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_profile);


        TARGETUSER = "";
        USERNAME = "";
        // getStringExtra returns null for a missing extra; LANGUAGE must be present because it is
        // dereferenced by equals and by the string switch below, which throws on null.
        USERNAME = getIntent().getStringExtra("USERNAME");
        LANGUAGE = getIntent().getStringExtra("LANGUAGE");
        TARGETUSER = getIntent().getStringExtra("TARGETUSER");

        mainImg = findViewById(R.id.mainPicImageView);

        img1 = findViewById(R.id.viewProfileImg1);
        img2 = findViewById(R.id.viewProfileImg2);
        img3 = findViewById(R.id.viewProfileImg3);
        img4 = findViewById(R.id.viewProfileImg4);


        aboutTextview = findViewById(R.id.aboutTextview);
        firstName = findViewById(R.id.nameTextview);
        city = findViewById(R.id.cityTextview);
        age = findViewById(R.id.ageTextview);

        nameLabel = findViewById(R.id.nameLabel);
        ageLabel = findViewById(R.id.ageLabel);
        cityLabel = findViewById(R.id.cityLabel);
        aboutLabel = findViewById(R.id.aboutLabel);

        messageButton = findViewById(R.id.messageButton);

        imagesToLoad = new ArrayList<>();

        // The image tasks compare these with "null", so they start as non-null empty strings.
        type1 = type2 = type3 = type4 = type5 = "";

        activity = this;

        // Any value other than "ENGLISH" gets the Spanish dialog text.
        if(LANGUAGE.equals("ENGLISH"))
            progDialog = ProgressDialog.show(activity, "Loading", "Please wait...", true);
        else
            progDialog = ProgressDialog.show(activity, "Cargando", "Esperate por favor...", true);
        // Not cancelable, so the screen stays blocked until the account task finishes.
        progDialog.setCancelable(false);

        // click on thumbnail swaps the main img and the thumbnail img
        img1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                // The casts require both this thumbnail and the main image to hold a
                // BitmapDrawable; getDrawable returns null for a view with no image. Tapping once
                // puts the thumbnail picture on top and the old main picture in the thumbnail, and
                // tapping again swaps them back.
                img1.invalidate();
                BitmapDrawable drawable = (BitmapDrawable) img1.getDrawable();
                tempBmp1 = drawable.getBitmap();

                BitmapDrawable drawable1 = (BitmapDrawable) mainImg.getDrawable();
                tempBmp2 = drawable1.getBitmap();

                mainImg.setImageBitmap(tempBmp1);
                img1.setImageBitmap(tempBmp2);
            }
        });

        img2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                img2.invalidate();
                BitmapDrawable drawable = (BitmapDrawable) img2.getDrawable();
                tempBmp1 = drawable.getBitmap();

                BitmapDrawable drawable1 = (BitmapDrawable) mainImg.getDrawable();
                tempBmp2 = drawable1.getBitmap();

                mainImg.setImageBitmap(tempBmp1);
                img2.setImageBitmap(tempBmp2);
            }
        });

        img3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                img3.invalidate();
                BitmapDrawable drawable = (BitmapDrawable) img3.getDrawable();
                tempBmp1 = drawable.getBitmap();

                BitmapDrawable drawable1 = (BitmapDrawable) mainImg.getDrawable();
                tempBmp2 = drawable1.getBitmap();

                mainImg.setImageBitmap(tempBmp1);
                img3.setImageBitmap(tempBmp2);
            }
        });

        // img4 starts with the fifth picture, so after swaps any slot may hold any of the
        // downloaded pictures.
        img4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                img4.invalidate();
                BitmapDrawable drawable = (BitmapDrawable) img4.getDrawable();
                tempBmp1 = drawable.getBitmap();

                BitmapDrawable drawable1 = (BitmapDrawable) mainImg.getDrawable();
                tempBmp2 = drawable1.getBitmap();

                mainImg.setImageBitmap(tempBmp1);
                img4.setImageBitmap(tempBmp2);
            }
        });


        // The two tasks are independent: only the account task touches the progress dialog, and
        // the image task only starts downloads, so neither depends on the other finishing first.
        new LoadAccountInfoTask().execute();
        new GetImageTypesTask().execute();

        // set the proper text based on preferred language
        switch(LANGUAGE)
        {
            case "ENGLISH":
                nameLabel.setText("Name: ");
                ageLabel.setText("Age: ");
                cityLabel.setText("City: ");
                aboutLabel.setText("About Me: ");

                messageButton.setText("MESSAGE");
                break;

            case "SPANISH":
                nameLabel.setText("Nombre: ");
                ageLabel.setText("Edad: ");
                cityLabel.setText("Ciudad: ");
                aboutLabel.setText("Algo de mi: ");

                messageButton.setText("MANDAR UN MENSAJE");
                break;
        }
    }

    /**
     * Takes a View argument, the signature Android requires for a layout onClick handler; no
     * listener for messageButton is set in this code.
     */
    public void onMessageButtonClick(View view)
    {
        Intent intent = new Intent(this, ComposeActivity.class);
        intent.putExtra("USERNAME", USERNAME);
        intent.putExtra("RECIPIENT", TARGETUSER);
        intent.putExtra("LANGUAGE", LANGUAGE);
        startActivity(intent);
    }


    /**
     * Fetches the owner's account record in the background and shows the name, city, age and about
     * text on the UI thread.
     */
    class LoadAccountInfoTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute()
        {
            // Runs on the UI thread before the request, so onPostExecute always has an
            // AccountInfo, even if the fetch fails.
            accountInfo = new AccountInfo();
        }

        @Override
        protected Void doInBackground(Void... urls) {
            HttpURLConnection httpURLConnection = null;
            try {
                URL url = new URL("https://app-server.example/MM/get_account_info.php");
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setDoInput(true);
                OutputStream outputStream = httpURLConnection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(
                        new OutputStreamWriter(outputStream, "UTF-8"));
                String postData = URLEncoder.encode("username", "UTF-8") + "=" +
                        URLEncoder.encode(TARGETUSER.replace("'", "''"), "UTF-8");

                bufferedWriter.write(postData);
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();
                InputStream inputStream = httpURLConnection.getInputStream();
                // The reply is decoded as ISO-8859-1, and its lines are joined with the line
                // breaks dropped.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"));
                String response = "";
                String line;
                while((line = bufferedReader.readLine()) != null) {
                    response += line;
                }
                bufferedReader.close();
                inputStream.close();
                httpURLConnection.disconnect();

                // Expects {"info":[{...}]} and reads only the first element; a missing key throws
                // a JSONException, leaving the remaining fields unset.
                JSONObject jsonObject = new JSONObject(response);
                JSONArray jsonArray = jsonObject.getJSONArray("info");
                jsonObject = jsonArray.getJSONObject(0);

                accountInfo.firstName = jsonObject.getString("firstName");
                accountInfo.lastName = jsonObject.getString("lastName");
                accountInfo.email = jsonObject.getString("email");
                accountInfo.city = jsonObject.getString("city");
                accountInfo.age = jsonObject.getString("age");
                accountInfo.sex = jsonObject.getString("sex");
                accountInfo.username = jsonObject.getString("username");
                accountInfo.password = jsonObject.getString("password");
                accountInfo.secretQuestion = jsonObject.getString("secretQuestion");
                accountInfo.secretAnswer = jsonObject.getString("secretAnswer");
                accountInfo.about = jsonObject.getString("about");
            }
            catch(Exception e) {
                // Exceptions are swallowed, so onPostExecute learns of a failure only through
                // fields left unset in accountInfo.
                e.getMessage();
            }
            finally {
                // Covers the exception path; on success the connection has already been
                // disconnected above.
                if (httpURLConnection != null)
                    httpURLConnection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // onPostExecute already runs on the UI thread, so runOnUiThread runs this Runnable at
            // once.
            runOnUiThread(new Runnable() {
                public void run() {
                    try
                    {
                        // org.json's getString returns the text "null" for a JSON null, which is
                        // shown as an empty about box.
                        if(!accountInfo.about.equals("null"))
                            aboutTextview.setText(accountInfo.about);
                        else
                            aboutTextview.setText("");

                        firstName.setText(accountInfo.firstName);
                        city.setText(accountInfo.city);
                        age.setText(accountInfo.age);

                        progDialog.dismiss();
                    }
                    catch(Exception e) { // no account info came back
                        // Reached, for example, when a field the failed fetch never set is used
                        // above; the dialog is still dismissed so the screen is not left blocked.
                        e.getMessage();
                        progDialog.dismiss();
                        Toast.makeText(ViewProfileActivity.this, LANGUAGE.equals("ENGLISH") ? "Error loading profile" : "Error cargando perfil", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }


    /**
     * Fetches the five image type strings for the owner and then starts the picture downloads.
     */
    class GetImageTypesTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected Void doInBackground(Void... urls) {
            HttpURLConnection httpURLConnection = null;
            try {
                URL url = new URL("https://app-server.example/MM/get_image_types.php");
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setDoInput(true);
                OutputStream outputStream = httpURLConnection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(
                        new OutputStreamWriter(outputStream, "UTF-8"));
                String postData = URLEncoder.encode("username", "UTF-8") + "=" +
                        URLEncoder.encode(TARGETUSER.replace("'", "''"), "UTF-8");

                bufferedWriter.write(postData);
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();
                InputStream inputStream = httpURLConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"));
                String response = "";
                String line;
                while((line = bufferedReader.readLine()) != null) {
                    response += line;
                }
                bufferedReader.close();
                inputStream.close();
                httpURLConnection.disconnect();

                JSONObject jsonObject = new JSONObject(response);
                // Expects {"imageTypes":[{"image1":...,"image5":...}]}; each value is later
                // appended directly after the user name in its download URL.
                JSONArray jsonArray = jsonObject.getJSONArray("imageTypes");
                jsonObject = jsonArray.getJSONObject(0);

                type1 = jsonObject.getString("image1");
                type2 = jsonObject.getString("image2");
                type3 = jsonObject.getString("image3");
                type4 = jsonObject.getString("image4");
                type5 = jsonObject.getString("image5");

            }
            catch(Exception e) {
                e.getMessage();
            }
            finally {
                if (httpURLConnection != null)
                    httpURLConnection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // dont load blank images
            if (!type1.equals("null"))
            {
                // Each slot gets its own thread, so the pictures load in parallel and may arrive
                // in any order.
                Thread thread = new DownloadImageAction(bitmap1, mainImg, type1, "1");
                thread.start();
            }
            if (!type2.equals("null"))
            {
                Thread thread = new DownloadImageAction(bitmap2, img1, type2, "2");
                thread.start();
            }
            if (!type3.equals("null"))
            {
                Thread thread = new DownloadImageAction(bitmap3, img2, type3, "3");
                thread.start();
            }
            if (!type4.equals("null"))
            {
                Thread thread = new DownloadImageAction(bitmap4, img3, type4, "4");
                thread.start();
            }
            if (!type5.equals("null"))
            {
                Thread thread = new DownloadImageAction(bitmap5, img4, type5, "5");
                thread.start();
            }
        }
    }



    /**
     * Downloads one picture on its own thread and posts it to its ImageView on the UI thread.
     */
    class DownloadImageAction extends Thread
    {
        Bitmap bmp;
        ImageView img;
        String type;
        /**
         * The slot number, used as the file name prefix on the server.
         */
        String position;

        public DownloadImageAction(Bitmap b, ImageView i, String t, String p)
        {
            bmp = b;
            img = i;
            type = t;
            position = p;
        }

        @Override
        public void run()
        {
            HttpURLConnection connection = null;
            try
            {
                // Builds uploads/<position>-<TARGETUSER><type>; for example position "3", user
                // "ana" and type ".png" request uploads/3-ana.png, with the user name not
                // URL-encoded here.
                connection=(HttpURLConnection)new URL("https://www.app-server.example/MM/uploads/" + position + "-" + TARGETUSER + type).openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                // decodeStream returns null when the bytes are not a decodable image, which the
                // UI-thread check below handles.
                bmp = BitmapFactory.decodeStream(input);

                // ImageViews may only be changed on the UI thread, so the decoded bitmap is handed
                // over through runOnUiThread.
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        try {
                            // When decoding failed, the view keeps whatever image it already had.
                            if (bmp != null)
                            {
                                img.setImageBitmap(bmp);
                            }
                        }
                        catch(Exception e)
                        {
                            e.getMessage();
                        }
                    }
                });
            }
            catch (Exception e) {
            }
            finally {
                // Runs whether or not the download succeeded; an HTTP error makes getInputStream
                // throw, which the empty catch above swallows.
                if (connection != null)
                    connection.disconnect();
            }
        }
    }
}
