/*
 * Shows the users returned by a server search. onCreate reads the search criteria from the intent,
 * shows a progress dialog the user cannot cancel, and starts GetSearchResultsTask. The task POSTs
 * the age range and target sex as a form body and parses the JSON reply into the shared users
 * list. Back on the UI thread, it either binds that list to the RecyclerView through
 * SearchResultsAdapter, or shows a toast and closes the screen. users is created in onPreExecute,
 * filled on the background thread and read in onPostExecute, after doInBackground has returned.
 */
package com.talrivo.talrivo.talrivo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchResultsActivity extends AppCompatActivity {

    ArrayList<AccountInfo> users ;
    String USERNAME, LANGUAGE, FROMAGE,TOAGE,TARGETSEX;
    RecyclerView recyclerView;
    private ProgressDialog progDialog;
    Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_search_results);
        }
        catch (Exception exc) {
            String m1 = exc.getCause().toString();
            String msg = exc.getLocalizedMessage();
            String st = exc.getStackTrace().toString();
        }

        recyclerView = findViewById(R.id.resultRecyclerview);

        // These extras come from the search form. FROMAGE, TOAGE and TARGETSEX must be non-null,
        // since encoding them for the request fails on null.
        USERNAME = getIntent().getStringExtra("USERNAME");
        LANGUAGE = getIntent().getStringExtra("LANGUAGE");
        FROMAGE = getIntent().getStringExtra("FROMAGE");
        TOAGE = getIntent().getStringExtra("TOAGE");
        TARGETSEX = getIntent().getStringExtra("TARGETSEX");

        activity = this;
        String progDialogMsg = "";
        String progDialogTitle = "";

        // Only the exact value ENGLISH gets English dialog text; any other language gets Spanish.
        // A null LANGUAGE throws here.
        if (LANGUAGE.equals("ENGLISH")) {
            progDialogMsg = "Please wait...";
            progDialogTitle = "Loading";
        } else {
            progDialogMsg = "Esperate por favor...";
            progDialogTitle = "Cargando";
        }

        // The dialog stays up for the whole request and is dismissed in onPostExecute.
        progDialog = ProgressDialog.show(activity, progDialogTitle, progDialogMsg, true);
        progDialog.setCancelable(false);
        GetSearchResultsTask getSearchResults = new GetSearchResultsTask();
        getSearchResults.execute();
    }


    class GetSearchResultsTask extends AsyncTask<Void, Void, Void> {


        @Override
        protected void onPreExecute() {
            // A fresh list is made for each run on the UI thread before the background work
            // begins, so results never add to an earlier search.
            users = new ArrayList<AccountInfo>();

        }

        @Override
        protected Void doInBackground(Void... params) {

            HttpURLConnection conn = null;
            try {

                //Send search criteria to server
                String requestURL = "https://server.example/MM/get_search_results.php";

                //Setup a HttpURLConnection
                URL url = new URL(requestURL);

                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);

                //Get output stream for the connection
                OutputStream os = conn.getOutputStream();
                // Form-encoded body; for example, FROMAGE "18", TOAGE "30" and TARGETSEX "F" give
                // fromAge=18&toAge=30&targetSex=F.
                String data = URLEncoder.encode("fromAge", "UTF-8") + "=" + URLEncoder.encode(FROMAGE, "UTF-8");
                data += "&" + URLEncoder.encode("toAge", "UTF-8") + "=" + URLEncoder.encode(TOAGE, "UTF-8");
                data += "&" + URLEncoder.encode("targetSex", "UTF-8") + "=" + URLEncoder.encode(TARGETSEX, "UTF-8");

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(data);
                writer.flush();
                writer.close();
                os.close();

                //Begin reading server response
                InputStream is = conn.getInputStream();
                // The reply is decoded as ISO-8859-1 and its lines are joined with no separator.
                // The JSON text must therefore not depend on line breaks.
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

                //At this point read the JSON response and add the parsed
                //users to the resulting array list.
                if (!response.equals(null) && !response.equals("")) {

                    // The expected reply is an object with a users array. Each entry needs
                    // username, firstName, city, age, sex, about and mainImageType. getString
                    // throws on any missing key, which sends control to the catch with the earlier
                    // entries already added.
                    JSONObject jObj = new JSONObject(response);
                    JSONArray jArr = jObj.getJSONArray("users");

                    for (int i = 0; i < jArr.length(); i++) {

                        AccountInfo user = new AccountInfo();
                        JSONObject obj = jArr.getJSONObject(i);
                        user.username = obj.getString("username");
                        user.firstName = obj.getString("firstName");
                        user.city = obj.getString("city");
                        user.age = obj.getString("age");
                        user.sex = obj.getString("sex");
                        user.about = obj.getString("about");
                        user.mainImagetype = obj.getString("mainImageType");
                        users.add(user);
                    }
                }
            } catch (Exception exc) {
                String s = exc.getMessage();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //On Error
                        Toast.makeText(SearchResultsActivity.this, "Error getting users.", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            } finally {
                // On failure paths this is the only disconnect; on success it repeats the earlier
                // one.
                if (conn != null)
                    conn.disconnect();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Dismissed before the list is checked, so the dialog never outlives the task on
            // either path.
            progDialog.dismiss();

            try {

                // An empty list results from an empty reply, a reply with no users, or a failure
                // before the first entry. All three close the screen with a generic error, so a
                // search with no matches also shows "Error".
                if (users.size() == 0) {
                    Toast.makeText(SearchResultsActivity.this, "Error", Toast.LENGTH_SHORT).show();
                    finish();
                } else {

                    // The adapter gets the same list reference plus username and language, so a
                    // tapped row can open a profile with them.
                    SearchResultsAdapter adapter = new SearchResultsAdapter(SearchResultsActivity.this, users, USERNAME,LANGUAGE);
                    recyclerView.setAdapter(adapter);
                    recyclerView.setLayoutManager(new LinearLayoutManager(SearchResultsActivity.this));

                    progDialog.dismiss();
                }
            } catch (Exception exc) {
                String err = exc.getMessage();
            }
        }
    }
}
