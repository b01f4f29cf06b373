/*
 * Shows a profile for the username passed in the launching intent. Labels are localized in
 * onCreate, and each onResume shows a blocking progress dialog, wires long-press handlers on the
 * five image views and starts two background requests. LoadAccountInfoTask posts the username,
 * parses the first element of the "info" array into accountInfo, fills the text views and
 * dismisses the dialog. GetImageTypesTask fetches five per-slot suffixes into type1 to type5, then
 * starts one DownloadImageAction thread for each slot whose suffix is not the text "null". The
 * options menu opens the profile editor or an about dialog, whose text UpdateAboutAction posts on
 * a separate thread.
 */
package com.talrivo.talrivo.talrivo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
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

public class MyProfileActivity extends AppCompatActivity {

    /**
     * USERNAME and LANGUAGE come from intent extras and are forwarded unchanged to every activity
     * this screen opens; LANGUAGE must not be null, since the switch in onCreate throws on a null
     * string.
     */
    String USERNAME,LANGUAGE;
    TextView aboutTextview, aboutTitle;
    TextView profileInfoLabel,firstNameLabel,lastNameLabel,cityLabel,ageLabel;
    TextView firstName, lastName, city, age;
    /**
     * Server slot numbers run one ahead of the thumbnail names: mainImg is slot 1 and img1 to img4
     * are slots 2 to 5, both in the IMAGENUMBER extras for uploads and in the download mapping.
     */
    ImageView img1, img2, img3, img4;
    ImageView mainImg;
    List<String> imagesToLoad;
    /**
     * Suffixes per server slot, appended to the download URL; GetImageTypesTask overwrites them on
     * a worker thread before its onPostExecute reads them.
     */
    String type5,type4,type3,type2,type1;
    /**
     * Filled by LoadAccountInfoTask; onPreExecute replaces it with a new instance on every resume.
     */
    AccountInfo accountInfo;
    /**
     * Passed into DownloadImageAction constructors; each thread writes only its own field, so
     * these references are not updated by downloads and the image reaches the screen only through
     * the thread.
     */
    Bitmap bitmap5,bitmap4,bitmap3,bitmap2,bitmap1;
    Toolbar toolbar;
    /**
     * Text typed in the about dialog; set on the UI thread before UpdateAboutAction starts and
     * read by that thread when it builds the request.
     */
    String about;
    /**
     * Shown non-cancelable in every onResume; only LoadAccountInfoTask's onPostExecute dismisses
     * it, so that path must run even when the request fails.
     */
    private ProgressDialog progDialog;
    Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);

        //get intent
        USERNAME = getIntent().getStringExtra("USERNAME");
        LANGUAGE = getIntent().getStringExtra("LANGUAGE");

        //find views
        mainImg = findViewById(R.id.mainImage);
        img1 = findViewById(R.id.image1);
        img2 = findViewById(R.id.image2);
        img3 = findViewById(R.id.image3);
        img4 = findViewById(R.id.image4);
        aboutTextview = findViewById(R.id.aboutTextview);
        aboutTitle = findViewById(R.id.aboutTitle);
        profileInfoLabel = findViewById(R.id.profileInfoLabel);
        firstNameLabel = findViewById(R.id.firstNameLabel);
        lastNameLabel = findViewById(R.id.lastNameLabel);
        cityLabel = findViewById(R.id.cityLabel);
        ageLabel = findViewById(R.id.ageLabel);
        firstName = findViewById(R.id.firstNameTextView);
        lastName = findViewById(R.id.lastNameTextView);
        city = findViewById(R.id.cityTextview);
        age = findViewById(R.id.ageTextview);

        //init objects
        imagesToLoad = new ArrayList<String>();
        // Empty rather than null so the "null" checks in GetImageTypesTask.onPostExecute cannot
        // throw if the type request fails; in that case a download is still started with an empty
        // suffix.
        type5 = "";
        type4 = "";
        type3 = "";
        type2 = "";
        type1 = "";

        //load toolbar
        toolbar = findViewById(R.id.my_profile_toolbar);
        setSupportActionBar(toolbar);


        //localize
        switch (LANGUAGE) {
            // Only "SPANISH" and "ENGLISH" are handled; any other value keeps the layout's own
            // texts and hint.
            case "SPANISH":
                aboutTextview.setHint("Escribes algo de ti.");
                aboutTitle.setText("Algo De Mi:");
                profileInfoLabel.setText("Perfil Informacion:");
                firstNameLabel.setText("Nombre:");
                lastNameLabel.setText("Apellido:");
                cityLabel.setText("Ciudad:");
                ageLabel.setText("Edad:");
                break;
            case "ENGLISH":
                aboutTextview.setHint("Enter something about yourself.");
                aboutTitle.setText("About Me:");
                profileInfoLabel.setText("Profile Info:");
                firstNameLabel.setText("First Name:");
                lastNameLabel.setText("Last Name:");
                cityLabel.setText("City:");
                ageLabel.setText("Age:");
                break;
        }

    }

    @Override
    public void onResume() {

        activity = this;

        //show progress
        String loadingTitle = "Loading";
        String loadingMsg = "Please wait...";
        // Any language other than ENGLISH gets the Spanish texts here, unlike the switch in
        // onCreate, which ignores unknown values.
        if(!LANGUAGE.equals("ENGLISH")) {
            loadingTitle = "Cargando";
            loadingMsg = "Esperate por favor...";
        }
        // Indeterminate (true) and made non-cancelable below, so the screen stays blocked until
        // LoadAccountInfoTask's onPostExecute dismisses it.
        progDialog = ProgressDialog.show(activity, loadingTitle, loadingMsg, true);
        progDialog.setCancelable(false);



        // init image edit
        img1.setOnLongClickListener(new View.OnLongClickListener() {
            // Long-press opens UploadImageActivity for slot 2; the same pattern follows for img2
            // (3), img3 (4), img4 (5) and mainImg (1). Returning true consumes the long press.
            @Override
            public boolean onLongClick(View v) {

                //intent
                Intent intent = new Intent(MyProfileActivity.this, UploadImageActivity.class);
                intent.putExtra("USERNAME", USERNAME);
                intent.putExtra("LANGUAGE", LANGUAGE);
                intent.putExtra("IMAGENUMBER","2");
                startActivity(intent);
                // Finishing means this instance is not resumed again; images and data are fetched
                // anew only by a new instance of this screen.
                finish();

                return true;
            }
        });

        img2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                //intent
                Intent intent = new Intent(MyProfileActivity.this, UploadImageActivity.class);
                intent.putExtra("USERNAME", USERNAME);
                intent.putExtra("LANGUAGE", LANGUAGE);
                intent.putExtra("IMAGENUMBER","3");
                startActivity(intent);
                finish();

                return true;
            }
        });

        img3.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                //intent
                Intent intent = new Intent(MyProfileActivity.this, UploadImageActivity.class);
                intent.putExtra("USERNAME", USERNAME);
                intent.putExtra("LANGUAGE", LANGUAGE);
                intent.putExtra("IMAGENUMBER","4");
                startActivity(intent);
                finish();

                return true;
            }
        });

        img4.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                //intent
                Intent intent = new Intent(MyProfileActivity.this, UploadImageActivity.class);
                intent.putExtra("USERNAME", USERNAME);
                intent.putExtra("LANGUAGE", LANGUAGE);
                intent.putExtra("IMAGENUMBER","5");
                startActivity(intent);
                finish();

                return true;
            }
        });

        mainImg.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                //intent
                Intent intent = new Intent(MyProfileActivity.this, UploadImageActivity.class);
                intent.putExtra("USERNAME", USERNAME);
                intent.putExtra("LANGUAGE", LANGUAGE);
                intent.putExtra("IMAGENUMBER","1");
                startActivity(intent);
                finish();

                return true;
            }
        });

        //execute account tasks
        new LoadAccountInfoTask().execute();
        // Both tasks start on every resume, so text and images are refetched each time the screen
        // returns to the foreground; they write separate fields.
        new GetImageTypesTask().execute();


        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        switch (LANGUAGE) {
            // As in onCreate, only the two known languages inflate a menu; any other value leaves
            // the action bar without these items.
            case "SPANISH":
                getMenuInflater().inflate(R.menu.my_profile_menu_spanish, menu);
                break;
            case "ENGLISH":
                getMenuInflater().inflate(R.menu.my_profile_menu, menu);
                break;
        }


        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both cases still reach the superclass call, whose result is returned; the editor path
        // finishes this activity right after starting EditProfileActivity.
        switch (item.getItemId()) {
            case R.id.editProfile:
                Intent intent = new Intent(MyProfileActivity.this, EditProfileActivity.class);
                intent.putExtra("USERNAME", USERNAME);
                intent.putExtra("LANGUAGE", LANGUAGE);
                startActivity(intent);
                finish();
                break;

            case R.id.editAbout:
                editAbout();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /*
            EDIT ABOUT
     */
    void editAbout() {

        about = "";

        String aboutMsg = "Describe yourself in 1 or 2 sentences.";
        if(!LANGUAGE.equals("ENGLISH")) {
            aboutMsg = "Describes algo de ti en 1 o 2 sentencias.";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(aboutMsg);


            // A single-line text field is the dialog's only content; its value is read in the OK
            // handler.
            final EditText input = new EditText(this);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            builder.setView(input);



        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                about = input.getText().toString();

                // Length is counted in chars: 255 characters are sent, while 256 show a toast and
                // close the dialog without any request.
                if(about.length() > 255) {

                    Toast.makeText(MyProfileActivity.this, "255 Character Limit", Toast.LENGTH_LONG).show();

                    dialog.cancel();
                } else {
                    // The thread reads the about field after this handler returns; finish() then
                    // closes the screen, and the thread's result toast is posted through this
                    // activity afterwards.
                    new UpdateAboutAction().start();
                    dialog.cancel();

                    finish();
                }
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });


        // Non-cancelable, so back or a touch outside does not dismiss it; only OK or Cancel closes
        // it.
        builder.setCancelable(false);
        builder.show();
    }


    /*

        TASKS

     */

    class UpdateAboutAction extends Thread {

        /**
         * Posts username and about as a form-encoded body and reports the outcome by toast. The
         * response body is read but not checked: a status that lets getInputStream succeed counts
         * as updated, while an error status throws and reaches the catch block.
         */
        @Override
        public void run() {

            HttpURLConnection con = null;
            try {
                URL url = new URL("https://app-backend.example/MM/update_about.php");
                con = (HttpURLConnection) url.openConnection();
                //set the output to true
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setDoInput(true);
                //set the outputstreamobject of the HttpURLConnection
                OutputStream os = con.getOutputStream();
                //create a new buffered writer object
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                //write the data
                String data = URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(USERNAME.replace("'", "''"), "UTF-8") + "&" +
                        URLEncoder.encode("about", "UTF-8") + "=" + URLEncoder.encode(about.replace("'","''"), "UTF-8");

                // Single quotes are doubled before URL encoding, so O'Neil is sent as O%27%27Neil;
                // the body is key=value pairs joined by &.
                bw.write(data);

                //close the bufferedwriter
                bw.flush();
                bw.close();
                //close the ouputstream
                os.close();


                //execute HTTP Post Request
                InputStream is = con.getInputStream();

                //now read the response from the stream
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"));
                // Lines are joined with no separator, so line breaks in the response are lost; the
                // body is decoded as ISO-8859-1 although the request is written as UTF-8.
                String line = null, result = "";

                while ((line = reader.readLine()) != null) {
                    result += line;
                }


                reader.close();
                is.close();
                con.disconnect();

                // run() is on a worker thread, so the toast must be posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String profile = "Profile Updated";
                        if (!LANGUAGE.equals("ENGLISH")) {
                            profile = "Perfil Actualizado";
                        }

                        Toast.makeText(MyProfileActivity.this, profile, Toast.LENGTH_SHORT).show();
                    }
                });

            } catch (Exception e) {
                // The exception is discarded; the user only sees the failure toast.
                e.getMessage();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MyProfileActivity.this, LANGUAGE.equals("ENGLISH") ? "Profile not updated" : "Perfil no actualizado", Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            } finally {
                // Runs on both the success and failure paths, so the connection is disconnected
                // even when writing or reading throws.
                if (con != null) con.disconnect();
            }


        }

    }

    /**
     * Fetches the account record for USERNAME in the background and fills the name, city, age and
     * about views on the UI thread.
     */
    class LoadAccountInfoTask extends AsyncTask<Void, Void, Void> {


        @Override
        protected void onPreExecute() {

            // Created on the UI thread before doInBackground writes its fields, so each run starts
            // from a fresh object.
            accountInfo = new AccountInfo();

        }



        @Override
        protected Void doInBackground(Void... unused) {

            HttpURLConnection con = null;
            try {
                URL url = new URL("https://app-backend.example/MM/get_account_info.php");
                con = (HttpURLConnection) url.openConnection();
                //set the output to true
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setDoInput(true);
                //set the outputstreamobject of the HttpURLConnection
                OutputStream os = con.getOutputStream();
                //create a new buffered writer object
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                //write the data
                String data = URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(USERNAME.replace("'", "''"), "UTF-8");

                bw.write(data);

                //close the bufferedwriter
                bw.flush();
                bw.close();
                //close the ouputstream
                os.close();


                //execute HTTP Post Request
                InputStream is = con.getInputStream();

                //now read the response from the stream
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"));
                String line = null, result = "";

                while ((line = reader.readLine()) != null) {
                    result += line;
                }


                reader.close();
                is.close();
                con.disconnect();


                // Expected shape: an object with an "info" array whose first element holds eleven
                // string fields; non-JSON text, a missing key or an empty array throws and stops
                // filling accountInfo at that point.
                JSONObject jResult = new JSONObject(result);

                JSONArray array;
                JSONObject info;

                array = jResult.getJSONArray("info");
                info = array.getJSONObject(0);
                accountInfo.firstName = info.getString("firstName");
                accountInfo.lastName = info.getString("lastName");
                accountInfo.email = info.getString("email");
                accountInfo.city = info.getString("city");
                accountInfo.age = info.getString("age");
                accountInfo.sex = info.getString("sex");
                accountInfo.username = info.getString("username");
                accountInfo.password = info.getString("password");
                accountInfo.secretQuestion = info.getString("secretQuestion");
                accountInfo.secretAnswer = info.getString("secretAnswer");
                accountInfo.about = info.getString("about");





            } catch (Exception e) {
                // Failures are swallowed here; onPostExecute still runs and must cope with a
                // partly filled accountInfo.
                e.getMessage();
                return null;
            } finally {
                if (con != null) con.disconnect();
            }



            return null;
        }


        @Override
        protected void onPostExecute(Void unused) {

            // onPostExecute already runs on the UI thread, so this Runnable executes immediately
            // rather than being queued.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {

                        // The text "null" stands for no about text and leaves the hint visible; a
                        // null value makes equals throw, and the catch below still dismisses the
                        // dialog.
                        if(!accountInfo.about.equals("null")) {
                            aboutTextview.setText(accountInfo.about);
                        }

                        firstName.setText(accountInfo.firstName);
                        lastName.setText(accountInfo.lastName);
                        city.setText(accountInfo.city);
                        age.setText(accountInfo.age);

                        // Dismissal comes after every setText call, so an exception in any of them
                        // skips this line and relies on the catch to close the dialog.
                        progDialog.dismiss();

                        String msg = "Click and hold image to update.";
                        if(!LANGUAGE.equals("ENGLISH")) {
                            msg = "Agarras una imagen parar actualizar";
                        }

                        Toast.makeText(MyProfileActivity.this,msg,Toast.LENGTH_LONG).show();

                    } catch(Exception e) { // no account info came back
                        e.getMessage();
                        progDialog.dismiss();
                    }

                }

            });



        }


    }

    /**
     * Fetches the five image suffixes, then starts the per-slot download threads from
     * onPostExecute on the UI thread.
     */
    class GetImageTypesTask extends AsyncTask<Void, Void, Void> {


        @Override
        protected void onPreExecute() {


        }


        @Override
        protected Void doInBackground(Void... unused) {

            HttpURLConnection con = null;
            try {
                URL url = new URL("https://app-backend.example/MM/get_image_types.php");
                con = (HttpURLConnection) url.openConnection();
                //set the output to true
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setDoInput(true);
                //set the outputstreamobject of the HttpURLConnection
                OutputStream os = con.getOutputStream();
                //create a new buffered writer object
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                //write the data
                String data = URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(USERNAME.replace("'", "''"), "UTF-8");

                bw.write(data);

                //close the bufferedwriter
                bw.flush();
                bw.close();
                //close the ouputstream
                os.close();


                //execute HTTP Post Request
                InputStream is = con.getInputStream();

                //now read the response from the stream
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"));
                String line = null, result = "";

                while ((line = reader.readLine()) != null) {
                    result += line;
                }


                reader.close();
                is.close();
                con.disconnect();


                JSONObject jResult = new JSONObject(result);

                JSONArray array;
                JSONObject imageTypes;

                // Reads image1 to image5 from the first element of "imageTypes"; a failure
                // part-way leaves the later types at their previous values.
                array = jResult.getJSONArray("imageTypes");
                imageTypes = array.getJSONObject(0);
                type1 = imageTypes.getString("image1");
                type2 = imageTypes.getString("image2");
                type3 = imageTypes.getString("image3");
                type4 = imageTypes.getString("image4");
                type5 = imageTypes.getString("image5");


            } catch (Exception e) {
                e.getMessage();
                return null;
            } finally {
                if (con != null) con.disconnect();
            }

            return null;
        }


        /**
         * Slot mapping: type1 goes to mainImg as position "1", type2 to img1 as "2", and so on up
         * to type5 to img4 as "5". Each qualifying slot gets its own thread, so images may appear
         * in any order.
         */
        @Override
        protected void onPostExecute(Void unused) {

            if(!type1.equals("null")) {
                new DownloadImageAction(bitmap1,  mainImg,type1,"1").start();
            }

            if(!type2.equals("null")) {
                new DownloadImageAction(bitmap2, img1, type2,"2").start();
            }


            if(!type3.equals("null")) {
                new DownloadImageAction(bitmap3, img2, type3,"3").start();
            }


            if(!type4.equals("null")) {
                new DownloadImageAction(bitmap4, img3, type4,"4").start();
            }

            if(!type5.equals("null")) {
                new DownloadImageAction(bitmap5, img4, type5,"5").start();
            }


        }


    }


    /**
     * Downloads one image named from slot position, username and suffix, decodes it, and sets it
     * on the given view from the UI thread.
     */
    class DownloadImageAction extends Thread {

        Bitmap bmp;
        ImageView img;
        String type;
        String position;

        /**
         * The bmp argument only seeds the field; run() replaces it with the decoded result.
         */
        public DownloadImageAction(Bitmap bmp, ImageView img, String type, String position) {
            super();

            this.bmp = bmp;
            this.img = img;
            this.type = type;
            this.position = position;
        }

        @Override
        public void run() {
            HttpURLConnection con = null;
            try {

                // The file name is position, a hyphen, the username and the suffix with nothing
                // between the last two, e.g. position "3", username "ana" and type ".png" give
                // uploads/3-ana.png; the username is not URL-encoded here, unlike in the POST
                // requests.
                URL url = new URL("https://www.app-backend.example/MM/uploads/" + position + "-" + USERNAME + type);
                con = (HttpURLConnection) url.openConnection();
                con.setDoInput(true);
                con.connect();
                InputStream is = con.getInputStream();
                // decodeStream returns null when the data cannot be decoded as an image, which is
                // why the UI step checks bmp.
                bmp = BitmapFactory.decodeStream(is);






                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                            try {

                                // A null bitmap leaves the view showing whatever it already had.
                                if (bmp != null) {
                                    img.setImageBitmap(bmp);
                                }


                            } catch(Exception e) {
                                e.getMessage();
                            }



                    }
                });

            } catch (Exception e) {


            } finally {
                // Any failure to connect or read is ignored and the view stays unchanged; the
                // connection is still disconnected here.
                if (con != null) con.disconnect();
            }



        }
    }

}
